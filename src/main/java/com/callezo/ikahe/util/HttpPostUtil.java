/*
 * Sends a form-encoded POST to BASE_URL + action + ".action" and returns the response body decoded
 * as UTF-8, or null on any failure.
 */
package com.callezo.ikahe.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * @ClassName: HttpPostUtil
 * @Description: POST请求工具类
 *
 */
public class HttpPostUtil {

	/**
	 * @Method: HttpUrlConnection
	 * @Description: 以表单方式向服务器接口提交数据
	 * @return 服务器返回的内容，失败时返回null
	 */
	public static String HttpUrlConnection(String action,
			List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined in list order with each part URL-encoded; for example name "a b"
			// and v "1" give name=a+b&v=1. An empty list sends an empty body, and a null name or
			// value makes the encoding throw, which ends in null.
			for (NameValuePair p : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(
					Constant.BASE_URL + action + ".action").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, is treated as a failure and
			// gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				result.write(buf, 0, len);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

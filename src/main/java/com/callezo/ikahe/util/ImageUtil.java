/*
 * Loads bitmaps either by an HTTP GET from a URL or from a local file path; the file version is
 * wrapped as a drawable for the given resources.
 */
package com.callezo.ikahe.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @ClassName: ImageUtil
 * @Description: 图片工具类
 *
 */
public class ImageUtil {

	/**
	 * @Method: getHttpBitmap
	 * @Description: 下载并解码网络图片，失败时返回null
	 */
	public static Bitmap getHttpBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Non-200 responses give null, and decodeStream also returns null when the body is not
			// a decodable image, so null covers both cases.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @Method: readBitmap
	 * @Description: 读取本地图片文件
	 */
	public static Drawable readBitmap(Resources res, String path) {
		// decodeFile returns null for a missing or unreadable file, and that null is passed into
		// the drawable unchanged.
		return new BitmapDrawable(res, BitmapFactory.decodeFile(path));
	}
}

/*
 * Runs a two-step password reset. The identify button sends the typed login name by GET to a
 * code-sending action, and the submit button posts the login name, the received code and a new
 * password to the forgetPasswordToNew action. Both requests run on AsyncTask background threads
 * and report on the UI thread with a toast, chosen by comparing the raw response text to fixed
 * strings. The EditText fields are bound in initView and read by each task, so onCreate must call
 * initView before any click can arrive.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.util.HttpPostUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserForgetActivity extends Activity
{
	/**
	 * Holds the activity itself, set in onCreate, so the anonymous listener and tasks can build
	 * dialogs and toasts without qualifying the outer class.
	 */
	private Context	context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userforget);
		context = UserForgetActivity.this;
		initView();
	}

	private void initView()
	{
		findViewById(R.id.iv_back).setOnClickListener(clickListener);
		et_username = (EditText) findViewById(R.id.et_username);
		et_identify = (EditText) findViewById(R.id.et_identify);
		et_new = (EditText) findViewById(R.id.et_new);
		findViewById(R.id.tv_identify).setOnClickListener(clickListener);
		findViewById(R.id.tv_submit).setOnClickListener(clickListener);
	}

	private EditText et_username;
	private EditText et_identify;
	private EditText et_new;

	/**
	 * One listener serves all three clickable views by switching on the view id. Each click starts
	 * a new task, so repeated taps send repeated requests.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.iv_back:
					finish();
					break;
				case R.id.tv_identify:
					new AsyncTask<Void, Void, String>()
					{
						private Dialog dialog;

						@Override
						protected String doInBackground(Void... params)
						{
							String result = null;
							try
							{
								// The login name is URL-encoded as UTF-8 so spaces or symbols
								// don't break the query string. keyword is always 1 for this
								// request.
								String url = Constant.BASE_URL + "sendPassWordCode.action?loginname="
										+ URLEncoder.encode(et_username.getText().toString(), "UTF-8") + "&keyword=1";
								System.out.println(url);
								HttpGet request = new HttpGet(url);
								HttpClient client = new DefaultHttpClient();
								HttpResponse response = client.execute(request);
								// Any exception, including a network failure, is caught here and
								// leaves result null, which onPostExecute shows as the generic
								// failure toast.
								result = EntityUtils.toString(response.getEntity());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							return result;
						}

						@Override
						protected void onPreExecute()
						{
							super.onPreExecute();
							dialog = new Dialog(context, R.style.NoTitleDialog);
							dialog.setContentView(R.layout.dialog_progress);
							// The progress dialog can't be closed with back or by tapping outside,
							// so it stays up until onPostExecute dismisses it.
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}

						@Override
						protected void onPostExecute(String result)
						{
							super.onPostExecute(result);
							// Responses are matched as exact strings, not parsed JSON, so any
							// difference in spacing or key order falls through to the failure
							// toast.
							if ("{\"return\", \"success\"}".equals(result))
								Toast.makeText(context, "验证码已发送到您的邮箱", Toast.LENGTH_LONG).show();
							else if ("{\"return\", \"without the loginname\"}".equals(result))
							{
								Toast.makeText(context, "没有该用户名", Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, "验证码获取失败", Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}

					}.execute();
					break;
				case R.id.tv_submit:
					new AsyncTask<Void, Void, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
							String result = null;
							try
							{
								// the code and new password go in the form body, so they stay out of the URL and its logs
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("loginname", et_username.getText().toString()));
								nvps.add(new BasicNameValuePair("keyword", et_identify.getText().toString()));
								nvps.add(new BasicNameValuePair("password", et_new.getText().toString()));
								result = HttpPostUtil.HttpUrlConnection("forgetPasswordToNew", nvps);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							return result;
						}

						@Override
						protected void onPostExecute(String result)
						{
							super.onPostExecute(result);
							// A null result from a caught exception gets the same toast as a
							// parameter error. A response matching none of the three strings shows
							// no toast.
							if (result == null || result.equals("{\"return\", \"parameter error\"}"))
							{
								Toast.makeText(context, "修改失败", Toast.LENGTH_LONG).show();
							}
							else if (result.equals("{\"return\", \"code error or out of date\"}"))
							{
								Toast.makeText(context, "验证码超时", Toast.LENGTH_LONG).show();
							}
							else if (result.equals("{\"return\", \"success\"}"))
							{
								// Success only shows the hint; the activity stays open until the
								// user goes back.
								Toast.makeText(context, R.string.change_hint, Toast.LENGTH_LONG).show();
							}
						}

					}.execute();
					break;
			}
		}
	};
}

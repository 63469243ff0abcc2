/*
 * Logs a user in and caches the profile. It prefills the name and password from SharedPreferences,
 * posts the credentials to the login action in a background AsyncTask, and on a response holding a
 * member object writes the session flag and profile fields to SharedPreferences before opening
 * UserActivity. The "remberPW", "loginname" and "password" keys are shared between the prefill in
 * initView and the writes in onPostExecute. Every finished attempt sets "islogin" to true or
 * false. The register and forget buttons only open other activities.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.HttpPostUtil;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserLoginActivity extends Activity
{
	private EditText	et_username;
	private EditText	et_password;
	private CheckBox	cb_pw;
	private Context		context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlogin);
		context = UserLoginActivity.this;
		initView();
	}

	private void initView()
	{
		findViewById(R.id.iv_back).setOnClickListener(clickListener);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.tv_register).setOnClickListener(clickListener);
		findViewById(R.id.tv_forget).setOnClickListener(clickListener);
		findViewById(R.id.tv_login).setOnClickListener(clickListener);
		cb_pw = (CheckBox) findViewById(R.id.cb_pw);
		// The checkbox state is restored before its listener is attached, so restoring it writes
		// nothing back to preferences.
		cb_pw.setChecked((Boolean) SharedPreferencesUtil.getData(context, "remberPW", false));
		// The login name is always refilled, with "" on first launch. The stored password is
		// filled only when remberPW is true, which defaults to false.
		et_username.setText((String) SharedPreferencesUtil.getData(context, "loginname", ""));
		if ((Boolean) SharedPreferencesUtil.getData(context, "remberPW", false))
		{
			et_password.setText((String) SharedPreferencesUtil.getData(context, "password", ""));
		}
		cb_pw.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Toggling saves only the flag. The password itself is written only after a
				// successful login.
				SharedPreferencesUtil.setData(context, "remberPW", isChecked);
			}
		});
	}

	private OnClickListener	clickListener	= new OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													switch (v.getId())
													{
														case R.id.iv_back:
															UserLoginActivity.this.finish();
															break;
														case R.id.tv_login:
															// Only exactly empty fields are rejected. A name of
															// " " passes and is sent.
															if (et_username.getText().toString().equals("") || et_password.getText().toString().equals(""))
															{
																Toast.makeText(context, "请输入用户名和密码", Toast.LENGTH_LONG).show();
															}
															else
															{
																new AsyncTask<Void, Void, String>()
																{
																	private Dialog	dialog;

																	@Override
																	protected String doInBackground(Void... params)
																	{
																		String result = null;
																		try
																		{
																			// the password goes in the form body, so it stays out of the URL and its logs
																			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
																			nvps.add(new BasicNameValuePair("loginname", et_username.getText().toString()));
																			nvps.add(new BasicNameValuePair("password", et_password.getText().toString()));
																			// Exceptions leave result null, which onPostExecute
																			// treats as a failed login.
																			result = HttpPostUtil.HttpUrlConnection("login", nvps);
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
																		dialog.setCancelable(false);
																		dialog.setCanceledOnTouchOutside(false);
																		dialog.show();
																	}

																	@Override
																	protected void onPostExecute(String result)
																	{
																		super.onPostExecute(result);
																		if (result != null)
																		{
																			try
																			{
																				System.out.println(result);
																				JSONObject object = new JSONObject(result);
																				// isNull is true when "member" is missing or is JSON
																				// null; both count as bad credentials.
																				if (object.isNull("member"))
																				{
																					Toast.makeText(context, R.string.login_hint, Toast.LENGTH_LONG).show();
																					SharedPreferencesUtil.setData(context, "islogin", false);
																				}
																				else
																				{
																					object = object.getJSONObject("member");
																					SharedPreferencesUtil.setData(context, "islogin", true);
																					// Each getInt or getString throws if its key is
																					// absent. The catch below then shows the login hint
																					// and sets islogin false, but values stored before
																					// the throw stay stored. "nickname" is read from
																					// "name" and "province" from "sheng".
																					SharedPreferencesUtil.setData(context, "id", object.getInt("id"));
																					SharedPreferencesUtil.setData(context, "loginname", et_username.getText()
																							.toString());
																					// The password is stored whatever remberPW says. The
																					// checkbox decides only whether initView shows it on
																					// the next visit.
																					SharedPreferencesUtil.setData(context, "password", et_password.getText()
																							.toString());
																					SharedPreferencesUtil.setData(context, "email", object.getString("email"));
																					SharedPreferencesUtil.setData(context, "username",
																							object.getString("username"));
																					SharedPreferencesUtil.setData(context, "nickname", object.getString("name"));
																					SharedPreferencesUtil.setData(context, "address", object.getString("address"));
																					SharedPreferencesUtil.setData(context, "province",
																							object.getString("sheng"));
																					SharedPreferencesUtil.setData(context, "city", object.getString("city"));
																					SharedPreferencesUtil.setData(context, "head", object.getString("head"));
																					startActivity(new Intent(UserLoginActivity.this, UserActivity.class));
																					// Finishing removes the login screen from the back
																					// stack, so pressing back in UserActivity doesn't
																					// return here.
																					finish();
																				}
																			}
																			catch (Exception e)
																			{
																				e.printStackTrace();
																				Toast.makeText(context, R.string.login_hint, Toast.LENGTH_LONG).show();
																				SharedPreferencesUtil.setData(context, "islogin", false);
																			}
																		}
																		else
																		{
																			Toast.makeText(context, R.string.login_hint, Toast.LENGTH_LONG).show();
																			SharedPreferencesUtil.setData(context, "islogin", false);
																		}
																		// The dismiss runs on every path, because the parse
																		// errors are caught inside this method.
																		dialog.dismiss();
																	}
																}.execute();
															}
															break;
														case R.id.tv_register:
															// Registration opens on top of this screen without
															// finishing it, so back returns to the login form.
															startActivity(new Intent(UserLoginActivity.this, UserRegisterActivity.class));
															break;
														case R.id.tv_forget:
															startActivity(new Intent(UserLoginActivity.this, UserForgetActivity.class));
															break;
													}
												}
											};
}

/*
 * Lets the signed-in user change their password. The submit handler first checks that the new
 * password and its confirmation match, then a background task posts the stored loginname with the
 * old and new passwords to updatePassword through HttpPostUtil. A progress dialog covers the
 * request. An exact success reply clears the stored login state and closes this screen and
 * UserActivity, while the known error replies only show a toast.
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
import com.callezo.ikahe.util.HttpPostUtil;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改密码页面
 */
public class UserPwdChangeActivity extends Activity {

	private Context context;
	private EditText et_old;
	private EditText et_new;
	private EditText et_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userpwdchange);
		context = this;
		initView();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_old = (EditText) findViewById(R.id.et_old);
		et_new = (EditText) findViewById(R.id.et_new);
		et_sure = (EditText) findViewById(R.id.et_sure);
		findViewById(R.id.tv_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the two new-password fields are compared locally, so two empty fields pass.
				// The old password is checked only by the server.
				if (!et_new.getText().toString()
						.equals(et_sure.getText().toString())) {
					Toast.makeText(context, R.string.register_surehint,
							Toast.LENGTH_LONG).show();
				} else
					new AsyncTask<Void, Void, String>() {
						private Dialog dialog;

						@Override
						protected String doInBackground(Void... params) {
							String result = null;
							try {
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								// The old password goes under member.password and the new one
								// under the plain password key.
								nvps.add(new BasicNameValuePair("member.loginname", String.valueOf(SharedPreferencesUtil.getData(
										context, "loginname", ""))));
								nvps.add(new BasicNameValuePair("member.password", et_old.getText().toString()));
								nvps.add(new BasicNameValuePair("password", et_new.getText().toString()));
								result = HttpPostUtil.HttpUrlConnection("updatePassword", nvps);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							dialog = new Dialog(context,
									R.style.NoTitleDialog);
							dialog.setContentView(R.layout.dialog_progress);
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// Replies are compared whole, not by suffix, so extra text around the
							// JSON counts as neither failure nor success and only closes the
							// dialog.
							if (result == null
									|| result.equals("{\"return\":\"error\"}")
									|| result.equals("{\"return\":\"原密码错误\"}")
									|| result.equals("{\"return\":\"参数错误\"}")) {
								Toast.makeText(context, R.string.change_hint,
										Toast.LENGTH_LONG).show();
							} else if (result
									.equals("{\"return\":\"success\"}")) {
								try {
									// Success logs the user out: the login flag, id and loginname
									// are reset and the profile strings blanked. Then this screen
									// and the one in UserActivity's static field are both closed,
									// so the user must log in again with the new password.
									SharedPreferencesUtil.setData(context,
											"islogin", false);
									SharedPreferencesUtil.setData(context, "id",
											-1);
									SharedPreferencesUtil.setData(context,
											"loginname", "");
									SharedPreferencesUtil.setData(context,
											"email", "");
									SharedPreferencesUtil.setData(context,
											"username", "");

									SharedPreferencesUtil.setData(context,
											"name", "");
									SharedPreferencesUtil.setData(context,
											"phone", "");
									SharedPreferencesUtil.setData(context,
											"area", "");
									SharedPreferencesUtil.setData(context,
											"head", "");
									finish();
									UserActivity.activity.finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Runs after every outcome, including an exception inside the logout
							// block, because that exception is caught above.
							dialog.dismiss();
						}
					}.execute();
			}
		});
	}
}

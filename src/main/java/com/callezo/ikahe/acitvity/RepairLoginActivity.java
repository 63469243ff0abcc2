/*
 * Repair staff login screen. It prefills the username from SharedPreferences, and the password too
 * when the "rremberPW" flag is set. Toggling the checkbox saves that flag at once. Tapping login
 * posts the typed name and password to "Repairlogin" on a background task. On an accepted reply it
 * stores the member id as "repairId", stores the credentials, and opens RepairHistoryActivity with
 * from="repair".
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.HttpPostUtil;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RepairLoginActivity extends Activity {
	private EditText et_username;
	private EditText et_password;
	private CheckBox cb_pw;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairlogin);
		context=this;
		initView();
	}
	
	private void initView(){
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_username=(EditText) findViewById(R.id.et_username);
		et_password=(EditText) findViewById(R.id.et_password);
		cb_pw=(CheckBox) findViewById(R.id.cb_pw);
		//下面为记住密码
		cb_pw.setChecked((Boolean) SharedPreferencesUtil.getData(context, "rremberPW", false));
		et_username.setText((String) SharedPreferencesUtil.getData(context, "rusername", ""));
		// The password is restored only when remembering is on. Otherwise the field stays empty
		// even if a value was stored.
		if ((Boolean) SharedPreferencesUtil.getData(context, "rremberPW", false)) {
			et_password.setText((String) SharedPreferencesUtil.getData(context, "rpassword", ""));
		}
		//此监听器也非常重要,目的是保存用户选择是否记住密码
		cb_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesUtil.setData(context, "rremberPW", isChecked);
			}
		});
		findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, String>() {
					// A new dialog is built in onPreExecute for each login tap, so every task owns
					// and dismisses its own dialog.
					private Dialog dialog;
					@Override
					protected String doInBackground(Void... params) {
						String result=null;
						try {
							List<NameValuePair> nvps=new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("loginname", et_username.getText().toString()));
							nvps.add(new BasicNameValuePair("password", et_password.getText().toString()));
							result=HttpPostUtil.HttpUrlConnection("Repairlogin", nvps);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog=new Dialog(context, R.style.NoTitleDialog);
						dialog.setContentView(R.layout.dialog_progress);
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.dismiss();
						// Only these two exact bodies are rejected here. Any other body without a
						// "member" object throws in the try block and shows the same hint toast.
						if (result!=null&&!result.equals("{\"return\":\"error\"}")
								&&!result.equals("{\"return\":\"该用户已被禁用\"}")) {
							try {
								JSONObject jo=new JSONObject(result);
								JSONObject mb=jo.getJSONObject("member");
								SharedPreferencesUtil.setData(context, "repairId", mb.getInt("id"));
								SharedPreferencesUtil.setData(context, "rusername", et_username.getText().toString());
								// When remembering is off, an empty string overwrites any earlier
								// saved password.
								SharedPreferencesUtil.setData(context, "rpassword", cb_pw.isChecked() ? et_password.getText().toString() : "");
								Intent intent=new Intent(RepairLoginActivity.this, RepairHistoryActivity.class);
								intent.putExtra("from", "repair");   //维修人员登录
								startActivity(intent);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.login_hint, Toast.LENGTH_LONG).show();
							}
						}else {
							Toast.makeText(context, R.string.login_hint, Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}

}

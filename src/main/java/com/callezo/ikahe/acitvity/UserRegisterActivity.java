/*
 * Drives the user registration screen: it wires the back, terms and register buttons, fills a
 * province spinner from a string array, and swaps the city spinner's adapter whenever the province
 * changes. The province and city fields hold the current picks, and the register handler reads
 * them along with the text fields. Pressing register runs a fixed chain of checks that shows a
 * toast and stops at the first failure, then posts the form on an AsyncTask behind a modal
 * progress dialog. Only a reply exactly equal to the success JSON closes the screen; any other
 * reply, or a failed request, leaves the user on the form.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.HttpPostUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * All state lives in the view fields below, which initView fills, so onCreate must call
 * setContentView before initView.
 */
public class UserRegisterActivity extends Activity {
	private EditText et_username;
	private EditText et_password;
	private EditText et_sure;
	private EditText et_email;
	private EditText et_name;
	private EditText et_address;
	private EditText et_phone;
	private CheckBox cb_terms;
	private Spinner sp_province;
	private Spinner sp_city;

	private Context context;
	/**
	 * Current province and city names, sent as member.sheng and member.city; the spinner listeners
	 * below keep them updated.
	 */
	private String province;
	private String city;
	private ArrayAdapter<String> pAdapter;
	private ArrayAdapter<String> cAdapter;
	private Resources res;
	/**
	 * The cast to CheckedTextView in the city listener depends on this layout, whose text1 view is
	 * a CheckedTextView.
	 */
	private Integer spinner_id = android.R.layout.simple_spinner_dropdown_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userregister);
		context = this;
		res = getResources();

		initView();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_sure = (EditText) findViewById(R.id.et_sure);
		et_email = (EditText) findViewById(R.id.et_email);
		et_name = (EditText) findViewById(R.id.et_name);
		et_address = (EditText) findViewById(R.id.et_address);
		et_phone = (EditText) findViewById(R.id.et_phone);
		cb_terms = (CheckBox) findViewById(R.id.cb_terms);

		sp_province = (Spinner) findViewById(R.id.sp_province);
		sp_city = (Spinner) findViewById(R.id.sp_city);
		// Both adapters use the same dropdown layout, and the city list starts as the Beijing
		// array to match the default province.
		pAdapter = new ArrayAdapter<String>(context, spinner_id, getResources()
				.getStringArray(R.array.province));
		sp_province.setAdapter(pAdapter);
		cAdapter = new ArrayAdapter<String>(context, spinner_id, getResources()
				.getStringArray(R.array.province_beijin));
		sp_city.setAdapter(cAdapter);
		// These defaults match the first entries the spinners show, so the fields hold usable
		// values even if no selection callback has run yet.
		province = "北京";
		city = "北京";
		sp_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The province name is compared as a literal string against each array's name, so
				// the entries in R.array.province must match these literals exactly.
				province = parent.getItemAtPosition(position).toString();
				// A province with no matching branch leaves cAdapter as it was, so the city
				// spinner keeps showing the previous province's cities.
				if (province.equals("北京"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_beijin));
				else if (province.equals("重庆"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_chongqing));
				else if (province.equals("上海"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_shanghai));
				else if (province.equals("天津"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_tianjin));
				else if (province.equals("安徽"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_anhui));
				else if (province.equals("福建"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_fujian));
				else if (province.equals("甘肃"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_gansu));
				else if (province.equals("广东"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_guangdong));
				else if (province.equals("广西"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_guangxi));
				else if (province.equals("贵州"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_guizhou));
				else if (province.equals("海南"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_hainan));
				else if (province.equals("河北"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_hebei));
				else if (province.equals("河南"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_henan));
				else if (province.equals("黑龙江"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_heilongjiang));
				else if (province.equals("湖北"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_hubei));
				else if (province.equals("湖南"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_hunan));
				else if (province.equals("吉林"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_jilin));
				else if (province.equals("江苏"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_jiangsu));
				else if (province.equals("江西"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_jiangxi));
				else if (province.equals("辽宁"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_liaoning));
				else if (province.equals("内蒙古"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_neimenggu));
				else if (province.equals("宁夏"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_ningxia));
				else if (province.equals("青海"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_qinghai));
				else if (province.equals("山东"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_shandong));
				else if (province.equals("山西"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_shanxi));
				else if (province.equals("陕西"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_sanxi));
				else if (province.equals("四川"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_sichuan));
				else if (province.equals("西藏"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_xizang));
				else if (province.equals("新疆"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_xinjiang));
				else if (province.equals("云南"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_yunnan));
				else if (province.equals("浙江"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_zhejiang));
				else if (province.equals("香港"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_xianggang));
				else if (province.equals("澳门"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_aomen));
				else if (province.equals("台湾"))
					cAdapter = new ArrayAdapter<String>(context, spinner_id,
							res.getStringArray(R.array.province_taiwan));
				// Setting a new adapter resets the city spinner, which then fires its own
				// selection callback and updates city for the new list.
				sp_city.setAdapter(cAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner can report a selection with a null view; city then keeps its
				// previous value instead of throwing.
				if (view != null) {
					city = ((CheckedTextView) view.findViewById(android.R.id.text1))
							.getText().toString();
					System.out.println(city);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		findViewById(R.id.tv_terms).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The terms screen opens on top of this one, so the form input stays in
						// place when the user comes back.
						startActivity(new Intent(UserRegisterActivity.this,
								TermsActivity.class));
					}
				});
		findViewById(R.id.tv_register).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The confirmation field is not checked here; if it is empty while the
						// password is not, the password-match check further down catches it.
						if (et_username.getText().toString().equals("")
								|| et_name.getText().toString().equals("")
								|| et_phone.getText().toString().equals("")
								|| et_password.getText().toString().equals("")
								|| et_email.getText().toString().equals("")
								|| et_address.getText().toString().equals(""))
							Toast.makeText(context, "请输入完整信息",
									Toast.LENGTH_LONG).show();
						else {
							// Accepts exactly 11 digits that start with 1, followed by 3, 4, 5, 7
							// or 8. For example, 13812345678 passes, while 12812345678 and the
							// 10-digit 1381234567 fail.
							Pattern p1 = Pattern
									.compile("^1[34578][0-9]\\d{8}$");
							Matcher m1 = p1.matcher(et_phone.getText()
									.toString());
							if (!m1.find())
								Toast.makeText(context, "请输入正确的手机号码",
										Toast.LENGTH_LONG).show();
							else {
								// Requires alphanumeric runs separated by single -, | or .
								// characters, ending in an alphanumeric before the @. After the @
								// come one or more dot-terminated labels (each may contain one
								// inner hyphen) and a final part of at least two letters.
								Pattern p2 = Pattern
										.compile("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
								Matcher m2 = p2.matcher(et_email.getText()
										.toString());
								// The checks run in this order: email, terms box, then password
								// match. The user sees only the first failing check each time they
								// press register.
								if (!m2.find())
									Toast.makeText(context, "请输入正确的邮箱地址",
											Toast.LENGTH_LONG).show();
								else if (!cb_terms.isChecked())
									Toast.makeText(context,
											R.string.register_terms,
											Toast.LENGTH_LONG).show();
								else if (!et_password.getText().toString()
										.equals(et_sure.getText().toString()))
									Toast.makeText(context,
											R.string.register_surehint,
											Toast.LENGTH_LONG).show();
								else
									new AsyncTask<Void, Void, String>() {
										// Set in onPreExecute on the UI thread and dismissed in
										// onPostExecute, so it stays on screen for the whole
										// request and blocks further taps.
										private Dialog dialog;

										@Override
										protected String doInBackground(
												Void... params) {
											String str_result;
											try {
												// the values go in the form body, so the password and personal data stay out of the URL
												List<NameValuePair> nvps = new ArrayList<NameValuePair>();
												// The keys are the field names the register endpoint
												// reads, and the member.* prefix groups the profile
												// fields.
												nvps.add(new BasicNameValuePair("loginname", et_username.getText().toString()));
												nvps.add(new BasicNameValuePair("member.username", et_name.getText().toString()));
												nvps.add(new BasicNameValuePair("member.phone", et_phone.getText().toString()));
												nvps.add(new BasicNameValuePair("member.password", et_password.getText().toString()));
												nvps.add(new BasicNameValuePair("member.email", et_email.getText().toString()));
												// Line breaks in a multi-line address are turned
												// into spaces, so the stored address is a single
												// line.
												nvps.add(new BasicNameValuePair("member.address", et_address.getText().toString()
														.replace("\n", " ")));
												nvps.add(new BasicNameValuePair("member.sheng", province));
												nvps.add(new BasicNameValuePair("member.city", city));
												// A fixed status of "1" is sent with every
												// registration from this screen.
												nvps.add(new BasicNameValuePair("status", "1"));
												// The returned string is passed unchanged to
												// onPostExecute, which compares it against the
												// success JSON.
												str_result = HttpPostUtil.HttpUrlConnection("register", nvps);// 读取服务器返回过来的json字符串数据
											} catch (Exception e) {
												e.printStackTrace();
												// A null result from any exception shows the same
												// failure toast as a rejection from the server.
												str_result = null;
											}
											return str_result;
										}

										@Override
										protected void onPreExecute() {
											super.onPreExecute();
											dialog = new Dialog(context,
													R.style.NoTitleDialog);
											dialog.setContentView(R.layout.dialog_progress);
											// The user cannot dismiss the dialog with the back key
											// or by touching outside it, so it closes only in
											// onPostExecute.
											dialog.setCancelable(false);
											dialog.setCanceledOnTouchOutside(false);
											dialog.show();
										}

										@Override
										protected void onPostExecute(
												String result) {
											super.onPostExecute(result);
											// The comparison is an exact string match, so a reply
											// with extra whitespace or extra fields counts as a
											// failure.
											if (result != null
													&& result
															.equals("{\"return\":\"success\"}"))
												{Toast.makeText(context,
														R.string.register_succees,
														Toast.LENGTH_LONG)
														.show();
												// Closing the screen only on success keeps the typed
												// data in place after a failure, so the user can
												// retry.
												finish();
												}
											else
												Toast.makeText(context,
														R.string.register_failed,
														Toast.LENGTH_LONG)
														.show();
											// The dialog is dismissed on both paths, so a failed
											// registration never leaves the screen locked.
											dialog.dismiss();
										}

									}.execute();
							}
						}
					}
				});// 注册
	}
}

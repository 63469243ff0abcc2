/*
 * Shows the signed-in user's profile for editing. initData fills the text fields and two linked
 * spinners from SharedPreferences. Choosing a province rebuilds the city adapter through
 * changeCity, and a short delayed task then restores the saved city once that rebuild has
 * happened. The shared click listener does one of three things: closes the screen; clears the
 * stored login fields and closes UserActivity too; or sends every field as URL-encoded query
 * parameters in a background GET. Only a reply ending in the success marker writes the edited
 * values back to SharedPreferences and closes the screen.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

/**
 * 个人信息修改页面
 */
public class UserModifyActivity extends Activity {

	private Context context;
	private Resources res;
	private EditText et_email;
	private EditText et_nickname;
	private EditText et_name;
	private EditText et_address;
	private Spinner sp_province;
	private Spinner sp_city;
	/**
	 * The province currently chosen. It starts as the saved value and is overwritten by every
	 * province selection, and changeCity reads it to pick the city list.
	 */
	private String province;
	/**
	 * The saved city, read only by the delayed restore in initData. Later city picks are taken
	 * straight from sp_city instead.
	 */
	private String city;
	private Integer spinner_id = android.R.layout.simple_spinner_dropdown_item;
	private ArrayAdapter<String> pAdapter;
	/**
	 * City adapter for the current province. changeCity rebuilds it and callers set it on sp_city
	 * after each rebuild. It keeps its previous value when the province matches none of
	 * changeCity's branches.
	 */
	private ArrayAdapter<String> cAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usermodify);
		context = this;
		res = getResources();

		// initView must run first, because initData writes into the views it looks up.
		initView();

		initData();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(listener);
		et_email = (EditText) findViewById(R.id.et_email);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_name = (EditText) findViewById(R.id.et_name);
		et_address = (EditText) findViewById(R.id.et_address);
		findViewById(R.id.tv_submit).setOnClickListener(listener);
		findViewById(R.id.tv_exit).setOnClickListener(listener);
		sp_province = (Spinner) findViewById(R.id.sp_province);
		sp_city = (Spinner) findViewById(R.id.sp_city);
	}

	private void initData() {
		et_email.setText((String) SharedPreferencesUtil.getData(context, "email", ""));
		et_nickname.setText((String) SharedPreferencesUtil.getData(context, "nickname", ""));
		et_name.setText((String) SharedPreferencesUtil.getData(context, "username", ""));
		et_address.setText((String) SharedPreferencesUtil.getData(context, "address", ""));
		// Province and city both default to the same literal, which changeCity also recognises as
		// a province, so a user with nothing saved still gets a city list.
		province = (String) SharedPreferencesUtil.getData(context, "province", "北京");
		city = (String) SharedPreferencesUtil.getData(context, "city", "北京");
		System.out.println(province + city);
		pAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province));
		sp_province.setAdapter(pAdapter);
		sp_province.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Takes the chosen item's text as the new province, then rebuilds and attaches the
				// city list. The city spinner then starts again from the new adapter's items.
				province = parent.getItemAtPosition(position).toString();
				changeCity();
				sp_city.setAdapter(cAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// getPosition gives -1 when the saved province is not in the array. Any exception here is
		// ignored, leaving the spinner on its default item.
		try {
			sp_province.setSelection(pAdapter.getPosition(province), true);
		} catch (Exception e) {
		}
		// Builds the city list right away for the restored province, so for a recognised province
		// cAdapter is set before the delayed restore below reads it, whether or not the selection
		// listener has fired yet.
		changeCity();
		sp_city.setAdapter(cAdapter);

		// restore the saved city a little later, after the province selection has refilled the city list
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Only the pause runs off the UI thread. The selection itself is made in
					// onPostExecute, which runs on the UI thread.
					Thread.sleep(200);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					// If the saved city is not in the current list, getPosition gives -1. Any
					// exception is ignored, and the spinner keeps its current city.
					sp_city.setSelection(cAdapter.getPosition(city), true);
				} catch (Exception e) {
				}
			}
		}.execute();
	}

	/**
	 * One listener serves the back, exit and submit views, dispatching on the view id.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_exit:
				// Logging out resets the login flag and id and blanks the cached profile strings.
				// Province, city and loginname are left as they are.
				SharedPreferencesUtil.setData(context, "islogin", false);
				SharedPreferencesUtil.setData(context, "id", -1);
				SharedPreferencesUtil.setData(context, "email", "");
				SharedPreferencesUtil.setData(context, "username", "");
				SharedPreferencesUtil.setData(context, "nickname", "");
				SharedPreferencesUtil.setData(context, "address", "");
				SharedPreferencesUtil.setData(context, "head", "");
				finish();
				// Also finishes the screen held in UserActivity's static activity field, so
				// neither screen stays open after logout.
				UserActivity.activity.finish();
				break;
			case R.id.tv_submit:
				new AsyncTask<Void, Void, String>() {
					private Dialog dialog;

					@Override
					protected String doInBackground(Void... params) {
						String result = null;
						try {
							// Every value, including the stored loginname, is URL-encoded as UTF-8
							// so that spaces, ampersands and Chinese text cannot break the query;
							// for example, a&b is sent as a%26b. Province and city come from the
							// spinners' selected items, and any exception while building the path
							// is caught below and leaves the result null.
							String path = Constant.BASE_URL + "updateMmeber.action?member.loginname="
									+ URLEncoder.encode(String.valueOf(SharedPreferencesUtil.getData(context, "loginname", "")), "UTF-8")
									+ "&member.username="
									+ URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&member.name="
									+ URLEncoder.encode(et_nickname.getText().toString(), "UTF-8") + "&member.email="
									+ URLEncoder.encode(et_email.getText().toString(), "UTF-8") + "&member.sheng="
									+ URLEncoder.encode(sp_province.getSelectedItem().toString(), "UTF-8") + "&member.city="
									+ URLEncoder.encode(sp_city.getSelectedItem().toString(), "UTF-8") + "&member.address="
									+ URLEncoder.encode(et_address.getText().toString(), "UTF-8");
							System.out.println(path);
							HttpGet get = new HttpGet(path);
							HttpClient client = new DefaultHttpClient();
							HttpResponse response = client.execute(get);
							// The whole response body becomes the result. Any network or encoding
							// failure leaves result null, which onPostExecute treats as a failure.
							result = EntityUtils.toString(response.getEntity());
							client.getConnectionManager().shutdown();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// The progress dialog cannot be cancelled, so it blocks further taps,
						// including a second submit, until onPostExecute dismisses it.
						dialog = new Dialog(context, R.style.NoTitleDialog);
						dialog.setContentView(R.layout.dialog_progress);
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// Replies are matched by suffix, so any text before the JSON marker is
						// tolerated. A reply that matches neither the failure markers nor the
						// success marker shows no toast and only closes the dialog.
						if (result == null || result.endsWith("{\"return\":\"error\"}")
								|| result.endsWith("{\"return\":\"参数错误\"}")) {
							Toast.makeText(context, R.string.change_failed, Toast.LENGTH_LONG).show();
						} else if (result.endsWith("{\"return\":\"success\"}")) {
							Toast.makeText(context, R.string.change_success, Toast.LENGTH_LONG).show();

							// The server accepted the change, so the local cache is brought in
							// line with what was sent. Province comes from the field the spinner
							// callback updates, and city from the spinner's current item.
							SharedPreferencesUtil.setData(context, "email", et_email.getText().toString());
							SharedPreferencesUtil.setData(context, "username", et_name.getText().toString());
							SharedPreferencesUtil.setData(context, "nickname", et_nickname.getText().toString());
							SharedPreferencesUtil.setData(context, "address", et_address.getText().toString());
							SharedPreferencesUtil.setData(context, "nickname", et_nickname.getText().toString());
							SharedPreferencesUtil.setData(context, "address", et_address.getText().toString());
							SharedPreferencesUtil.setData(context, "province", province);
							SharedPreferencesUtil.setData(context, "city", sp_city.getSelectedItem().toString());
							finish();
						}

						// Reached on every path; in the success case this runs after finish() has
						// been called.
						dialog.dismiss();
					}
				}.execute();
				break;
			}
		}
	};

	/**
	 * Maps the current province name to its city string array by exact string equality and stores
	 * a fresh adapter in cAdapter. The city spinner is detached first, so callers must set
	 * cAdapter back on it, and a province with no branch leaves cAdapter unchanged. The branch
	 * names must match the entries of R.array.province exactly, or picking that province will not
	 * change the city list.
	 */
	private void changeCity() {
		sp_city.setAdapter(null);
		if (province.equals("北京")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_beijin));
		} else if (province.equals("重庆")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_chongqing));
		} else if (province.equals("上海")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_shanghai));
		} else if (province.equals("天津")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_tianjin));
		} else if (province.equals("安徽")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_anhui));
		} else if (province.equals("福建")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_fujian));
		} else if (province.equals("甘肃")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_gansu));
		} else if (province.equals("广东")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_guangdong));
		} else if (province.equals("广西")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_guangxi));
		} else if (province.equals("贵州")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_guizhou));
		} else if (province.equals("海南")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_hainan));
		} else if (province.equals("河北")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_hebei));
		} else if (province.equals("河南")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_henan));
		} else if (province.equals("黑龙江")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_heilongjiang));
		} else if (province.equals("湖北")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_hubei));
		} else if (province.equals("湖南")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_hunan));
		} else if (province.equals("吉林")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_jilin));
		} else if (province.equals("江苏")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_jiangsu));
		} else if (province.equals("江西")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_jiangxi));
		} else if (province.equals("辽宁")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_liaoning));
		} else if (province.equals("内蒙古")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_neimenggu));
		} else if (province.equals("宁夏")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_ningxia));
		} else if (province.equals("青海")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_qinghai));
		} else if (province.equals("山东")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_shandong));
		} else if (province.equals("山西")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_shanxi));
		} else if (province.equals("陕西")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_sanxi));
		} else if (province.equals("四川")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_sichuan));
		} else if (province.equals("西藏")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_xizang));
		} else if (province.equals("新疆")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_xinjiang));
		} else if (province.equals("云南")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_yunnan));
		} else if (province.equals("浙江")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_zhejiang));
		} else if (province.equals("香港")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_xianggang));
		} else if (province.equals("澳门")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_aomen));
		} else if (province.equals("台湾")) {
			cAdapter = new ArrayAdapter<String>(context, spinner_id, res.getStringArray(R.array.province_taiwan));
		}
	}
}

/*
 * Shows one repair order's model, fault and content, taken from the launching intent, then picks
 * one of three modes from the "fixed" and "type" extras. In the fixed mode it first downloads the
 * ids of the parts used on this order (id extra) into idList, and then runs AccessoryAsynctask to
 * load the full parts list and show it through AccessoryAdapter. In type 1 the user picks replaced
 * parts in AccessoryActivity; each pick comes back through Variable.updatePJ, which onResume
 * appends to updatePJs, and submit posts them all as JSON. Type 2 shows only the full parts list.
 * One progress dialog is shared by every request.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.adapter.AccessoryAdapter;
import com.callezo.ikahe.bean.Pj;
import com.callezo.ikahe.bean.UpdatePJ;
import com.callezo.ikahe.util.HttpPostUtil;
import com.callezo.ikahe.util.Variable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairInfoActivity extends Activity{
	private TextView tv_model;
	private TextView tv_buy;
	private TextView tv_content;
	private TextView tv_accessory;
	private ListView lv_accessory;
	private TextView tv_submit;
	
	private Dialog dialog;
	private Context context;
	private UpdatePJAdapter uAdapter;
	/**
	 * Filled only in type 1 mode; each entry is one replaced part shown by UpdatePJAdapter and
	 * sent on submit.
	 */
	private List<UpdatePJ> updatePJs;//更换配件的
	private List<Pj> pjs;
	/**
	 * Part ids used on this order, filled only in fixed mode. It stays null in type 2, so
	 * AccessoryAdapter then receives null.
	 */
	private List<Integer> idList; //维修配件list
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairinfo);
		context=this;
		initView();
		initData();
	}
	
	/**
	 * Runs on first show and on every return from AccessoryActivity. A pending Variable.updatePJ
	 * is added once and then cleared, so a later resume does not add the same part again. The
	 * adapter is created lazily on the first added part.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Variable.updatePJ!=null) {
			updatePJs.add(Variable.updatePJ);
			if (uAdapter==null) {
				uAdapter=new UpdatePJAdapter();
				lv_accessory.setAdapter(uAdapter);
			}
			Variable.updatePJ=null;
		}
		if (uAdapter!=null) {
			uAdapter.notifyDataSetChanged();
		}
	}
	
	private void initView(){
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_accessory=(TextView) findViewById(R.id.tv_accessory);
		tv_model=(TextView) findViewById(R.id.tv_model);
		tv_buy=(TextView) findViewById(R.id.tv_buy);
		tv_content=(TextView) findViewById(R.id.tv_content);
		lv_accessory=(ListView) findViewById(R.id.lv_accessory);
		tv_submit=(TextView) findViewById(R.id.tv_submit);
		dialog=new Dialog(context, R.style.NoTitleDialog);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Each text shows a string resource label followed by the intent extra. A missing extra is
	 * appended as "null".
	 */
	private void initData(){
		tv_model.setText(getString(R.string.repair_model)+getIntent().getStringExtra("model"));
		tv_buy.setText(getString(R.string.repair_trouble)+getIntent().getStringExtra("buy"));
		tv_content.setText(getString(R.string.repair_content)+getIntent().getStringExtra("content"));
		// Resets the shared part list to empty each time this screen builds its data.
		Variable.pjList=new ArrayList<>();
		// The modes are checked in order, so a fixed order ignores the type extra.
		if (getIntent().getBooleanExtra("fixed", false)) {
			//显示可用的配件
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String result=null;
					try {
						String urlStr=Constant.BASE_URL + "pgdpjList.action?id="
								+getIntent().getIntExtra("id", -1);
						HttpGet get=new HttpGet(urlStr);
						HttpClient client=new DefaultHttpClient();
						HttpResponse response=client.execute(get);
						result=EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Dismissed before the chained AccessoryAsynctask, whose onPreExecute shows
					// the same dialog again.
					dialog.dismiss();
					if (result!=null) {
						try {
							JSONObject jo=new JSONObject(result);
							if (!jo.isNull("pjlist")) {
								idList=new ArrayList<Integer>();
								JSONArray ja=jo.getJSONArray("pjlist");
								for (int i = 0; i < ja.length(); i++) {
									idList.add(ja.getJSONObject(i).getInt("pj_Id"));
								}
								// The parts list request starts only after idList is filled, so
								// the adapter gets the used ids. If "pjlist" is absent or null, no
								// second request is made and the list stays empty.
								new AccessoryAsynctask().execute();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
			tv_submit.setText(R.string.repair_fixed);
			tv_accessory.setVisibility(View.GONE);
		}else if (getIntent().getIntExtra("type", -1)==1) {
			tv_submit.setText(R.string.confirm_fixed);
			//送去确认及收费
			tv_submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each replaced part becomes {pjId: type as text, adverseEncoded: oldID,
					// repairEncoded: newID, payStatus: "1"}. With no parts picked, "[]" is posted.
					JSONArray ja=null;
					try {
						ja=new JSONArray();
						for (UpdatePJ pj:updatePJs) {
							JSONObject jo=new JSONObject();
							jo.put("pjId", pj.type+"");
							jo.put("adverseEncoded", pj.oldID);
							jo.put("repairEncoded", pj.newID);
							jo.put("payStatus", "1");
							ja.put(jo);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							String result=null;
							try {
								List<NameValuePair> nvps=new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("id", getIntent().getIntExtra("id", -1)+""));
								nvps.add(new BasicNameValuePair("json", params[0]));
								result=HttpPostUtil.HttpUrlConnection("wxqr", nvps);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							if (!dialog.isShowing()) {
								dialog.show();
							}
						}
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// Success is judged only by the word "success" appearing anywhere in
							// the body. The screen closes only on success; otherwise it stays open
							// so the user can submit again.
							if (result!=null&&result.contains("success")) {
								Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
								finish();
							}else {
								Toast.makeText(context, "提交失败", Toast.LENGTH_LONG).show();
							}
							// Dismissed after the toast on both paths, including just before
							// finish.
							dialog.dismiss();
						}
					}.execute(ja.toString());
				}
			});
			// Created before the user can open AccessoryActivity, so onResume has a list to append
			// to.
			updatePJs=new ArrayList<UpdatePJ>();
			tv_accessory.setVisibility(View.VISIBLE);
			tv_accessory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(RepairInfoActivity.this, AccessoryActivity.class));
				}
			});
		}else if (getIntent().getIntExtra("type", -1)==2) {
			new AccessoryAsynctask().execute();
			tv_submit.setText(R.string.repair_unfix);
			tv_accessory.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Loads every part from pjList.action and binds it together with idList. The dialog is
	 * dismissed outside the try block, so it also closes when the request or parsing fails.
	 */
	private class AccessoryAsynctask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			String result=null;
			try {
				//Url返回配件列表所有需要的配件
				String urlStr=Constant.BASE_URL + "pjList.action";
				HttpGet get=new HttpGet(urlStr);
				HttpClient client=new DefaultHttpClient();
				HttpResponse response=client.execute(get);
				result=EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result!=null) {
				try {
					JSONObject jo=new JSONObject(result);
					if (!jo.isNull("pjlist")) {
						pjs=new ArrayList<Pj>();
						JSONArray ja=jo.getJSONArray("pjlist");
						// Any missing key throws JSONException, which abandons the whole list: no
						// adapter is set, and the previous one (if any) remains.
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo1=ja.getJSONObject(i);
							Pj pj=new Pj();
							pj.id=jo1.getInt("id");
							pj.shzt=jo1.getInt("shzt");
							pj.accessoriesCode=jo1.getString("accessoriesCode");
							pj.accessoriesType=jo1.getString("accessoriesType");
							pj.bxdw=jo1.getString("bxdw");
							pj.createdate=jo1.getString("createdate");
							pj.dealerprice=jo1.getString("dealerprice");
							pj.manufactureDate=jo1.getString("manufactureDate");
							pj.name=jo1.getString("name");
							pj.pjdh=jo1.getString("pjdh");
							pj.remarks=jo1.getString("remarks");
							pj.userprice=jo1.getString("userprice");
							pj.warrantyDeadline=jo1.getString("warrantyDeadline");
							pjs.add(pj);
						}
						lv_accessory.setAdapter(new AccessoryAdapter(pjs, idList,context));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
		}
	}
	
	private class UpdatePJAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return updatePJs.size();
		}

		@Override
		public Object getItem(int position) {
			return updatePJs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder, so the delete listener is replaced on every bind.
		 * That way it always captures the row's current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			if (convertView==null) {
				viewHolder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.updatepj_item, parent, false);
				viewHolder.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.tv_old=(TextView) convertView.findViewById(R.id.tv_old);
				viewHolder.tv_new=(TextView) convertView.findViewById(R.id.tv_new);
				viewHolder.tv_del=(TextView) convertView.findViewById(R.id.tv_del);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			viewHolder.tv_title.setText(updatePJs.get(position).name);
			viewHolder.tv_old.setText(updatePJs.get(position).oldID);
			viewHolder.tv_new.setText(updatePJs.get(position).newID);
			viewHolder.tv_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes by the position captured at bind time. notifyDataSetChanged rebinds
					// the rows so their positions match the shortened list.
					updatePJs.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		private class ViewHolder{
			public TextView tv_title;
			public TextView tv_old;
			public TextView tv_new;
			public TextView tv_del;
		}
		
	}

}

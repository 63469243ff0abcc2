/*
 * User hub screen. It wires five menu entries plus back to one click listener that opens the
 * matching screen. It rebuilds the nickname, login name and head image from SharedPreferences in
 * every onResume, so values saved while other screens were open appear on return.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callezo.ikahe.R;
import com.callezo.ikahe.asynctask.HeadImgAsyncTask;
import com.callezo.ikahe.util.SharedPreferencesUtil;

public class UserActivity extends Activity {
	private Context context;
	/**
	 * Set in onCreate to expose this instance through a static field. Nothing in this class ever
	 * clears it.
	 */
	public static Activity activity;
	private TextView tv_user;
	private ImageView iv_head;
	private View.OnClickListener l = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_userinfo:
				startActivity(new Intent(UserActivity.this, UserModifyActivity.class));
				break;
			case R.id.tv_history: //查询维修记录
				intent=new Intent(UserActivity.this, RepairHistoryActivity.class);
				intent.putExtra("from", "user");
				startActivity(intent);
				break;
			case R.id.tv_repair://报修
				intent=new Intent(UserActivity.this, ScanActivity.class);
				// This screen passes "from" as the int 2, while the history entry passes a String.
				intent.putExtra("from", 2);
				startActivity(intent);
				break;
			case R.id.tv_community://车友
				startActivity(new Intent(UserActivity.this, CommunityActivity.class));
				break;
			case R.id.tv_change:
				//修改密码用户
				startActivity(new Intent(UserActivity.this, UserPwdChangeActivity.class));
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		context = this;
		activity=this;
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(l);
		findViewById(R.id.ll_userinfo).setOnClickListener(l);
		findViewById(R.id.tv_history).setOnClickListener(l);
		findViewById(R.id.tv_repair).setOnClickListener(l);
		findViewById(R.id.tv_community).setOnClickListener(l);
		tv_user=(TextView) findViewById(R.id.tv_user);
		iv_head=(ImageView) findViewById(R.id.iv_head);
		findViewById(R.id.tv_change).setOnClickListener(l);
	}
	
	private void initData(){
		// Missing keys fall back to the literal text "null", which is then shown on screen.
		String nickName=(String) SharedPreferencesUtil.getData(context, "nickname", "null");
		String loginName=(String) SharedPreferencesUtil.getData(context, "loginname", "null");
		tv_user.setText(getString(R.string.login_nickname)+nickName+"\n\n"+getString(R.string.login_user)+loginName);
		// A new HeadImgAsyncTask runs on every resume, using "default.png" when no "head" value
		// has been saved.
		new HeadImgAsyncTask(iv_head, (String) SharedPreferencesUtil.getData(context, "head", "default.png")).execute();
	}

}

/*
 * Settings screen that routes back, Bluetooth and vibration clicks through one shared listener.
 * The vibration dialog holds two toggles that start from Variable.vibrationFlag and
 * Variable.voiceFlag. Each change is written both to SharedPreferences and to Variable, so the
 * stored value and the in-memory value stay equal.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.SharedPreferencesUtil;
import com.callezo.ikahe.util.Variable;

public class SettingActivity extends Activity {
	private Dialog dialog;
	private Context context;
	private ToggleButton tb_vibration;
	private ToggleButton tb_voice;
	private View.OnClickListener l = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_changes:  //更换蓝牙设备
				// Opens the system Bluetooth settings screen instead of an in-app picker.
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				break;
			case R.id.tv_vibration: //震动设置
				dialog.show();
				break;
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context=this;
		initView();
	}
	
	private void initView(){
		findViewById(R.id.iv_back).setOnClickListener(l);
		findViewById(R.id.tv_changes).setOnClickListener(l);
		findViewById(R.id.tv_vibration).setOnClickListener(l);
		dialog=new Dialog(context, R.style.NoTitleDialog);
		dialog.setContentView(R.layout.dialog_vibration);
		tb_vibration=(ToggleButton) dialog.findViewById(R.id.tb_vibration);
		tb_voice=(ToggleButton) dialog.findViewById(R.id.tb_voice);
		// The toggle is set before its listener is attached, so the initial state does not trigger
		// a preference write. The same order is used for the voice toggle.
		tb_vibration.setChecked(Variable.vibrationFlag);
		tb_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesUtil.setData(context, "vibrationFlag", isChecked);
				Variable.vibrationFlag=isChecked;
			}
		});
		tb_voice.setChecked(Variable.voiceFlag);
		tb_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesUtil.setData(context, "voiceFlag", isChecked);
				Variable.voiceFlag=isChecked;
			}
		});
	}

}

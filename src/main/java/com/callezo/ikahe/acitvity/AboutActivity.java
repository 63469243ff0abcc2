/*
 * Shows the app's version name from the package manager, followed by the device software version
 * and Bluetooth MAC that other screens left in Variable; the values are read once when the page
 * opens, and the back arrow just finishes the page.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Variable;

/**
 * 关于页面：软件版本、马桶软件版本及蓝牙MAC
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The empty fallback keeps the label usable if the package lookup throws; the label then
		// shows only its prefix.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version) + version);
		((TextView) findViewById(R.id.tv_soft)).setText(getString(R.string.about_soft) + Variable.softVersion);
		((TextView) findViewById(R.id.tv_mac)).setText(getString(R.string.about_mac) + Variable.btMac);
	}
}

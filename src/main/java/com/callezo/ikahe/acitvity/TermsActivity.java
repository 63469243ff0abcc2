/*
 * Shows the static terms layout; its only behaviour is the back arrow, which finishes the activity
 * and returns to the caller.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callezo.ikahe.R;

/**
 * 使用条款页面
 */
public class TermsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

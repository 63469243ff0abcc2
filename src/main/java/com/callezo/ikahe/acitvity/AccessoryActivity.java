/*
 * Collects one accessory change from a type radio group and three text fields, and on submit
 * publishes it as a static UpdatePJ for the next screen to pick up before closing. Backing out
 * with the arrow leaves any earlier Variable.updatePJ untouched.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.callezo.ikahe.R;
import com.callezo.ikahe.bean.UpdatePJ;
import com.callezo.ikahe.util.Variable;

/**
 * 记录一次配件变更，交给维修单页面(RepairInfoActivity.onResume)
 */
public class AccessoryActivity extends Activity {
	private RadioGroup rg_type;
	private EditText et_name;
	private EditText et_old;
	private EditText et_new;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessory);
		initView();
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rg_type = (RadioGroup) findViewById(R.id.rg_type);
		et_name = (EditText) findViewById(R.id.et_name);
		et_old = (EditText) findViewById(R.id.et_old);
		et_new = (EditText) findViewById(R.id.et_new);
		findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdatePJ pj = new UpdatePJ();
				// The type code follows the checked button: rb_delete gives 1, rb_add gives 3, and
				// any other button or no selection at all (id -1) gives 2.
				switch (rg_type.getCheckedRadioButtonId()) {
				case R.id.rb_delete:
					pj.type = 1;
					break;
				case R.id.rb_add:
					pj.type = 3;
					break;
				default:
					pj.type = 2;
					break;
				}
				// Texts are taken exactly as typed, so empty fields become empty strings rather
				// than null.
				pj.name = et_name.getText().toString();
				pj.oldID = et_old.getText().toString();
				pj.newID = et_new.getText().toString();
				Variable.updatePJ = pj;
				finish();
			}
		});
	}
}

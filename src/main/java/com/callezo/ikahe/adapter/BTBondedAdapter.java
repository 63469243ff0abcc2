/*
 * Lists Bluetooth devices as radio-button rows with at most one row selected, tracked by the
 * shared index checkP. Checking a row stores its position and calls notifyDataSetChanged. Every
 * visible row is then rebound, and the others uncheck against the new index.
 */
package com.callezo.ikahe.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.callezo.ikahe.R;

import java.util.List;

public class BTBondedAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BluetoothDevice> devices;
	/**
	 * Position of the selected row. It starts at 0, so the first device is selected when the list
	 * is not empty. It is public, so code holding the adapter can read or set it.
	 */
	public Integer checkP;

	public BTBondedAdapter(List<BluetoothDevice> devices, Context context) {
		this.devices = devices;
		inflater = LayoutInflater.from(context);
		checkP = 0;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		RadioButton rb_bt;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bluetooth_item, parent,
					false);
			// The inflated layout root is itself the RadioButton, so it serves directly as the row
			// holder.
			rb_bt = (RadioButton) convertView;
			convertView.setTag(rb_bt);
		} else {
			rb_bt = (RadioButton) convertView.getTag();
		}
		// A device with a null or empty name shows its hardware address instead.
		if (devices.get(position).getName() == null
				|| devices.get(position).getName().equals("")) {
			rb_bt.setText(devices.get(position).getAddress());
		} else {
			rb_bt.setText(devices.get(position).getName());
		}

		// The previous row's listener comes off first, so setting the check below does not fire it.
		rb_bt.setOnCheckedChangeListener(null);
		if (checkP == position) {
			rb_bt.setChecked(true);
		} else {
			rb_bt.setChecked(false);
		}
		rb_bt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only a check updates checkP. An uncheck just triggers the rebind, which restores
				// each row from checkP.
				if(isChecked) {
					checkP = position;
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

}

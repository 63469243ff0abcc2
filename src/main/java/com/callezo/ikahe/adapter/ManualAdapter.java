/*
 * Shows Manual entries as check box rows whose checked state lives in the shared list
 * Variable.manualList, stored as Manual ids. Constructing the adapter empties that list, so
 * selections start fresh with each new adapter. Each toggle then adds or removes the row's id
 * there.
 */
package com.callezo.ikahe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.callezo.ikahe.R;
import com.callezo.ikahe.bean.Manual;
import com.callezo.ikahe.util.Variable;

import java.util.ArrayList;
import java.util.List;

public class ManualAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Manual> manuals;

	public ManualAdapter(List<Manual> manuals, Context context) {
		this.manuals = manuals;
		inflater = LayoutInflater.from(context);
		// Creates the shared list on first use and otherwise clears it, so ids from an earlier
		// adapter do not carry over.
		if (Variable.manualList == null) {
			Variable.manualList = new ArrayList<Integer>();
		} else {
			Variable.manualList.clear();
		}
	}

	@Override
	public int getCount() {
		return manuals.size();
	}

	@Override
	public Object getItem(int position) {
		return manuals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CheckBox cb;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.manual_item, parent, false);
			// The layout root is the CheckBox itself.
			cb = (CheckBox) convertView;
			convertView.setTag(cb);
		} else {
			cb = (CheckBox) convertView.getTag();
		}

		cb.setText(manuals.get(position).faultDescription);
		// The state is read from manualList, so the check survives view recycling. The previous
		// row's listener comes off first, so setting the check does not change manualList.
		cb.setOnCheckedChangeListener(null);
		if (Variable.manualList.contains(manuals.get(position).id)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Variable.manualList.add(manuals.get(position).id);
				} else {
					// The id is an Integer, so List.remove(Object) is chosen and the value is
					// removed, not the element at that index. Only the first matching entry goes.
					Variable.manualList.remove(manuals.get(position).id);
				}
			}
		});
		return convertView;
	}

}

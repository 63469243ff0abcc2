/*
 * Binds a list of Pj items to read-only check box rows and checks each row whose Pj id appears in
 * idList. Rows are recycled through the view tag, and the check state is reset on every bind.
 */
package com.callezo.ikahe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.callezo.ikahe.R;
import com.callezo.ikahe.bean.Pj;

import java.util.List;

public class AccessoryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Pj> pjs;
	/**
	 * Ids of the rows to show checked. It may be null, and then every row is unchecked. Matching
	 * uses Integer equals through contains.
	 */
	private List<Integer> idList;

	public AccessoryAdapter(List<Pj> pjs, List<Integer> idList, Context context) {
		this.idList = idList;
		this.pjs = pjs;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return pjs.size();
	}

	@Override
	public Object getItem(int position) {
		return pjs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CheckBox cb_accessory;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accessory_item, parent,
					false);
			cb_accessory = (CheckBox) convertView
					.findViewById(R.id.cb_accessory);
			// The check box is stored as the tag, so recycled rows skip findViewById.
			convertView.setTag(cb_accessory);
		} else {
			cb_accessory = (CheckBox) convertView.getTag();
		}

		if(idList != null) {
			if (idList.contains(pjs.get(position).id)) {
				cb_accessory.setChecked(true);
			}else {
				cb_accessory.setChecked(false);
			}
		}else {
			cb_accessory.setChecked(false);
		}
		// Not clickable, so a tap cannot toggle the box. Its state comes only from idList.
		cb_accessory.setClickable(false);
		cb_accessory.setText(pjs.get(position).name);
		return convertView;
	}

}

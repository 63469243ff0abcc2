/*
 * Renders Pgd records as repair rows of four labelled lines: zjtb as the model, zt as a state
 * label, miaos as the content and creatDate as the creation time. Each label comes from string
 * resources and is prefixed to the field value. A ViewHolder kept in the view tag spares repeated
 * lookups on recycled rows.
 */
package com.callezo.ikahe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callezo.ikahe.R;
import com.callezo.ikahe.bean.Pgd;

import java.util.List;

public class FixListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Pgd> pgds;
	/**
	 * Kept to look up the label strings on every bind.
	 */
	private Context context;

	public FixListAdapter(List<Pgd> pgds, Context context) {
		this.pgds = pgds;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return pgds.size();
	}

	@Override
	public Object getItem(int position) {
		return pgds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.repair_item, parent, false);
			holder.tv_model = (TextView) convertView
					.findViewById(R.id.tv_model);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_state = (TextView) convertView
					.findViewById(R.id.tv_state);
			holder.tv_create = (TextView) convertView
					.findViewById(R.id.tv_create);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Pgd p = pgds.get(position);
		// This is plain string concatenation, so a null zjtb, miaos or creatDate shows as the text
		// null.
		holder.tv_model.setText(context.getString(R.string.repair_model)
				+ p.zjtb);
		// Only zt 0 (waiting for pickup) and 1 (waiting for repair) get a state label here; any
		// other state clears the label a recycled row still carries.
		if (p.zt == 0) {
			holder.tv_state.setText(context.getString(R.string.repair_state)
					+ context.getString(R.string.repair_unappoint));
		} else if (p.zt == 1) {
			holder.tv_state.setText(context.getString(R.string.repair_state)
					+ context.getString(R.string.repair_appointed));
		} else {
			holder.tv_state.setText("");
		}
		holder.tv_content.setText(context
				.getString(R.string.repair_content)
				+ p.miaos);
		holder.tv_create
				.setText(context.getString(R.string.repair_create)
						+ p.creatDate);
		return convertView;
	}

	/**
	 * Caches the four TextViews of one inflated row. It is created once per new row and reused
	 * through the view tag.
	 */
	private class ViewHolder {
		public TextView tv_state, tv_model, tv_content, tv_create;

	}
}

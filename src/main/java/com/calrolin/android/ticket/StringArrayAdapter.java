/*
 * Feeds a fixed array of strings to an Android list or selector, one row per array element. Each
 * row is inflated once from a layout that ConfigUtil looks up by name. Its label view is then
 * cached in a holder stored on the row's tag, so recycled rows skip the lookup.
 */
package com.calrolin.android.ticket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.android.utils.ConfigUtil;

public class StringArrayAdapter extends BaseAdapter{
	private String[] labels;
	private Context context = null;

	
	public StringArrayAdapter(Context context,String[] labels){
		this.context = context;
		this.labels = labels;
	}
	
	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return getLabel(position);
	}

	public String getLabel(int position){
		return labels[position];
	}
	
	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new SelectViewHolder();
			convertView = LayoutInflater.from(context).inflate(ConfigUtil.getLayoutId(context, "mobilev2_337_payinput_select_bg"), null);
			viewHolder.labelView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_payinput_select_text"));
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (SelectViewHolder)convertView.getTag();
		}
		// Colour, text and size are set on every bind, not only on inflate, so a recycled row
		// never keeps an earlier label's state. setTextSize(12) is in scaled pixels.
		viewHolder.labelView.setTextColor(Color.parseColor("#FF1C9AE2"));
		viewHolder.labelView.setText(getLabel(position));
		viewHolder.labelView.setTextSize(12);
		return convertView;
	}
	
	static class SelectViewHolder{
		TextView labelView;
	}

}

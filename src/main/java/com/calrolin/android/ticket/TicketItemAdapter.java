/*
 * Shows TicketItem objects in a list, one row per ticket with its description, status and subject.
 * The list is held by reference, so the adapter reflects whatever the caller changes in it. Rows
 * are inflated from a layout looked up by name through ConfigUtil. Their three text views are
 * cached in a holder on the row's tag.
 */
package com.calrolin.android.ticket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.android.model.TicketItem;
import com.calrolin.android.utils.ConfigUtil;

import java.util.ArrayList;

public class TicketItemAdapter extends BaseAdapter {

	private ArrayList<TicketItem> items;
	private Context context;
	

	
	public TicketItemAdapter(Context context,ArrayList< TicketItem> items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getTicketItem(position);
	}

	public TicketItem getTicketItem(int position){
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ticket id, not the position, is the row id.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;
		
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(ConfigUtil.getLayoutId(context, "mobilev2_337_ticket_listitem"), null);
			viewHolder = new ItemViewHolder();
			viewHolder.descriptionView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_ticket_item_description"));
			viewHolder.statusView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_ticket_item_status"));
			viewHolder.subjectView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_ticket_item_subject"));
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ItemViewHolder)convertView.getTag();
		}
		viewHolder.descriptionView.setText(getTicketItem(position).getDescription());
		// TicketCenter.getStatusText returns null for a status it does not map, which leaves this
		// view empty.
		viewHolder.statusView.setText(TicketCenter.getStatusText(getTicketItem(position).getStatus(),context));
		viewHolder.subjectView.setText(getTicketItem(position).getSubject());
		// Colour is reset to black on every bind before the open-status colour is applied, so a
		// recycled row that last showed an open ticket does not keep that colour.
		viewHolder.statusView.setTextColor(Color.BLACK);
		if(getTicketItem(position).getStatus()==SupportCore.TICKET_STATUS_OPEN){
			viewHolder.statusView.setTextColor(Color.parseColor("#FF7DCC16"));
		}
		return convertView;
	}

	class ItemViewHolder{
		TextView descriptionView;
		TextView statusView;
		TextView subjectView;
	}
	
	
}

/*
 * Shows a ticket's notes as rows of a header line plus the body text. The format string for the
 * header depends on who wrote the note. User notes get only the time, while support notes get the
 * sender's name and then the time, and both times pass through TicketCenter.formatTime. Rows reuse
 * a holder stored on the row's tag so their views are looked up once.
 */
package com.calrolin.android.ticket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.android.model.TicketNotes;
import com.calrolin.android.utils.ConfigUtil;

import java.util.ArrayList;

public class TicketNotesAdapter extends BaseAdapter{
	private ArrayList<TicketNotes> notes;
	private Context context;
	

	
	public TicketNotesAdapter(ArrayList<TicketNotes> notes,Context context){
		this.notes = notes;
		this.context = context;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return getNote(position);
	}

	public TicketNotes getNote(int position){
		return notes.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Row ids come from each note's own id rather than its position.
		return notes.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new NoteViewHolder();
			convertView = LayoutInflater.from(context).inflate(ConfigUtil.getLayoutId(context, "mobilev2_337_ticket_info_in"), null);
			viewHolder.timeView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_ticket_info_time"));
			viewHolder.contentView = (TextView)convertView.findViewById(ConfigUtil.getViewId(context, "mobilev2_337_ticket_info_content"));
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (NoteViewHolder) convertView.getTag();
		}
			if(getNote(position).isUser()){
				// ticket_info_role_i is formatted with one argument and ticket_info_role_service
				// with two, name first and then time, so each resource string must hold matching
				// placeholders.
				viewHolder.timeView.setText(String.format(ConfigUtil.getString(context, "ticket_info_role_i"),TicketCenter.formatTime(getNote(position).getTime())));
			}else{
				viewHolder.timeView.setText(String.format(ConfigUtil.getString(context, "ticket_info_role_service"), getNote(position).getName(),TicketCenter.formatTime(getNote(position).getTime())));
			}
			
		

	
			// The header colour is set in both branches on every bind, so a recycled row switches
			// correctly between user and support styling.
			if(getNote(position).isUser()){
				viewHolder.timeView.setTextColor(Color.parseColor("#FF6FC90E"));
			}else{
				viewHolder.timeView.setTextColor(Color.parseColor("#FF1C9AE2"));
			}

		
		viewHolder.contentView.setText(getNote(position).getBody());
		return convertView;
	}
	
	class NoteViewHolder{
		TextView timeView;
		TextView contentView;
	}
	

}

/*
 * Reads one ticket out of a JSON entry of the ticket list. It exposes what the list needs: whether
 * the ticket is shown and whether it belongs to a given role.
 */
package com.calrolin.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One support ticket as the ticket API lists it. Status 2 open, 3 pending, 4 resolved, 5 closed.
 */
public class TicketItem {
	private int id;
	private int status;
	private String subject;
	private String description;
	private String ticket_type;
	private String role_info;
	private boolean deleted;

	/**
	 * The ticket of a list entry, or null when the entry can't be read.
	 */
	public static TicketItem getFromJsonObject(JSONObject json) {
		// display_id, status and subject are required, and a missing or mistyped one turns the
		// whole entry into null. The other fields fall back to an empty string, or to false for
		// deleted.
		try {
			TicketItem item = new TicketItem();
			item.id = json.getInt("display_id");
			item.status = json.getInt("status");
			item.subject = json.getString("subject");
			item.description = json.optString("description");
			item.ticket_type = json.optString("ticket_type");
			item.deleted = json.optBoolean("deleted");
			// role_info stays null when custom_field is absent or lacks the key, and then
			// isGameOwner is false for every role.
			JSONObject custom = json.optJSONObject("custom_field");
			if (custom != null) {
				item.role_info = custom.optString("role_info_55379", null);
			}
			return item;
		} catch (JSONException e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getTicket_type() {
		return ticket_type;
	}

	public void setRole_info(String role_info) {
		this.role_info = role_info;
	}

	/**
	 * True when the ticket was sent from the role that the role info names.
	 */
	public boolean isGameOwner(String roleInfo) {
		// An exact string match: the given role info must equal the stored one, and a null stored
		// value matches nothing.
		return role_info != null && role_info.equals(roleInfo);
	}

	/**
	 * A deleted ticket is not shown.
	 */
	public boolean isEffective() {
		return !deleted;
	}
}

/*
 * Turns the notes array of a ticket's JSON into a list of notes. Each note is marked as the user's
 * or as support's by comparing its author id with the requester id.
 */
package com.calrolin.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One note of a ticket, written by its requester (the user) or by support.
 */
public class TicketNotes {
	private int id;
	private String body;
	private boolean user;
	private String name;
	private String time;

	/**
	 * The notes of a ticket object; a note is the user's when its author is the requester.
	 */
	public static ArrayList<TicketNotes> getFromJsonObject(JSONObject ticket, int requesterId)
			throws JSONException {
		// A ticket with no notes array gives an empty list, not null.
		ArrayList<TicketNotes> notes = new ArrayList<TicketNotes>();
		JSONArray array = ticket.optJSONArray("notes");
		// A note lacking id, body, user_id or created_at makes the whole call throw, while a
		// missing user_name becomes an empty string.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			TicketNotes note = new TicketNotes();
			note.id = json.getInt("id");
			note.body = json.getString("body");
			// e.g. with requesterId 42, a note with user_id 42 is the user's, and any other id is
			// support's.
			note.user = json.getInt("user_id") == requesterId;
			note.name = json.optString("user_name");
			note.time = json.getString("created_at");
			notes.add(note);
		}
		return notes;
	}

	public int getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}

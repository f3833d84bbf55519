/*
 * One shared instance holds who the player is in the game: the uid, the role and the server.
 * setZone sets all five values together, and the other parts read them through the getters.
 */
package com.calrolin.android.id;

import com.calrolin.android.utils.Cutil;

/**
 * The game's zone identity: the user's uid, the role and the server the user plays on.
 */
public class Zone {
	private static final Zone instance = new Zone();
	private String uid, role_id, role_name, server_id, server_name;

	public static Zone getInstance() {
		return instance;
	}

	/**
	 * Set by the game once the user has entered a zone; values it doesn't know may be null.
	 */
	public void setZone(String uid, String role_id, String role_name, String server_id, String server_name) {
		this.uid = uid;
		this.role_id = role_id;
		this.role_name = role_name;
		this.server_id = server_id;
		this.server_name = server_name;
	}

	/**
	 * Only the uid counts here, so a zone with a uid but no role is init without being all init.
	 */
	public boolean isInit() {
		return !Cutil.checkNull(uid);
	}

	public boolean isAllInit() {
		// checkNull is true if any value is null or empty, so one missing value makes this false.
		return !Cutil.checkNull(uid, role_id, role_name, server_id, server_name);
	}

	public String getUid() {
		return uid;
	}

	public String getRole_id() {
		return role_id;
	}

	public String getRole_name() {
		return role_name;
	}

	public String getServer_id() {
		return server_id;
	}

	public String getServer_name() {
		return server_name;
	}
}

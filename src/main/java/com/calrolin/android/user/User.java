/*
 * An immutable pair of the uid and the login key that a sign-in gave; the game builds it and hands
 * it to UserCore.
 */
package com.calrolin.android.user;

/**
 * A signed-in user: the uid and the key that its sign-in gave.
 */
public class User {
	private final String uid;
	private final String loginkey;

	public User(String uid, String loginkey) {
		this.uid = uid;
		this.loginkey = loginkey;
	}

	public String getUid() {
		return uid;
	}

	public String getLoginkey() {
		return loginkey;
	}
}

/*
 * Builds the Msg results the SDK reports: code 0 means success, and an error's text is the step
 * name, joined to a reason by a colon, e.g. error(5, "login", "x") gives "login: x".
 */
package com.calrolin.android;

import com.calrolin.android.model.Msg;

public class MsgFactory {

	public static Msg success() {
		return new Msg(0, "success");
	}

	/**
	 * An error of the step named by where.
	 */
	public static Msg error(int code, String where) {
		return new Msg(code, where);
	}

	public static Msg error(int code, String where, String msg) {
		return new Msg(code, where + ": " + msg);
	}

	public static Msg parseError(int code, String where) {
		return error(code, where, "unreadable answer");
	}

	public static Msg networkError(int code, String where) {
		return error(code, where, "network error");
	}
}

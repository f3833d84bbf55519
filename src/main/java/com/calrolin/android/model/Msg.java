/*
 * An immutable result of one step, pairing a code with its text; isSuccess only tests whether the
 * code is 0.
 */
package com.calrolin.android.model;

/**
 * A result told to the game or the user interface: code 0 is success, any other code an error.
 */
public class Msg {
	private final int code;
	private final String msg;

	public Msg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isSuccess() {
		return code == 0;
	}
}

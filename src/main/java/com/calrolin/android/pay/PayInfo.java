/*
 * A static holder for the game's payment details and its single listener; each setPayInfo replaces
 * all four values together.
 */
package com.calrolin.android.pay;

import com.calrolin.android.model.Msg;

/**
 * What the game tells the payment channels: its app key, the paying uid and role, and the
 * listener that hears how a payment went.
 */
public class PayInfo {
	public interface PayListener {
		void onMsg(Msg msg);
	}

	private static String appKey, uid, role;
	private static PayListener listener;

	public static void setPayInfo(String appKey, String uid, String role, PayListener listener) {
		PayInfo.appKey = appKey;
		PayInfo.uid = uid;
		PayInfo.role = role;
		PayInfo.listener = listener;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getUid() {
		return uid;
	}

	public static String getRole() {
		return role;
	}

	public static void notifyMsg(Msg msg) {
		// With no listener set, a message is dropped without a trace, so setPayInfo must come
		// before any payment whose outcome matters.
		if (listener != null) {
			listener.onMsg(msg);
		}
	}
}

/*
 * Shared payment constants, plus check, which schedules a CHECK_PAYMENT message to the game's
 * PayInfo listener.
 */
package com.calrolin.android.pay;

import android.os.Handler;
import android.os.Looper;

import com.calrolin.android.model.Msg;

import java.util.Locale;

public class PayCore {
	/** Name of the T store receipt cache. */
	public static final String TSTORE = "com.calrolin.android.pay.tstore.receipts";
	/** Code of the message that asks the game to check its payments. */
	public static final int CHECK_PAYMENT = 100000;
	/** The phone number sent with an order, when the game knows it. */
	public static String phone = "";

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * After the delay, tells the game through PayInfo that a payment is to be checked.
	 */
	public static void check(long delayMillis) {
		// The handler is bound to the main looper, so the listener runs on the main thread
		// whichever thread calls check; even with a delay of 0 it runs on a later pass, not inside
		// check.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// If no listener is set when the delay ends, notifyMsg drops the message.
				PayInfo.notifyMsg(new Msg(CHECK_PAYMENT, "check payment"));
			}
		}, delayMillis);
	}
}

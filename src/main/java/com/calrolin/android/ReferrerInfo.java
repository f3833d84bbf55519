/*
 * Stores the referrer from the broadcast in a private preferences file, and getReferrer reads it
 * back later. A broadcast with no referrer extra leaves the earlier value in place.
 */
package com.calrolin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrolin.android.utils.KeyValueStore;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps its referrer.
 */
public class ReferrerInfo extends BroadcastReceiver {
	private static final String STORE = "com.calrolin.android.referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			KeyValueStore.putString(STORE, context, "referrer", referrer);
		}
	}

	/**
	 * Null until a referrer has been received.
	 */
	public static String getReferrer(Context context) {
		return KeyValueStore.getString(STORE, context, "referrer");
	}
}

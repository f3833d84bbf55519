/*
 * Records only; nothing reaches Facebook.
 */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook app events SDK (not served here): records each activation.
 */
public class AppEventsLogger {
	public static final List<String> calls = new ArrayList<String>();

	public static void activateApp(Context context, String appId) {
		calls.add("activateApp " + appId);
	}
}

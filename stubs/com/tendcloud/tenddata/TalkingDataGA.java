/*
 * init starts no session; every call is only appended to calls.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TalkingData game analytics SDK (not served here). Every class of this package
 * records its calls in TalkingDataGA.calls.
 */
public class TalkingDataGA {
	public static final List<String> calls = new ArrayList<String>();

	public static void init(Context context, String appId, String channel) {
		calls.add("init " + appId + " " + channel);
	}

	public static void onResume(Activity activity) {
		calls.add("onResume");
	}

	public static void onPause(Activity activity) {
		calls.add("onPause");
	}

	public static void onEvent(String eventId, Map<String, Object> data) {
		calls.add("onEvent " + eventId + " " + data);
	}
}

/*
 * Records calls only; unlike EasyTracker, it sends no hits to Google Analytics.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics EasyTracker (not served here): records each call in calls.
 */
public class EasyTracker {
	public static final List<String> calls = new ArrayList<String>();
	private static EasyTracker instance;

	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		calls.add("getInstance");
		return instance;
	}

	public void activityStart(Activity activity) {
		calls.add("activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		calls.add("activityStop " + activity.getClass().getSimpleName());
	}
}

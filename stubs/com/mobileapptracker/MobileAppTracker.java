/*
 * Methods only record their arguments; no install, update or action is sent to a tracking server.
 */
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HasOffers MobileAppTracker SDK (not served here): records each call in calls.
 */
public class MobileAppTracker {
	public static final List<String> calls = new ArrayList<String>();

	public MobileAppTracker(Context context, String advertiserId, String key) {
		calls.add("new " + advertiserId + " " + key);
	}

	public void setAllowDuplicates(boolean allow) {
		calls.add("setAllowDuplicates " + allow);
	}

	public void setDebugMode(boolean debug) {
		calls.add("setDebugMode " + debug);
	}

	public void setEventReferrer(String referrer) {
		calls.add("setEventReferrer " + referrer);
	}

	public void trackInstall() {
		calls.add("trackInstall");
	}

	public void trackUpdate() {
		calls.add("trackUpdate");
	}

	public void trackAction(String event) {
		calls.add("trackAction " + event);
	}

	public void trackAction(String event, double revenue, String currency) {
		calls.add("trackAction " + event + " " + revenue + " " + currency);
	}
}

/*
 * Records calls only; unlike the Fiksu SDK, it uploads no events.
 */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Fiksu tracking SDK (not served here): records each call in calls.
 */
public class FiksuTrackingManager {
	public static final List<String> calls = new ArrayList<String>();

	public static void initialize(Application application) {
		calls.add("initialize");
	}

	public static void uploadRegistrationEvent(Context context, String uid) {
		calls.add("registration " + uid);
	}

	public static void uploadPurchaseEvent(Context context, String uid, double gross, String currency) {
		calls.add("purchase " + uid + " " + gross + " " + currency);
	}
}

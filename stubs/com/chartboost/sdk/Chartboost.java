/*
 * Only appends call names to calls; unlike the Chartboost SDK, it neither contacts ad servers nor
 * shows an interstitial.
 */
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chartboost ad SDK (not served here): records each call in calls.
 */
public class Chartboost {
	public static final List<String> calls = new ArrayList<String>();
	private static Chartboost shared;
	private boolean interstitialShown;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	public void onCreate(Activity activity, String appId, String signature, Object delegate) {
		calls.add("onCreate " + appId + " " + signature);
	}

	public void onStart(Activity activity) {
		calls.add("onStart");
	}

	public void startSession() {
		calls.add("startSession");
	}

	public void showInterstitial() {
		interstitialShown = true;
		calls.add("showInterstitial");
	}

	public void onStop(Activity activity) {
		calls.add("onStop");
	}

	public void onDestroy(Activity activity) {
		calls.add("onDestroy");
	}

	/**
	 * True when back closed a shown interstitial.
	 */
	public boolean onBackPressed() {
		calls.add("onBackPressed");
		boolean closed = interstitialShown;
		interstitialShown = false;
		return closed;
	}
}

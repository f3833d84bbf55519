/*
 * Static settings for the whole SDK: the application context, the uid shared across parts, and the
 * device language. isDebug can answer true only after initContext has been given a context.
 */
package com.calrolin.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Locale;

/**
 * Settings shared by the SDK's parts.
 */
public class Settings {
	private static Context context;
	private static String commonUid;

	public static void initContext(Context ctx) {
		// The application context is kept, not the caller's, so the static field lives as long as
		// the app and holds no activity.
		context = ctx.getApplicationContext();
	}

	/**
	 * True for a debuggable build of the app whose context was given.
	 */
	public static boolean isDebug() {
		// Before initContext has run, this returns false instead of failing.
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The uid that the game shares with all of the SDK's parts, or null.
	 */
	public static String getCommonUid() {
		return commonUid;
	}

	public static void setCommonUid(String uid) {
		commonUid = uid;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}

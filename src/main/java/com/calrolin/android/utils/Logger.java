/*
 * Thin static wrappers over android.util.Log. Each method writes its message at one level
 * (verbose, debug, info, warn or error) under the shared tag, so one filter on that tag shows
 * every line.
 */
package com.calrolin.android.utils;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log under one tag.
 */
public class Logger {
	private static final String TAG = "calrolin";

	public static void trace(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Logs a message that the user interface reported but did not show.
	 */
	public static void warn(String msg) {
		Log.w(TAG, msg);
	}
}

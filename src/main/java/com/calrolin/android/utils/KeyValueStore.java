/*
 * Static access to named private SharedPreferences files. Each call opens the file by name from
 * the given context, and a missing string reads as null.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the SharedPreferences file that the first argument names.
 */
public class KeyValueStore {

	private static SharedPreferences prefs(String name, Context context) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getString(String name, Context context, String key) {
		return prefs(name, context).getString(key, null);
	}

	public static void putString(String name, Context context, String key, String value) {
		// commit() writes to disk before returning, unlike apply(), so the value is stored once
		// the call ends.
		prefs(name, context).edit().putString(key, value).commit();
	}

	public static long getLong(String name, Context context, String key, long defaultValue) {
		return prefs(name, context).getLong(key, defaultValue);
	}

	public static void putLong(String name, Context context, String key, long value) {
		prefs(name, context).edit().putLong(key, value).commit();
	}
}

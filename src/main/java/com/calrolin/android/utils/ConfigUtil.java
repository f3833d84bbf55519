/*
 * Resolves names to resource ids in the context's own package through getIdentifier, and reads
 * strings, text and colours by name. Every getter goes through getId, so all of them look in the
 * same package.
 */
package com.calrolin.android.utils;

import android.content.Context;

/**
 * Looks resources up by name in the context's package. A name with no resource gives 0 or null.
 */
public class ConfigUtil {

	private static int getId(Context context, String name, String type) {
		// getIdentifier gives 0 for an unknown name; the readers below turn that 0 into null or 0
		// instead of asking the resources for id 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getId(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public static String getString(Context context, String name) {
		int id = getStringId(context, name);
		return id == 0 ? null : context.getString(id);
	}

	public static CharSequence getText(Context context, String name) {
		int id = getStringId(context, name);
		return id == 0 ? null : context.getText(id);
	}

	public static int getColor(Context context, String name) {
		int id = getId(context, name, "color");
		// The 0 returned for an unknown name is the same int as transparent black, so the two
		// can't be told apart.
		return id == 0 ? 0 : context.getResources().getColor(id);
	}

	/**
	 * The configured value of a key: the string resource of that name.
	 */
	public static String getConfig(Context context, String key) {
		// Configuration lives only in string resources, so a key with no such resource gives null.
		return getString(context, key);
	}
}

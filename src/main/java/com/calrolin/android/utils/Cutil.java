/*
 * Static helpers with no shared state: checks and encodings for strings, small values derived from
 * a context, and a one-button alert.
 */
package com.calrolin.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Cutil {

	/**
	 * True when any argument is null or an empty string.
	 */
	public static boolean checkNull(Object... values) {
		for (Object value : values) {
			// Only an empty String matches; any other object is tested just for null, and a call
			// with no arguments returns false.
			if (value == null || "".equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static String urlEncode(String value) {
		try {
			// Uses form encoding, so a space becomes + and letters, digits and .-*_ stay as they
			// are.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The game key of one server: the configured key followed by the server id.
	 */
	public static String getGkey(String gkey, String serverId) {
		// e.g. gkey "g" with server "s1" gives "g_s1"; a null or empty server id leaves the key
		// unchanged.
		return checkNull(serverId) ? gkey : gkey + "_" + serverId;
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static AlertDialog alert(Context context, String message, DialogInterface.OnClickListener listener) {
		// The button label comes from the user_ok string resource, and show() both builds and
		// displays the dialog it returns.
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(ConfigUtil.getString(context, "user_ok"), listener).show();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which
		// becomes 5 instead of the truncated 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getDateNowStr() {
		// Formats in the device's default time zone, with a new formatter on each call, so no
		// SimpleDateFormat is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

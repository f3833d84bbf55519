/*
 * Records only; no connection to Tapjoy.
 */
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tapjoy SDK (not served here): records each connect request.
 */
public class TapjoyConnect {
	public static final List<String> calls = new ArrayList<String>();

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		calls.add("connect " + appId + " " + secretKey);
	}
}

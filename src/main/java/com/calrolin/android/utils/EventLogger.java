/*
 * Records an event only as an info line through Logger, with "event" in front of it.
 */
package com.calrolin.android.utils;

public class EventLogger {

	public static void logEvent(String event) {
		Logger.info("event " + event);
	}
}

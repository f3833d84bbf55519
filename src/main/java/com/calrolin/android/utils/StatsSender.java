/*
 * Fires one asynchronous submit of the given params to the fixed stats URL through HttpClient. The
 * outcome only reaches the log, so callers learn nothing of success or failure.
 */
package com.calrolin.android.utils;

import com.calrolin.android.model.Params;

/**
 * Posts install stats to the stats address of the web host.
 */
public class StatsSender {
	private static final String STATS_URL = "http://web.337.com/mobile/stats";

	public static void send(Params params) {
		HttpClient.submit(STATS_URL, params, new HttpClient.ResponseCallback() {
			@Override
			public void onSuccess(String content) {
				Logger.info("stats sent " + content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Logger.error("stats not sent: " + error.getMessage());
			}
		});
	}
}

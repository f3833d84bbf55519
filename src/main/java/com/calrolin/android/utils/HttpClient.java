/*
 * request puts the parameters in the query string and submit sends them as a form body; both go
 * through call. call opens the connection on a new thread, reads the whole body and decides
 * success from the status code. The callback always runs on the main looper, never on the worker
 * thread. Each call starts its own thread, with no pool and no limit on how many run at once.
 */
package com.calrolin.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.calrolin.android.model.Params;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls on a background thread; the callback runs on the main looper.
 */
public class HttpClient {
	/**
	 * Applies separately to connecting and to each read, so one call can wait longer than this in
	 * total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public interface ResponseCallback {
		void onSuccess(String content);

		void onFailure(Throwable error, String content);
	}

	/** GET with the parameters in the query. */
	public static void request(String url, Params params, ResponseCallback callback) {
		String query = params.toUrl();
		if (!query.isEmpty()) {
			// Appends with & when the URL already has a query, e.g. x?a=1 plus b=2 gives
			// x?a=1&b=2; with no parameters the URL stays as given.
			url += (url.contains("?") ? "&" : "?") + query;
		}
		call("GET", url, null, callback);
	}

	/** POST of a form. */
	public static void submit(String url, Params params, ResponseCallback callback) {
		// Empty parameters still give a body, an empty string and not null, so submit always
		// writes a POST body.
		call("POST", url, params.toUrl(), callback);
	}

	private static void call(final String method, final String url, final String form,
			final ResponseCallback callback) {
		// The handler is made on the calling thread but bound to the main looper, so the result is
		// posted there whichever thread called.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				Throwable error = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					connection.setRequestMethod(method);
					if (form != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					int status = connection.getResponseCode();
					// Below 400 the body comes from the input stream; from 400 on it comes from
					// the error stream.
					body = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
					// Any status from 300 up is a failure, but its body is still handed on, e.g. a
					// 404 reaches onFailure with the error page's text.
					if (status >= 300) {
						error = new IOException("HTTP " + status + " from " + url);
					}
				} catch (IOException e) {
					// An exception before or during the read leaves body null, so onFailure gets
					// null content.
					error = e;
				}
				// Copied into final locals because the posted Runnable can capture only final
				// variables.
				final String content = body;
				final Throwable failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							callback.onSuccess(content);
						} else {
							callback.onFailure(failure, content);
						}
					}
				});
			}
		}).start();
	}

	private static String readAll(InputStream in) throws IOException {
		// The error stream can be null when the response has no error body, and that becomes null
		// content.
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		// Decodes as UTF-8 whatever charset the response declares.
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}

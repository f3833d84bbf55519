/*
 * Builds a title-less Dialog and keeps the newest one in a static field, so dismiss() can close it
 * from anywhere. create() must run before show(), because show() uses the dialog that create()
 * made.
 */
package com.calrolin.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

/**
 * A popup over the current screen. create() opens it and, once it is ready, hands its context to
 * the listener, which builds the content and shows it with show().
 */
public class PopuView {
	private static Dialog current;

	public interface OnInitFinishiListener {
		void finish(Context context);
	}

	public static class Builder {
		private final Context context;
		private Dialog dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder create(final OnInitFinishiListener listener) {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			current = dialog;
			// Posting to the main looper runs the listener only after create() has returned, so
			// the caller already holds the Builder when finish() arrives and can call show() from
			// there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.finish(dialog.getContext());
				}
			});
			return this;
		}

		public void show(View view) {
			dialog.setContentView(view);
			dialog.show();
		}
	}

	/**
	 * Closes the popup opened last.
	 */
	public static void dismiss() {
		if (current != null) {
			current.dismiss();
			current = null;
		}
	}
}

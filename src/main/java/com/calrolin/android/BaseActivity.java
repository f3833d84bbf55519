/*
 * Gives the SDK's screens one lifecycle: init runs right after the platform's onCreate, and
 * destory runs before the platform's onDestroy. Views, layouts and ids are looked up by resource
 * name through ConfigUtil, and at most one progress dialog is tracked at a time.
 */
package com.calrolin.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrolin.android.utils.ConfigUtil;

/**
 * Base of the SDK's screens: init() runs in onCreate before the subclass goes on, destory() in
 * onDestroy. Views are found by their id names.
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Holds this activity, so inner classes in subclasses can reach it without a qualified this.
	 */
	protected BaseActivity me;
	private ProgressDialog progress;

	protected abstract void init();

	protected abstract void destory();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// me is set before init, so code in init can already use it.
		me = this;
		init();
	}

	@Override
	protected void onDestroy() {
		destory();
		super.onDestroy();
	}

	/**
	 * The name is resolved to an id through ConfigUtil on every call, with no caching.
	 */
	public View findViewById(String name) {
		return findViewById(ConfigUtil.getViewId(this, name));
	}

	public View findViewById(View parent, String name) {
		return parent.findViewById(ConfigUtil.getViewId(this, name));
	}

	protected void showProgress() {
		// Any dialog still showing is dismissed first, so a second call doesn't leave the first on
		// screen with no reference left to it.
		hideProgress();
		progress = ProgressDialog.show(this, null, "Loading...");
	}

	protected void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * The view inside the mobilev2_337_container layout.
	 */
	protected View getViewInContainer(View view) {
		// Inflating with no parent drops the container's own layout parameters; the caller
		// attaches the returned view itself.
		ViewGroup container = (ViewGroup) LayoutInflater.from(this)
				.inflate(ConfigUtil.getLayoutId(this, "mobilev2_337_container"), null);
		container.addView(view);
		return container;
	}
}

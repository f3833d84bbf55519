/*
 * Base of each payment channel: the game sets a purchase's attributes by name, and subclasses can
 * read them through getAttribute when order runs the channel's own purchase.
 */
package com.calrolin.android.pay.sub;

import android.app.Activity;

import com.calrolin.android.model.Channels;

import java.util.HashMap;

/**
 * A payment channel: the attributes of the purchase under way, and the channel's own order step.
 */
public abstract class PaymentChannel {
	/**
	 * Per instance: the attributes last until clearCache, so a channel reused for a second
	 * purchase still holds any value not set again.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * Drops the attributes of the finished purchase.
	 */
	public void clearCache() {
		attributes.clear();
	}

	public abstract void order(Activity activity);

	public abstract boolean isInit();

	public abstract boolean needShow();

	public abstract Channels getChannels();
}

/*
 * Describes one payment channel for the pay screen. Its five names are fixed when it is built,
 * while selfPay and currency can be set afterwards.
 */
package com.calrolin.android.model;

/**
 * A payment channel as the pay screen lists it.
 */
public class Channels {
	private final String name;
	private final String icon;
	private final String title;
	private final String type;
	private final String channel;
	private boolean selfPay;
	private String currency;

	public Channels(String name, String icon, String title, String type, String channel) {
		this.name = name;
		this.icon = icon;
		this.title = title;
		this.type = type;
		this.channel = channel;
	}

	public void setSelfPay(boolean selfPay) {
		this.selfPay = selfPay;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getChannel() {
		return channel;
	}
}

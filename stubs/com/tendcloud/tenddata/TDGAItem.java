/*
 * Records only; reports nothing to TalkingData.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's item events (not served here): records them in TalkingDataGA.calls.
 */
public class TDGAItem {

	public static void onPurchase(String item, int number, double price) {
		TalkingDataGA.calls.add("itemPurchase " + item + " " + number + " " + price);
	}

	public static void onUse(String item, int number) {
		TalkingDataGA.calls.add("itemUse " + item + " " + number);
	}
}

/*
 * Records only; no charge or reward event reaches TalkingData's servers.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's payment events (not served here): records them in
 * TalkingDataGA.calls.
 */
public class TDGAVirtualCurrency {

	public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.calls.add("chargeRequest " + orderId + " " + iapId + " " + currencyAmount + " "
				+ currencyType + " " + virtualCurrencyAmount + " " + paymentType);
	}

	public static void onChargeSuccess(String orderId) {
		TalkingDataGA.calls.add("chargeSuccess " + orderId);
	}

	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.calls.add("reward " + virtualCurrencyAmount + " " + reason);
	}
}

/*
 * Records only; no mission event reaches TalkingData.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's mission events (not served here): records them in TalkingDataGA.calls.
 */
public class TDGAMission {

	public static void onBegin(String missionId) {
		TalkingDataGA.calls.add("missionBegin " + missionId);
	}

	public static void onCompleted(String missionId) {
		TalkingDataGA.calls.add("missionCompleted " + missionId);
	}

	public static void onFailed(String missionId, String cause) {
		TalkingDataGA.calls.add("missionFailed " + missionId + " " + cause);
	}
}

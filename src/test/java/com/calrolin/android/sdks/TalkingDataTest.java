/*
 * Checks that TalkingData passes the game's calls on to TalkingDataGA in order, where each call is
 * recorded as a string. Before each test, the account and current uid kept in statics are cleared
 * and accountType is set to 0.
 */
package com.calrolin.android.sdks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.calrolin.android.user.UserCore;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataTest {
	private Activity game;

	@Before
	public void start() throws Exception {
		// the wrapper's account lives in statics, which outlive one test here
		for (String field : new String[] { "account", "currentUid" }) {
			java.lang.reflect.Field f = TalkingData.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		TalkingDataGA.calls.clear();
		UserCore.accountType = 0;
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void forwardsTheGamesCallsToTalkingData() {
		TalkingData.init(game, "TD-APP-1", "googleplay");
		TalkingData.onResume(game);
		// accountType 2 appears as TYPE2 on the account that the following setUid creates. Every
		// account setter after that is recorded under that uid.
		UserCore.accountType = 2;
		TalkingData.setUid("700123");
		TalkingData.setAccountName("Knight");
		TalkingData.setLevel(12);
		TalkingData.setGameServer("s1");
		TalkingData.setAge(30);
		TalkingData.setGender(TDGAAccount.Gender.FEMALE);
		TalkingData.onEvent("boss", Collections.<String, Object>singletonMap("id", 7));
		TalkingData.Payment.onChargeRequest("O1", "gems100", 0.99, "USD", 100, "tstore");
		TalkingData.Payment.onChargeSuccess("O1");
		TalkingData.Payment.onReward(5, "daily");
		TalkingData.Items.onPurchase("sword", 1, 50);
		TalkingData.Items.onUse("potion", 2);
		TalkingData.Mission.onBegin("m1");
		TalkingData.Mission.onCompleted("m1");
		TalkingData.Mission.onFailed("m2", "timeout");
		TalkingData.onPause(game);
		// Amounts passed as floating numbers come out with a decimal point: the virtual amount 100
		// shows as 100.0 and the reward 5 as 5.0.
		assertEquals(Arrays.asList("init TD-APP-1 googleplay", "onResume", "setAccount 700123", "700123 accountType TYPE2",
				"700123 accountName Knight", "700123 level 12", "700123 gameServer s1", "700123 age 30",
				"700123 gender FEMALE", "onEvent boss {id=7}", "chargeRequest O1 gems100 0.99 USD 100.0 tstore",
				"chargeSuccess O1", "reward 5.0 daily", "itemPurchase sword 1 50.0", "itemUse potion 2",
				"missionBegin m1", "missionCompleted m1", "missionFailed m2 timeout", "onPause"), TalkingDataGA.calls);
	}

	@Test
	public void anEmptyChannelFallsBackTo337() {
		// An empty channel and the call with no channel both start TalkingData with channel 337.
		TalkingData.init(game, "TD-APP-1", "");
		TalkingData.init(game, "TD-APP-1");
		assertEquals(Arrays.asList("init TD-APP-1 337", "init TD-APP-1 337"), TalkingDataGA.calls);
	}

	@Test
	public void anAccountIsMadeOnlyForANewUidAndSettersWaitForIt() {
		// Setters called before any uid record nothing. A repeated uid makes no second account,
		// and accountType 0 is reported as REGISTERED for each new account.
		TalkingData.setAccountName("Knight");
		TalkingData.setLevel(3);
		TalkingData.setUid("700123");
		TalkingData.setUid("700123");
		TalkingData.setUid("700124");
		assertEquals(Arrays.asList("setAccount 700123", "700123 accountType REGISTERED", "setAccount 700124",
				"700124 accountType REGISTERED"), TalkingDataGA.calls);
	}
}

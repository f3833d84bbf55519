/*
 * Tests how SdkCore starts third-party SDKs from the manifest meta-data and forwards lifecycle and
 * tracking calls to them. Each SDK class here records every call as a string in a static calls
 * list, and the tests compare those lists. SdkCore's statics and the lists are reset before each
 * test, and a new activity supplies the context.
 */
package com.calrolin.android.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.calrolin.android.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
	private Activity game;

	@Before
	public void start() throws Exception {
		// SdkCore keeps its state in statics, which outlive one test here as they do one app run
		for (String field : new String[] { "info", "chartboost", "mobileAppTracker" }) {
			set(field, null);
		}
		set("update", false);
		set("initFinish", false);
		// Each SDK's call log is static too, so it is cleared to make a test see only its own
		// calls.
		for (List<String> calls : Arrays.asList(Chartboost.calls, AppEventsLogger.calls, FiksuTrackingManager.calls,
				EasyTracker.calls, MobileAppTracker.calls, TapjoyConnect.calls)) {
			calls.clear();
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void set(String field, Object value) throws Exception {
		java.lang.reflect.Field f = SdkCore.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Returns the live meta-data bundle of the package, so removing or adding a key here changes
	 * what SdkCore reads next.
	 */
	private Bundle manifestMetaData() throws Exception {
		return shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
				.applicationInfo.metaData;
	}

	@Test
	public void startsEverySdkWhoseKeysAreThere() {
		// With every key in the manifest, each SDK is started exactly once with its keys.
		// MobileAppTracker records trackInstall because no earlier install is known.
		SdkCore.initAll(game);
		assertTrue(SdkCore.isInitFinish());
		assertEquals(Arrays.asList("connect 8b2c6e1f-3a4d-4b7e-9c10-5d2e7f8a9b01 Qm4tRv8WxZ2pL6yN0sKd"), TapjoyConnect.calls);
		assertEquals(Arrays.asList("onCreate 52f0c8a1e4b07d3c9a1b2c3d a9c1e7b3d5f20468ace13579bdf02468ace13579"), Chartboost.calls);
		assertEquals(Arrays.asList("activateApp 418562039174625"), AppEventsLogger.calls);
		assertEquals(Arrays.asList("new 18342 3f5a7c9e1b2d4f6a8c0e2b4d6f8a0c2e", "setEventReferrer null", "trackInstall"),
				MobileAppTracker.calls);
		assertEquals(Arrays.asList("initialize"), FiksuTrackingManager.calls);
		assertEquals(Arrays.asList("getInstance"), EasyTracker.calls);
	}

	@Test
	public void hasOffersTracksAnUpdateOnceAnInstallIsKnown() {
		SdkCore.initAll(game);
		// The second call, with the update flag, builds a new tracker with duplicates and debug
		// mode on, and it tracks an update instead of an install.
		SdkCore.initAll(game, true);
		assertEquals(Arrays.asList("new 18342 3f5a7c9e1b2d4f6a8c0e2b4d6f8a0c2e", "setEventReferrer null", "trackInstall",
				"new 18342 3f5a7c9e1b2d4f6a8c0e2b4d6f8a0c2e", "setAllowDuplicates true", "setDebugMode true",
				"setEventReferrer null", "trackUpdate"), MobileAppTracker.calls);
	}

	@Test
	public void theMarkerFileInSharedStorageAlsoMeansAnEarlierInstall() {
		// A firstdata file at this path under the shared storage root counts as an earlier install
		// even without the update flag, so the last tracker call is trackUpdate.
		FileUtil.write(new File(FileUtil.getRootPath(game) + "/mobile337/com.calrolin.android.sdks/"
				+ game.getPackageName() + "/firstdata"), "first");
		SdkCore.initAll(game);
		assertEquals("trackUpdate", MobileAppTracker.calls.get(MobileAppTracker.calls.size() - 1));
	}

	@Test
	public void anSdkWithAMissingKeyOrFiksuNotOnIsNotStarted() throws Exception {
		// Without the Tapjoy key, Tapjoy is not connected. With the Fiksu switch set to On, Fiksu
		// neither initializes nor records the registration. Chartboost, whose keys remain, still
		// starts once.
		manifestMetaData().remove("337_TAPJOY_APPKEY");
		manifestMetaData().putString("337_FIKSU_ON", "On");
		SdkCore.initAll(game);
		SdkCore.registerAction(game, "700123");
		assertTrue(TapjoyConnect.calls.isEmpty());
		assertTrue(FiksuTrackingManager.calls.isEmpty());
		assertEquals(1, Chartboost.calls.size());
	}

	@Test
	public void forwardsTheLifecycleToChartboostAndGa() {
		SdkCore.initAll(game);
		SdkCore.onStart(game);
		SdkCore.onStop(game);
		assertTrue(SdkCore.onBackPressed());
		SdkCore.onDestroy(game);
		// subList(1) skips the onCreate made by initAll. onBackPressed returns true once
		// Chartboost has been created, and EasyTracker's instance is fetched again on each
		// lifecycle step.
		assertEquals(Arrays.asList("onStart", "startSession", "showInterstitial", "onStop", "onBackPressed", "onDestroy"),
				Chartboost.calls.subList(1, Chartboost.calls.size()));
		assertEquals(Arrays.asList("getInstance", "getInstance", "activityStart Activity", "getInstance",
				"activityStop Activity"), EasyTracker.calls);
	}

	@Test
	public void backIsNotTakenWhenChartboostNeverStarted() {
		// initAll is never called, so Chartboost was never created: back is left to the caller and
		// nothing is called on it.
		assertFalse(SdkCore.onBackPressed());
		assertTrue(Chartboost.calls.isEmpty());
	}

	@Test
	public void tracksRegistrationAndPurchases() {
		SdkCore.initAll(game);
		SdkCore.registerAction(game, "700123");
		SdkCore.Purchases(game, "700123", 4.99, "USD");
		// subList(3) skips the three calls that initAll made on the tracker.
		assertEquals(Arrays.asList("trackAction registration", "trackAction purchase 4.99 USD"),
				MobileAppTracker.calls.subList(3, MobileAppTracker.calls.size()));
		assertEquals(Arrays.asList("initialize", "registration 700123", "purchase 700123 4.99 USD"),
				FiksuTrackingManager.calls);
	}
}

/*
 * Checks the stats that XA sends to StandInServer: which uid goes out, and the install referrer.
 * Zone, common uid and login user are cleared before each test. send() waits until the server has
 * received exactly one stats request and returns its fields.
 */
package com.calrolin.android.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calrolin.android.Settings;
import com.calrolin.android.TestHost;
import com.calrolin.android.id.Zone;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class XATest extends TestHost {

	@Before
	public void start() {
		Zone.getInstance().setZone(null, null, null, null, null);
		Settings.setCommonUid(null);
		UserCore.setLoginUser(null);
	}

	private Map<String, String> send() {
		XA.send(app);
		await("stats", () -> server.stats.size() == 1);
		return server.stats.get(0);
	}

	@Test
	public void sendsSourceZoneUidAndTheReferrerOfTheInstallBroadcast() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source=ads&utm_campaign=spring sale");
		// The install referrer broadcast must be handled before send; idling the main looper runs
		// the receiver.
		app.sendBroadcast(referrer);
		shadowOf(Looper.getMainLooper()).idle();
		Zone.getInstance().setZone("zone-42", "r1", "Knight", "s1", "Server One");
		Settings.setCommonUid("common-7");
		UserCore.setLoginUser(new User("700123", "k"));
		Map<String, String> stats = send();
		assertEquals("web.337.com", stats.get("host"));
		assertEquals("com.calrolin.android", stats.get("source"));
		// The zone uid wins over both the common uid and the signed-in user's uid.
		assertEquals("zone-42", stats.get("uid"));
		// The referrer arrives form-encoded: = becomes %3D, & becomes %26 and the space becomes +.
		assertEquals("utm_source%3Dads%26utm_campaign%3Dspring+sale", stats.get("ref"));
	}

	@Test
	public void theCommonUidComesBeforeTheSignedInUser() {
		Settings.setCommonUid("common-7");
		UserCore.setLoginUser(new User("700123", "k"));
		assertEquals("common-7", send().get("uid"));
	}

	@Test
	public void withOnlyASignedInUserItsUidIsSent() {
		UserCore.setLoginUser(new User("700123", "k"));
		Map<String, String> stats = send();
		assertEquals("700123", stats.get("uid"));
		// Without a referrer broadcast, no ref field is sent at all.
		assertFalse(stats.containsKey("ref"));
	}

	@Test
	public void withNoUidAtAllNoneIsSent() {
		// With no zone, common or user uid, the uid field is left out rather than sent empty.
		assertFalse(send().containsKey("uid"));
	}
}

/*
 * Checks what TicketCenter reports to a listener while it loads config, email and tickets. The
 * listener turns each report into one string, a message as its text and completion as complete.
 * Each test expects exactly one string, so a second report arriving during the wait makes it fail.
 */
package com.calrolin.android.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrolin.android.TestHost;
import com.calrolin.android.id.Zone;
import com.calrolin.android.model.Msg;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SupportLoadTest extends TestHost {
	private final List<String> results = new ArrayList<String>();
	private final SupportCore.TicketMessageListener listener = new SupportCore.TicketMessageListener() {
		@Override
		public void onMessage(Msg msg) {
			results.add(msg.getMsg());
		}

		@Override
		public void onComplete() {
			results.add("complete");
		}
	};

	@Before
	public void start() {
		// Every test starts signed in as the seeded user, with TicketCenter's cache cleared.
		signIn(server);
		TicketCenter.clearCache();
	}

	/** What a load reported: "complete" or the message, then any result within a second after. */
	private List<String> results() throws InterruptedException {
		await("a result", () -> !results.isEmpty());
		// Fifty rounds of idle plus a 20 ms sleep add about one second, enough to catch a report
		// that arrives after the first.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return results;
	}

	@Test
	public void loadsConfigAndTheUsersEmail() throws Exception {
		// The email is blanked first to show that the load itself fetched it from the server.
		TicketCenter.email = "";
		TicketCenter.initWithCallback(app, listener);
		assertEquals(Arrays.asList("complete"), results());
		assertEquals(server.seed.getProperty("user.email"), TicketCenter.email);
	}

	@Test
	public void userWhoseKeyDoesNotMatchIsRefused() throws Exception {
		// The uid matches the seeded user but the key is not one the server accepts.
		UserCore.setLoginUser(new User(server.seed.getProperty("user.uid"), "stolen-key"));
		TicketCenter.initWithCallback(app, listener);
		assertEquals(Arrays.asList(" initEmail: TicketCenter initEmail() "), results());
	}

	@Test
	public void configWithoutRoleInfoIsReportedOnceAndNotFetched() throws Exception {
		// A zone holding only a uid, plus an empty server name, counts as missing role info.
		Zone.getInstance().setZone(server.seed.getProperty("user.uid"), null, null, null, null);
		SupportCore.setUserInfo("r1", "Knight", "s1", "");
		TicketCenter.supportKey = "";
		TicketCenter.initWithCallback(app, listener);
		assertEquals(Arrays.asList("initconfig"), results());
	}

	@Test
	public void ticketListWithoutTheZonesUidIsReportedOnceAndNotFetched() throws Exception {
		// Without a zone uid, the ticket list is not requested.
		Zone.getInstance().setZone(null, null, null, null, null);
		TicketCenter.init(app, listener);
		assertEquals(Arrays.asList("TicketCenter initTicketItems() uid"), results());
	}
}

package com.calrolin.android.ticket;

import static org.junit.Assert.assertEquals;

import com.calrolin.android.TestHost;
import com.calrolin.android.model.Msg;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SupportLoadTest extends TestHost {

	@Before
	public void start() {
		signIn(server);
		TicketCenter.clearCache();
	}

	/** Result of one load: "complete" or the message. */
	private String load() {
		final AtomicReference<String> result = new AtomicReference<String>();
		TicketCenter.initWithCallback(app, new SupportCore.TicketMessageListener() {
			@Override
			public void onMessage(Msg msg) {
				result.set(msg.getMsg());
			}

			@Override
			public void onComplete() {
				result.set("complete");
			}
		});
		await("support load", () -> result.get() != null);
		return result.get();
	}

	@Test
	public void loadsConfigAndTheUsersEmail() {
		TicketCenter.email = "";
		assertEquals("complete", load());
		assertEquals(server.seed.getProperty("user.email"), TicketCenter.email);
	}

	@Test
	public void userWhoseKeyDoesNotMatchIsRefused() {
		UserCore.setLoginUser(new User(server.seed.getProperty("user.uid"), "stolen-key"));
		assertEquals(" initEmail: TicketCenter initEmail() ", load());
	}
}

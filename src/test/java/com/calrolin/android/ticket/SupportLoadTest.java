package com.calrolin.android.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrolin.android.TestHost;
import com.calrolin.android.model.Msg;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SupportLoadTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		TestHost.signIn(server);
		TicketCenter.clearCache();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/** Result of one load: "complete" or the message. */
	private String load() {
		final AtomicReference<String> result = new AtomicReference<String>();
		TicketCenter.initWithCallback(RuntimeEnvironment.getApplication(), new SupportCore.TicketMessageListener() {
			@Override
			public void onMessage(Msg msg) {
				result.set(msg.getMsg());
			}

			@Override
			public void onComplete() {
				result.set("complete");
			}
		});
		TestHost.await("support load", () -> result.get() != null);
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

/*
 * Base for Robolectric tests that talk to StandInServer. A new server starts before each test and
 * closes after it, signIn() installs the server's seeded user and its zone, and await() lets
 * replies posted to the main thread arrive while a test waits.
 */
package com.calrolin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calrolin.android.id.Zone;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test helper: the stand-in server for each test, the seeded user signed in, and waiting for
 * answers on the main looper.
 */
public abstract class TestHost {
	protected StandInServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StandInServer.start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** The seeded user signed in, in zone s1 as the role Knight. */
	public static void signIn(StandInServer server) {
		String uid = server.seed.getProperty("user.uid");
		UserCore.setLoginUser(new User(uid, server.seed.getProperty("user.key")));
		Zone.getInstance().setZone(uid, "r1", "Knight", "s1", "Server One");
	}

	/** Runs the main looper until done holds, for at most about thirty seconds. */
	public static void await(String what, BooleanSupplier done) {
		// 1500 rounds of idle plus a 20 ms sleep come to about 30 s. Idling runs the tasks posted
		// to the main looper, so callbacks posted there can change the condition between checks.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}

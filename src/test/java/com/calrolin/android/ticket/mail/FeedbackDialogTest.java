package com.calrolin.android.ticket.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.calrolin.android.TestHost;
import com.calrolin.android.ticket.SupportCore;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest extends TestHost {

	@Before
	public void start() {
		signIn(server);
		// Both values outlive a test; without this reset, the URL kept by
		// aUrlGivenOnceStaysForLaterCalls would redirect the tests that run after it.
		FeedbackDialog.setUrl(null);
		FeedbackDialog.supportEmail = null;
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private EditText field(String name) {
		// Resolves the id by name and searches the latest dialog, so after a dismiss and reopen it
		// finds the new dialog's field.
		return (EditText) dialog().findViewById(ConfigUtil.getViewId(app, name));
	}

	private void send() {
		dialog().findViewById(ConfigUtil.getViewId(app, "mobilev2_337_ticket_commit")).performClick();
	}

	@Test
	public void sendsTheFeedbackWithTheRoleAndExtraData() {
		Map<String, String> extradata = new HashMap<String, String>();
		extradata.put("level", "12");
		extradata.put("vip", "3");
		assertTrue(SupportCore.openEmailTicket(app, extradata, "care@calrolin.example"));
		assertTrue(dialog().isShowing());
		((Spinner) dialog().findViewById(ConfigUtil.getViewId(app, "mobilev2_337_ticket_email_type_select"))).setSelection(2);
		field("mobilev2_337_ticket_email").setText("knight@mail.example.org");
		field("mobilev2_337_ticket_email_content").setText("The boss fight freezes");
		send();
		await("feedback", () -> !dialog().isShowing());
		assertEquals(1, server.feedback.size());
		Map<String, String> kept = server.feedback.get(0);
		assertEquals("web.337.com", kept.get("host"));
		assertEquals("gamebug", kept.get("type"));
		assertEquals("The boss fight freezes", kept.get("content"));
		assertEquals("knight@mail.example.org", kept.get("email"));
		assertEquals("care@calrolin.example", kept.get("support_email"));
		assertEquals(server.seed.getProperty("user.uid"), kept.get("uid"));
		assertEquals("Knight", kept.get("role_name"));
		assertEquals("s1", kept.get("server_id"));
		assertEquals("Server One", kept.get("server_name"));
		assertEquals("12", kept.get("level"));
		assertEquals("3", kept.get("vip"));
	}

	@Test
	public void emptyEmailOrTextIsRefusedAndAFailureKeepsTheDialog() throws Exception {
		assertTrue(SupportCore.openEmailTicket(app));
		field("mobilev2_337_ticket_email_content").setText("Hello");
		send();
		assertEquals("Please enter your email", field("mobilev2_337_ticket_email").getError().toString());
		field("mobilev2_337_ticket_email").setText("knight@mail.example.org");
		// A lone space is refused too, so the content is checked after trimming.
		field("mobilev2_337_ticket_email_content").setText(" ");
		send();
		assertEquals("Please describe your question", field("mobilev2_337_ticket_email_content").getError().toString());
		// Gives a request that slipped through time to arrive before feedback is checked empty.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.feedback.isEmpty());

		dialog().dismiss();
		assertTrue(SupportCore.openEmailTicket(app, null, null, "http://web.337.com/mobile/nowhere"));
		field("mobilev2_337_ticket_email").setText("knight@mail.example.org");
		field("mobilev2_337_ticket_email_content").setText("Hello");
		send();
		await("failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Could not send, please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void refusedWhenNoUserIsSignedIn() {
		UserCore.setLoginUser(null);
		assertFalse(SupportCore.openEmailTicket(app));
		// Robolectric resets its shadows for each test, so null means no dialog was built.
		assertNull(dialog());
	}

	@Test
	public void aUrlGivenOnceStaysForLaterCalls() {
		assertTrue(SupportCore.openEmailTicket(app, null, null, "http://help.calrolin.example/mobile/feedback"));
		dialog().dismiss();
		// No URL is passed, so the one kept from the previous call must be used.
		assertTrue(SupportCore.openEmailTicket(app));
		field("mobilev2_337_ticket_email").setText("knight@mail.example.org");
		field("mobilev2_337_ticket_email_content").setText("Hello");
		send();
		await("feedback", () -> server.feedback.size() == 1);
		assertEquals("help.calrolin.example", server.feedback.get(0).get("host"));
	}
}

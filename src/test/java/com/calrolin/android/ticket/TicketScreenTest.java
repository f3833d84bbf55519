/*
 * Drives the ticket screens end to end against StandInServer's ticket API. A test seeds tickets
 * for the signed-in user, opens TicketCoreActivity from the intent that SupportCore.openTicket
 * starts, waits for the list to load, and then clicks through rows, popups and dialogs. Views are
 * looked up by resource name, and the server's stored tickets show what the screens sent. The
 * tests cover listing and sorting, the empty notice, creating a ticket, comments, rating, which
 * controls show for each status, and the cases where openTicket refuses.
 */
package com.calrolin.android.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.TestHost;
import com.calrolin.android.id.Zone;
import com.calrolin.android.model.TicketItem;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TicketScreenTest extends TestHost {
	/**
	 * The roleInfo for the signed-in zone, server id s1 and role Knight. Tickets with any other
	 * roleInfo are not listed.
	 */
	private static final String ROLE_INFO = "calrolin_tw_s1--Knight";

	@Before
	public void start() {
		signIn(server);
		TicketCenter.clearCache();
	}

	/** A ticket of the signed-in user, kept by the stand-in ticket API. */
	private int ticket(String roleInfo, String subject, int status) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("sig_user", server.seed.getProperty("user.uid"));
		fields.put("gameId", server.seed.getProperty("game.gameid"));
		fields.put("roleInfo", roleInfo);
		fields.put("subject", subject);
		fields.put("description", "About " + subject);
		fields.put("type", "gamebug");
		// The status is set after creation, so a test can place a ticket in any state; for
		// example, 2 shows as Open and 5 as Closed.
		int id = server.addTicket(fields);
		server.setStatus(id, status);
		return id;
	}

	private TicketCoreActivity open(boolean addTicket, HashMap<String, String> extend) {
		assertTrue(SupportCore.openTicket(app, addTicket, extend));
		// openTicket only starts the activity. Building the activity from the started intent keeps
		// its extras, so addTicket and extend reach the screen.
		return Robolectric.buildActivity(TicketCoreActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
	}

	/** The ticket list once a load has completed. */
	private ListView awaitList(final TicketCoreActivity a) {
		// A finished load is marked by the loading view turning GONE. The null check keeps the
		// condition from failing before that view can be found.
		await("ticket list", () -> a.findViewById("mobilev2_337_ticket_core_loading") != null
				&& a.findViewById("mobilev2_337_ticket_core_loading").getVisibility() == View.GONE);
		return (ListView) a.findViewById("mobilev2_337_ticket_listview");
	}

	private View find(View root, String name) {
		// ConfigUtil.getViewId turns a resource name into the id to search for.
		return root.findViewById(ConfigUtil.getViewId(app, name));
	}

	private String text(View root, String name) {
		return ((TextView) find(root, name)).getText().toString();
	}

	/** Opens the ticket at a position of the list; returns the popup's content. */
	private View openTicketAt(ListView list, int position) {
		// Idling runs anything the click posted, so the latest dialog is read only after that work
		// is done.
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
	}

	@Test
	public void listsThisRolesTicketsAndRefreshes() {
		ticket(ROLE_INFO, "Lost gems", 2);
		ticket("calrolin_tw_s2--Mage", "Other role", 2);
		ticket(ROLE_INFO, "Crash on start", 3);
		TicketCoreActivity a = open(false, null);
		ListView list = awaitList(a);
		// The header joins the game name, server name and role with |.
		assertEquals("Calrolin Game|Server One|Knight", text(a.findViewById(android.R.id.content),
				"mobile_337_ticket_header_title"));
		// Three tickets exist but one belongs to another role, so two are listed, with status 2
		// before status 3.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lost gems", text(row, "mobilev2_337_ticket_item_subject"));
		assertEquals("About Lost gems", text(row, "mobilev2_337_ticket_item_description"));
		assertEquals("Open", text(row, "mobilev2_337_ticket_item_status"));
		assertEquals("Crash on start", ((TicketItem) list.getItemAtPosition(1)).getSubject());

		ticket(ROLE_INFO, "Refund", 2);
		a.findViewById("mobilev2_337_ticket_core_refresh").performClick();
		// Refresh reloads from the server, so the ticket added after opening shows up.
		assertEquals(3, awaitList(a).getCount());
	}

	@Test
	public void ticketsSortByStatusThenId() throws Exception {
		ArrayList<TicketItem> items = new ArrayList<TicketItem>();
		// Pairs of display_id and status. Both status 2 tickets come first in id order, then the
		// status 4 one.
		for (int[] t : new int[][] { { 1001, 4 }, { 1002, 2 }, { 1003, 2 } }) {
			items.add(TicketItem.getFromJsonObject(new JSONObject().put("display_id", t[0]).put("status", t[1])
					.put("subject", "s")));
		}
		TicketCenter.TicketItemComparator comparator = new TicketCenter.TicketItemComparator();
		assertEquals(0, comparator.compare(items.get(0), items.get(0)));
		Collections.sort(items, comparator);
		assertEquals(Arrays.asList(1002, 1003, 1001), Arrays.asList(items.get(0).getId(), items.get(1).getId(),
				items.get(2).getId()));
	}

	@Test
	public void withNoTicketsTheEmptyNoticeShows() {
		ListView list = awaitList(open(false, null));
		assertEquals(0, list.getCount());
		// An empty list shows the empty view, whose second child holds the notice text.
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals("You have no questions yet",
				((TextView) ((ViewGroup) list.getEmptyView()).getChildAt(1)).getText().toString());
	}

	@Test
	public void createsAPaymentTicketFromTheChooserThatAddTicketOpens() {
		HashMap<String, String> extend = new HashMap<String, String>();
		extend.put("level", "12");
		TicketCoreActivity a = open(true, extend);
		awaitList(a);
		// With addTicket true, the screen opens a chooser; item 0 picks the Payment type and opens
		// its form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		View form = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertEquals("Payment", text(form, "mobilev2_337_ticket_add_type_select_title"));
		ViewGroup options = (ViewGroup) find(form, "mobilev2_337_ticket_option_content");
		// The Payment form has three children in its option area; children 1 and 2 are the edit
		// fields for transaction and amount.
		assertEquals(3, options.getChildCount());
		((EditText) options.getChildAt(1)).setText("TX-4471");
		((EditText) options.getChildAt(2)).setText("9.99");
		EditText subject = (EditText) find(form, "mobilev2_337_ticket_subject");
		((EditText) find(form, "mobilev2_337_ticket_description")).setText("Paid but got no gems");

		// A commit with no subject only marks the field with an error and posts nothing.
		find(form, "mobilev2_337_ticket_commit").performClick();
		assertEquals("Please enter a subject", subject.getError().toString());
		assertTrue(server.tickets.isEmpty());

		subject.setText("Lost gems");
		find(form, "mobilev2_337_ticket_commit").performClick();
		assertEquals(1, awaitList(a).getCount());
		StandInServer.Ticket kept = server.tickets.values().iterator().next();
		// The stored fields show the type key payment rather than its label, the email loaded for
		// the signed-in user, and the extend map sent as key:value, which is form-encoded here as
		// level%3A12.
		assertEquals("payment", kept.fields.get("type"));
		assertEquals("TX-4471", kept.fields.get("transaction"));
		assertEquals("9.99", kept.fields.get("amount"));
		assertEquals("Lost gems", kept.fields.get("subject"));
		assertEquals("Paid but got no gems", kept.fields.get("description"));
		assertEquals(server.seed.getProperty("user.email"), kept.fields.get("email"));
		assertEquals("level%3A12", kept.fields.get("extend"));
		assertEquals(ROLE_INFO, kept.roleInfo);
	}

	@Test
	public void opensATicketAndPostsAComment() throws Exception {
		int id = ticket(ROLE_INFO, "Lost gems", 2);
		// The agent reply gives the ticket one note, shown with the agent's name, (support) and a
		// yyyy-MM-dd HH:mm:ss time.
		server.agentReply(id, "Mia", "Which server?");
		ListView list = awaitList(open(false, null));
		View info = openTicketAt(list, 0);
		assertEquals("Type: gamebug", text(info, "mobile_337_ticket_header_type"));
		assertEquals("Status: Open", text(info, "mobile_337_ticket_header_status"));
		TextView description = (TextView) find(info, "mobile_337_ticket_header_description");
		assertEquals("Description: About Lost gems", description.getText().toString());
		// Clicking the description expands it past one line.
		description.performClick();
		assertTrue(description.getMaxLines() > 1);
		ListView notes = (ListView) find(info, "mobilev2_337_ticket_info_listview");
		assertEquals(1, notes.getCount());
		View note = notes.getAdapter().getView(0, null, notes);
		assertTrue(text(note, "mobilev2_337_ticket_info_time").matches("Mia \\(support\\) \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Which server?", text(note, "mobilev2_337_ticket_info_content"));

		((EditText) find(info, "mobilev2_337_ticket_info_comment_input")).setText("Server One");
		// The posted comment is added as a second note labeled Me, and the server keeps both
		// notes.
		find(info, "mobilev2_337_ticket_info_comman_commit").performClick();
		await("comment", () -> notes.getAdapter().getCount() == 2);
		assertTrue(text(notes.getAdapter().getView(1, null, notes), "mobilev2_337_ticket_info_time").startsWith("Me "));
		assertEquals(2, server.tickets.get(id).notes.size());
		assertEquals("Server One", server.tickets.get(id).notes.get(1).getString("body"));
	}

	@Test
	public void ratesAndClosesATicketAfterConfirming() throws Exception {
		int id = ticket(ROLE_INFO, "Lost gems", 2);
		server.agentReply(id, "Mia", "Sent the gems again.");
		ListView list = awaitList(open(false, null));
		View info = openTicketAt(list, 0);
		// A status 2 ticket that has an agent reply offers rating.
		assertEquals(View.VISIBLE, find(info, "mobilev2_337_ticket_rate_buttons").getVisibility());
		find(info, "mobile_337_ticket_rate_justok").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate and close this question?", shadowOf(confirm).getMessage().toString());
		// Confirming sends rate 2 for the just-ok choice and closes the ticket as status 5. The
		// rating, notice and comment controls then hide, and the header reads Closed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("rating", () -> server.tickets.get(id).status == 5
				&& find(info, "mobilev2_337_ticket_rate_buttons").getVisibility() == View.GONE);
		assertEquals(2, server.tickets.get(id).rate);
		assertEquals(View.GONE, find(info, "mobilev2_337_ticket_rate_notice").getVisibility());
		assertEquals(View.GONE, find(info, "mobilev2_337_comment_content").getVisibility());
		assertEquals("Status: Closed", text(info, "mobile_337_ticket_header_status"));
	}

	@Test
	public void ratingAndCommentControlsFollowStatusAndNotes() throws Exception {
		// Status 3 with an agent reply offers rating and comment; status 4 without a reply offers
		// only comment; status 5 offers neither; status 2 with only the user's own note offers
		// comment without rating.
		int answered = ticket(ROLE_INFO, "Answered", 3);
		server.agentReply(answered, "Mia", "Fixed.");
		ticket(ROLE_INFO, "Resolved, no reply", 4);
		ticket(ROLE_INFO, "Closed", 5);
		int mine = ticket(ROLE_INFO, "Only mine", 2);
		// A note whose user_id is the requester counts as the user's own, not as an agent reply.
		server.tickets.get(mine).notes.add(new org.json.JSONObject().put("id", 1).put("body", "hello")
				.put("user_id", server.tickets.get(mine).requesterId).put("created_at", "2026-12-15T10:20:30+08:00"));
		ListView list = awaitList(open(false, null));
		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("Answered", "rating+comment");
		expected.put("Resolved, no reply", "comment");
		expected.put("Closed", "none");
		expected.put("Only mine", "comment");
		// Rows come back sorted by status, so each row's subject is read from the list rather than
		// assumed from the order in which the tickets were created.
		for (int i = 0; i < 4; i++) {
			View info = openTicketAt(list, i);
			boolean rating = find(info, "mobilev2_337_ticket_rate_buttons").getVisibility() == View.VISIBLE;
			boolean comment = find(info, "mobilev2_337_comment_content").getVisibility() == View.VISIBLE;
			String seen = rating ? (comment ? "rating+comment" : "rating") : (comment ? "comment" : "none");
			String subject = ((TicketItem) list.getItemAtPosition(i)).getSubject();
			assertEquals(subject, expected.get(subject), seen);
		}
	}

	@Test
	public void openTicketRefusesWithoutLoginOrRoleInfo() {
		// A zone holding only a uid, plus an empty server name, makes openTicket refuse. Once the
		// server name is set, having no login user also refuses, and no activity is started either
		// time.
		Zone.getInstance().setZone(server.seed.getProperty("user.uid"), null, null, null, null);
		SupportCore.setUserInfo("r1", "Knight", "s1", "");
		assertFalse(SupportCore.openTicket(app, false));
		SupportCore.setUserInfo("r1", "Knight", "s1", "Server One");
		UserCore.setLoginUser(null);
		assertFalse(SupportCore.openTicket(app, false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void typeLabelsMapBackToTheirKeys() {
		assertTrue(SupportCore.openTicket(app, false));
		// getTicketTypeName maps a shown label back to its key and returns unknown text unchanged.
		assertEquals("payment", SupportCore.getTicketTypeName("Payment"));
		assertEquals("gamebug", SupportCore.getTicketTypeName("Game bug"));
		assertEquals("other", SupportCore.getTicketTypeName("Other"));
		assertEquals("something else", SupportCore.getTicketTypeName("something else"));
		// typeMap also holds keys beyond the three labels checked, such as suggestion.
		assertNotNull(SupportCore.typeMap.get("suggestion"));
	}
}

/*
 * Runs the SDK the way a game would, inside a Robolectric test: a game screen signs a user in,
 * sets the zone and starts the SDKs, then the test opens the ticket screen and buys through Tstore
 * against the local server that StandInServer.start gives. The user and zone set in
 * GameActivity.onCreate are static state that the ticket and payment code reads later, so the game
 * activity must be built before openTicket or order runs. Robolectric records each screen the SDK
 * starts instead of launching it, so the test builds it by hand from the shadow's next started
 * intent. Results are printed, not asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.calrolin.android.TestHost;
import com.calrolin.android.id.Zone;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.TicketItem;
import com.calrolin.android.pay.PayInfo;
import com.calrolin.android.pay.sub.Tstore;
import com.calrolin.android.sdks.SdkCore;
import com.calrolin.android.ticket.SupportCore;
import com.calrolin.android.ticket.TicketCoreActivity;
import com.calrolin.android.user.User;
import com.calrolin.android.user.UserCore;
import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.skplanet.dodo.IapPlugin;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The README's example: what a game does with the SDK, run under Robolectric (the Android host)
 * against the stand-in server of stubs/. Start it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/** The game's own screen. */
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// after the game's own sign-in: the user, then the zone it entered
			UserCore.setLoginUser(new User("700123", "lk-8d41e0b2"));
			Zone.getInstance().setZone("700123", "r1", "Knight", "s1", "Server One");
			SdkCore.initAll(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
			SdkCore.onStart(this);
		}
	}

	@Test
	public void run() throws Exception {
		// try-with-resources closes the server when the run ends, even when a step throws.
		try (StandInServer server = StandInServer.start()) {
			// a question that the player sent earlier, kept by the stand-in ticket API
			Map<String, String> earlier = new HashMap<String, String>();
			earlier.put("sig_user", "700123");
			earlier.put("gameId", server.seed.getProperty("game.gameid"));
			earlier.put("roleInfo", "calrolin_tw_s1--Knight");
			earlier.put("subject", "Lost gems after the update");
			// The ticket is seeded before any screen is built, so it is already there when the
			// ticket list first loads.
			server.addTicket(earlier);

			// setup() drives create, start and resume, so onCreate and onStart above have both run
			// before the next line.
			GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			// The static calls counters show which of the started SDK classes the game's start-up
			// reached.
			System.out.println("SDKs started: tapjoy " + TapjoyConnect.calls + ", chartboost " + Chartboost.calls
					+ ", facebook " + AppEventsLogger.calls + ", hasoffers " + MobileAppTracker.calls + ", fiksu "
					+ FiksuTrackingManager.calls + ", GA " + EasyTracker.calls);

			// openTicket only starts an intent; the next line takes that recorded intent and
			// builds TicketCoreActivity from it.
			System.out.println("openTicket: " + SupportCore.openTicket(game, false));
			final TicketCoreActivity tickets = Robolectric
					.buildActivity(TicketCoreActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
			// The list fills from a background HTTP call, so the test waits until the list view
			// exists and holds at least the seeded ticket.
			TestHost.await("tickets", () -> tickets.findViewById("mobilev2_337_ticket_listview") != null
					&& ((ListView) tickets.findViewById("mobilev2_337_ticket_listview")).getCount() > 0);
			ListView list = (ListView) tickets.findViewById("mobilev2_337_ticket_listview");
			// Every list item is a TicketItem, so the cast holds; one line is printed per ticket,
			// including the one added above.
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("ticket listed: " + ((TicketItem) list.getItemAtPosition(i)).getSubject());
			}

			// T store: the store's catalogue is the billing stand-in's; it approves no payment
			IapPlugin.registerPrice("0910012345", 1100);
			// A one-slot array lets the lambda store the message, because a lambda can only
			// capture effectively final locals.
			final Msg[] heard = new Msg[1];
			// PayInfo has to be set before order, since the outcome reaches the game only through
			// this listener.
			PayInfo.setPayInfo("calrolin-tstore-01", "700123", "Knight", msg -> heard[0] = msg);
			Tstore tstore = Tstore.getInstance();
			tstore.init(game, "OA00654321");
			tstore.bind("0910012345", "gems100");
			tstore.setAttribute("productId", "gems100");
			tstore.setAttribute("description", "100 gems");
			tstore.setAttribute("vamount", "100");
			System.out.println("T store shown: " + tstore.needShow() + " as " + tstore.getChannels().getChannel());
			// order() closes the activity it is given, so the purchase gets a plain screen of its own
			game.startActivity(new Intent(game, Activity.class));
			// The started intent is only recorded, so the plain activity is built here from it and
			// handed to order.
			tstore.order(Robolectric.buildActivity(Activity.class, shadowOf(game).getNextStartedActivity()).setup().get());
			// The outcome arrives later on the main looper, so the test waits until the listener
			// has filled heard[0].
			TestHost.await("the game's listener", () -> heard[0] != null);
			System.out.println("game heard: " + heard[0].getCode() + " " + heard[0].getMsg());
			System.out.println("orders on the payment server: " + server.orders);
		}
	}
}

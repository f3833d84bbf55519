/*
 * Drives Tstore through IapPlugin and StandInServer. Each test binds a plugin product to a game
 * item, orders it from a new activity, and then checks the server's order record, the codes the
 * game listener hears, the stored pending-order list and the receipt cache. Every failure path
 * must still finish the activity. Failed verifications must be kept and resent, and cached
 * receipts are dropped only once the server accepts them.
 */
package com.calrolin.android.pay.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calrolin.android.TestHost;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.PayCore;
import com.calrolin.android.pay.PayInfo;
import com.calrolin.android.utils.KeyValueStore;
import com.calrolin.android.utils.PersistentMap;
import com.skplanet.dodo.IapPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class TstoreTest extends TestHost {
	private final List<Msg> heard = new ArrayList<Msg>();
	private Tstore tstore;

	@Before
	public void start() throws Exception {
		// The listener records every Msg sent to the game, so tests count heard to learn how many
		// results came back. The price registered for the plugin product later shows up as the
		// order amount 1100.
		PayInfo.setPayInfo(server.seed.getProperty("pay.app_key"), "700123", "Knight", msg -> heard.add(msg));
		IapPlugin.registerPrice("0910012345", 1100);
		// the single instance outlives one test here, as it does one app run
		java.lang.reflect.Field instance = Tstore.class.getDeclaredField("instance");
		// Clearing the static field makes getInstance() build a new Tstore instead of returning
		// the one an earlier test had initialized or disposed.
		instance.setAccessible(true);
		instance.set(null, null);
		tstore = Tstore.getInstance();
	}

	/**
	 * Runs the whole client flow for one order and returns the activity, so a test can check that
	 * it was finished. Only productId varies here; the plugin product 0910012345 is always bound
	 * to gems100.
	 */
	private Activity purchase(String productId) {
		tstore.init(app, "OA00654321");
		tstore.bind("0910012345", "gems100");
		tstore.setAttribute("productId", productId);
		tstore.setAttribute("description", "100 gems");
		tstore.setAttribute("vamount", "100");
		tstore.setAttribute("customData", "chest-7");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		tstore.order(activity);
		return activity;
	}

	private Map<String, String> onlyOrder() {
		assertEquals(1, server.orders.size());
		return server.orders.values().iterator().next();
	}

	/**
	 * The pending list is one string of Params URL forms separated by semicolons. It may be null
	 * before anything has been stored.
	 */
	private String pendingList() {
		return KeyValueStore.getString("com.calrolin.android.payment.tstore", app, "tstoreorders");
	}

	@Test
	public void buysABoundItemAndTheServerVerifiesTheReceipt() {
		IapPlugin.approveNextPayment();
		Activity activity = purchase("gems100");
		// Waiting for the state paid proves that the server verified the receipt. idleFor then
		// moves the looper clock three seconds, so main-thread tasks posted with a delay run
		// before the asserts.
		await("paid order", () -> server.orders.size() == 1 && "paid".equals(onlyOrder().get("state")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Map<String, String> order = onlyOrder();
		assertEquals("1100", order.get("amount"));
		assertEquals("KRW", order.get("currency"));
		assertEquals("gems100", order.get("product_id"));
		assertEquals("chest-7", order.get("custom_data"));
		assertEquals("700123", order.get("uid"));
		assertEquals(1, heard.size());
		assertEquals(PayCore.CHECK_PAYMENT, heard.get(0).getCode());
		assertTrue(activity.isFinishing());
		// After a successful verification nothing is left pending; the list may be absent or
		// empty.
		assertTrue(pendingList() == null || pendingList().isEmpty());
	}

	@Test
	public void errorsReachTheGameAndFinishTheActivity() {
		// approveNextPayment is not called here, so the plugin leaves the payment incomplete: the
		// order exists on the server but stays in the created state.
		Activity unpaid = purchase("gems100");
		await("unpaid", () -> heard.size() == 1);
		assertEquals(103955, heard.get(0).getCode());
		assertEquals("payment not completed", heard.get(0).getMsg());
		assertEquals("created", onlyOrder().get("state"));
		assertTrue(unpaid.isFinishing());

		// The order names gems999 while only gems100 is bound, so 103959 is reported and no second
		// server order appears; the count of 1 checked further on confirms this.
		Activity unknownItem = purchase("gems999");
		await("unknown item", () -> heard.size() == 2);
		assertEquals(103959, heard.get(1).getCode());
		assertTrue(unknownItem.isFinishing());

		// An app key the server does not know means no order can be created, which is also
		// reported as 103959. The real key is restored right after.
		PayInfo.setPayInfo("not-this-game", "700123", "Knight", msg -> heard.add(msg));
		Activity noOrder = purchase("gems100");
		await("no order", () -> heard.size() == 3);
		assertEquals(103959, heard.get(2).getCode());
		assertEquals(1, server.orders.size());
		assertTrue(noOrder.isFinishing());

		PayInfo.setPayInfo(server.seed.getProperty("pay.app_key"), "700123", "Knight", msg -> heard.add(msg));
		// heard only grows, so each await waits for the next count and reads the newest entry.
		Activity unbound = purchase("gems100");
		tstore.setAttribute("productId", "gems999"); // changed while the price check is under way
		await("not bound", () -> heard.size() == 4);
		assertEquals(103950, heard.get(3).getCode());
		assertTrue(unbound.isFinishing());
	}

	@Test
	public void failedVerificationsAreKeptAndResentByCheck() {
		// While verification fails, each approved payment is kept in the pending list instead of
		// being dropped.
		server.verificationDown = true;
		IapPlugin.approveNextPayment();
		purchase("gems100");
		await("first pending", () -> pendingList() != null && !pendingList().isEmpty());
		IapPlugin.approveNextPayment();
		purchase("gems100");
		await("second pending", () -> pendingList().split(";").length == 2);
		// Each pending entry must carry the orderid of an order that the server really created.
		for (String order : pendingList().split(";")) {
			assertTrue(server.orders.containsKey(Params.parse(order).getMap().get("orderid")));
		}

		server.verificationDown = false;
		// check() empties the stored list at once, before its resends complete, and the list is
		// still empty after both orders verify.
		tstore.check();
		assertEquals("", pendingList());
		await("both paid", () -> server.orders.values().stream().allMatch(o -> "paid".equals(o.get("state"))));
		assertEquals("", pendingList());
	}

	@Test
	public void cachedReceiptsAreResentOnInitAndDroppedOnlyOnSuccess() {
		IapPlugin.approveNextPayment();
		purchase("gems100");
		await("paid order", () -> server.orders.size() == 1 && "paid".equals(onlyOrder().get("state")));
		// The cache is reopened for each read because a PersistentMap copies the stored entries
		// only when it is opened. The lost entry names an order the server never saw.
		PersistentMap<String, String> cache = PersistentMap.open(app, PayCore.TSTORE);
		assertEquals(1, cache.size());
		cache.put("lost", "orderid=T404&txid=TX1&paymode=release&receipt=r");

		// init on a new instance resends every cached receipt. The paid one is dropped on success,
		// while the lost one fails and must stay.
		tstore.dispose();
		Tstore.getInstance().init(app, "OA00654321");
		await("paid receipt dropped", () -> PersistentMap.open(app, PayCore.TSTORE).size() == 1);
		// One more idle lets any late callback run, so a wrong removal of the lost entry would
		// show up before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("orderid=T404&txid=TX1&paymode=release&receipt=r",
				PersistentMap.open(app, PayCore.TSTORE).get("lost"));
	}

	@Test
	public void showsOnlyOnceInitAndBoundAndDisposeEndsTheInstance() {
		// needShow needs both init and a bound product; setting productId alone is not enough.
		assertFalse(tstore.isInit());
		tstore.setAttribute("productId", "gems100");
		assertFalse(tstore.needShow());
		tstore.init(app, "OA00654321");
		assertTrue(tstore.isInit());
		assertFalse(tstore.needShow());
		tstore.bind("0910012345", "gems100");
		assertTrue(tstore.needShow());
		assertEquals("tstore", tstore.getChannels().getChannel());

		tstore.dispose();
		// dispose() must end with the plugin's exit call. After it, getInstance() returns a new
		// object that is not initialized and has no bindings, so needShow stays false even after
		// init.
		assertEquals("exit", IapPlugin.calls.get(IapPlugin.calls.size() - 1));
		Tstore fresh = Tstore.getInstance();
		assertFalse(fresh == tstore);
		fresh.setAttribute("productId", "gems100");
		assertFalse(fresh.isInit());
		fresh.init(app, "OA00654321");
		assertFalse(fresh.needShow());
	}

	@Test
	public void aPendingOrderReadsBackWhole() {
		// The receipt holds &, ;, %, + and a space, which would clash with the pending list's
		// separators or the URL form unless encoded. A key that was never added reads back as
		// null.
		Params order = new Params();
		order.addParameter("orderid", "T1001");
		order.addParameter("receipt", "a=b&c;d %+");
		Params back = Params.parse(order.toUrl());
		assertEquals(order.getMap(), back.getMap());
		assertNull(back.getMap().get("txid"));
	}
}

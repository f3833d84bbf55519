/*
 * Runs an in-app purchase for the current product through the IapPlugin and makes sure its receipt
 * reaches the payment server. order shows a progress dialog, authenticateItem asks the plugin for
 * the item price, createOrderOnServer gets an order id from the server, startPayment asks the
 * plugin to charge, and sendReceipt hands the receipt to the handler, which posts it through
 * verifyOnServer. Receipts the server does not accept are kept in two places: a ';'-joined string
 * in KeyValueStore that check drains and re-verifies, and the orderCache PersistentMap that
 * retryPendingOrders resends on init. An error at any step closes the activity through
 * finishWithError.
 */
package com.calrolin.android.pay.sub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.calrolin.android.Settings;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.PayCore;
import com.calrolin.android.pay.PayInfo;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.EventLogger;
import com.calrolin.android.utils.HttpClient;
import com.calrolin.android.utils.KeyValueStore;
import com.calrolin.android.utils.Logger;
import com.calrolin.android.utils.PersistentMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tstore extends PaymentChannel {


	/**
	 * Single shared instance; dispose sets it back to null so the next getInstance builds a fresh
	 * object.
	 */
	private static Tstore instance = null;
	private String appId = null;

	/**
	 * Passed to IapPlugin.getPlugin and sent as paymode with every receipt; the constructor
	 * switches it to development when Settings reports debug.
	 */
	private String paymentMode = "release";
	private Context context = null;
	private IapPlugin iapPlugin = null;
	/**
	 * Maps the game's productId to the store's in-app item id, filled by bind; needShow and
	 * startPayment turn away products missing here.
	 */
	private Map<String, String> inAppIds = null;
	/**
	 * Receipts keyed by a random UUID and stored as URL-form strings; an entry is removed only
	 * when retryPendingOrders gets the body success back.
	 */
	private  PersistentMap<String,String> orderCache ;


	/**
	 * Built with no Looper argument, so it runs on the thread that first called getInstance; it
	 * acts on what values 101 and 102 and ignores the rest.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Error messages posted by finishWithError are passed on to PayInfo.notifyMsg here.
			case 101:
				PayInfo.notifyMsg((Msg) msg.obj);
				break;
				
			// Receipt from sendReceipt: it is posted once now and also cached under a new UUID
			// whatever the outcome, so later inits resend it through retryPendingOrders until the
			// server answers success.
			case 102:
				Params params = (Params) msg.obj;
				verifyOnServer(params);
				
				orderCache.put(UUID.randomUUID().toString(), params.toUrl());
				PayCore.check(3000);
			default:
				break;
			}

		}
	};


	private Tstore() {
		if (Settings.isDebug()) {
			paymentMode = "development";
		}
		inAppIds = new HashMap<String, String>();
	}


	public static Tstore getInstance() {
		if (instance == null) {
			instance = new Tstore();
		}

		return instance;
	}


	/**
	 * Opens orderCache and resends its entries on every call, but sets appId, context and the
	 * plugin only while isInit is false; context must be assigned before check, because
	 * readStoredOrders reads from it.
	 */
	public void init(Context context, String appId) {
		orderCache = PersistentMap.open(context,PayCore.TSTORE);
		retryPendingOrders();
		if (!isInit()) {
			this.appId = appId;
			this.context = context;
			iapPlugin = IapPlugin.getPlugin(context, paymentMode);
			check();
		}
	}

	
	/**
	 * Note the argument order: the store's item id comes first, and the game's product id, which
	 * becomes the key, second; binding the same product again replaces the earlier item id.
	 */
	public void bind(String in_app_id, String productid) {
		inAppIds.put(productid, in_app_id);
	}

	
	/**
	 * Drains the KeyValueStore list and re-verifies each order; verifyOnServer puts any that fail
	 * back, so a failing order survives from one check to the next. PayCore.check(3000) runs only
	 * when something was pending.
	 */
	public void check() {
		String[] pendingOrders = loadPendingOrders();
		Logger.info("check " + pendingOrders.length + " orders");
		for (String orderParams : pendingOrders) {
			verifyOnServer(Params.parse(orderParams));

		}
		if (pendingOrders.length > 0) {
			PayCore.check(3000);
		}
	}


	/**
	 * The dialog stays up through the price lookup and order creation; each branch of
	 * authenticateItem and createOrderOnServer dismisses it.
	 */
	@Override
	public void order(final Activity activity) {

		EventLogger.logEvent(getChannels().getChannel() + ":" + getAttribute("gross")
				+ getAttribute("currency"));
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage("Loading...");
		dialog.show();
		authenticateItem(dialog, activity);

	}

	
	/**
	 * Must run after authenticateItem has set gross and currency, since createOrder sends them as
	 * amount and currency. The reply is parsed as JSON and its order field becomes the id passed
	 * to startPayment; an unparseable reply and a transport failure end with the same error.
	 */
	private void createOrderOnServer(final ProgressDialog dialog, final Activity activity) {

		HttpClient.submit("https://pay.vendor.example/payment/mobiledo", createOrder(),
				new HttpClient.ResponseCallback() {
					@Override
					public void onSuccess(String s) {
						dialog.dismiss();
						try {
							startPayment(activity, new JSONObject(s).getString("order"));
						} catch (JSONException e) {
							finishWithError(activity, new Msg(103959,
									"Can not create tstore order:order id error"));

						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						dialog.dismiss();
						finishWithError(activity, new Msg(103959,
								"Can not create tstore order:order id error"));
					}
				});

	}

	/**
	 * Sends an auth_item command shaped like {method: auth_item, param: {appid, product_id:
	 * [itemId]}} for the bound item id of the current product. A result code of 0000 takes the
	 * first product's integer price as gross, so price 1100 gives gross "1100" with currency KRW,
	 * and moves on to createOrderOnServer. Any other code or a malformed reply ends with an error.
	 */
	private void authenticateItem(final ProgressDialog dialog, final Activity activity) {
		JSONObject jsonReq = new JSONObject();

		try {
			jsonReq.put("method", "auth_item");

			// build param
			JSONObject param = new JSONObject();
			param.put("appid", this.appId);
			JSONArray productIds = new JSONArray();
			productIds.put(inAppIds.get(getAttribute("productId")));
			param.put("product_id", productIds);
			jsonReq.put("param", param);


		} catch (JSONException e) {
			finishWithError(activity, new Msg(103959, "Can not create tstore order"));
			return;
		}


		Bundle bRequest = iapPlugin.sendCommandRequest(jsonReq.toString(), new IapPlugin.RequestCallback() {

			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				
				dialog.dismiss();
				finishWithError(activity, new Msg(103959,"Can not create tstore order:" + reqid +errcode + errmsg));
				
			}


			@Override
			public void onResponse(IapResponse response) {
				try {

					JSONObject result = new JSONObject(response.getContentToString()).getJSONObject("result");
					if ("0000".equals(result.get("code"))) {
					    String gross ="" + ((JSONObject)(result.getJSONArray("product")).get(0)).getInt("price");
					    setAttribute("gross", gross);
					    setAttribute("currency", "KRW");
						createOrderOnServer(dialog, activity);
					}else{
						dialog.dismiss();
						finishWithError(activity,new Msg(103959,"Can not create tstore order:auth item error"));	
					}

				} catch (JSONException e) {
					dialog.dismiss();
					finishWithError(activity,new Msg(103959,"Can not create tstore order:auth item error"));

				}

			}
		});

		// The plugin returns a Bundle when the request was queued; a null Bundle or an empty
		// req.id means no callback will come, so the dialog is closed here.
		if (bRequest == null) {
			dialog.dismiss();
			finishWithError(activity, new Msg(103959,"Can not create tstore order:can not send request"));

		} else {
			String iapRequestId = bRequest.getString("req.id");
			Logger.debug("auth id=" + iapRequestId);
			if (Cutil.checkNull(iapRequestId)) {
				dialog.dismiss();
				finishWithError(activity, new Msg(
						103959,
						"Can not create tstore order:can not send request"));
			}
		}

	}


	

	/**
	 * amount and currency come from the attributes set by authenticateItem, not from the caller,
	 * so calling this before the price lookup sends whatever was stored earlier.
	 */
	public Params createOrder() {
		Params params = new Params();
		params.addParameter("app_key", PayInfo.getAppKey());
		params.addParameter("uid", PayInfo.getUid());
		params.addParameter("channel", "tstore");
		params.addParameter("payment_method", "tstore");
		params.addParameter("elex_mobile", "true");
		params.addParameter("vamount", getAttribute("vamount"));
		params.addParameter("description", getAttribute("description"));
		params.addParameter("amount", getAttribute("gross"));
		params.addParameter("currency", getAttribute("currency"));
		params.addParameter("phone", PayCore.phone);
		params.addParameter("country", PayCore.getCountry());
		params.addParameter("custom_data", getAttribute("customData"));
		params.addParameter("role", PayInfo.getRole());
		params.addParameter("product_id", getAttribute("productId"));

		return params;
	}

	/**
	 * Charges only products that bind has mapped. On result code 0000 the response's identifier,
	 * txid and URL-encoded receipt go to sendReceipt and the activity closes with no message; any
	 * other code reports the store's own message text.
	 */
	private void startPayment(final Activity activity, final String orderId) {
		if (inAppIds.containsKey(getAttribute("productId"))) {

			Bundle bRequest = iapPlugin.sendPaymentRequest(buildPaymentParams(orderId), new IapPlugin.RequestCallback() {

				@Override
				public void onError(String reqid, String errcode, String errmsg) {

					finishWithError(activity, new Msg(103952, "tstore request error:"
							+ reqid + " " + errcode + " " + errmsg));
				}

				@Override
				public void onResponse(IapResponse response) {
					if (response != null && response.getContentLength() > 0) {
						try {
							JSONObject jsonData = new JSONObject(response.getContentToString());
							JSONObject jsonResult = jsonData.getJSONObject("result");
							if (jsonResult.has("code") && jsonResult.getString("code").equals("0000")) {
								String identifier = jsonData.getString("identifier");
								Logger.debug("request back id" + identifier);
								String txid = jsonResult.getString("txid");
								String receipt = Cutil.urlEncode(jsonResult.getString("receipt"));
								sendReceipt(identifier, orderId, txid, receipt);
								activity.finish();
							} else {
								finishWithError(activity, new Msg(103955, jsonResult.getString("message")));

							}

						} catch (JSONException e) {
							finishWithError(activity, new Msg(103200, "tstore request data error"));

						}
					} else {
						// An empty or missing response closes the activity without notifying
						// anyone, since finishWithError skips a null message.
						finishWithError(activity, null);

					}

				}
			});

			// A null Bundle means the payment request was never sent.
			if (bRequest == null) {
				finishWithError(activity, new Msg(103951, "tstore request null"));

			} else {
				String iapRequestId = bRequest.getString("req.id");
				Logger.debug("request id=" + iapRequestId);
			}
		} else {
			finishWithError(activity, new Msg(103950, "productid not bind"));

		}
	}

	

	/**
	 * The receipt params go to the handler as what 102 rather than being posted directly, so the
	 * post and the cache write happen on the handler's thread.
	 */
	private void sendReceipt(String identifier, String orderId, String txid,
			String receipt) {
		clearCache();
		Params params = new Params();
		params.addParameter("orderid", orderId);
		params.addParameter("txid", txid);
		params.addParameter("paymode", paymentMode);
		params.addParameter("receipt", receipt);
		handler.obtainMessage(102, params).sendToTarget();
	}

	
	/**
	 * A reply body other than exactly success, or a transport failure, appends the order to the
	 * KeyValueStore list for the next check.
	 */
	private void verifyOnServer(final Params params) {

		HttpClient.submit("https://pay.vendor.example/payment/callback/custom_channel_id/tstore",
				params, new HttpClient.ResponseCallback() {
					@Override
					public void onSuccess(String s) {
						Logger.debug("payment " + s);

						if (!s.equals("success")) {

							addPendingOrder(params.toUrl());
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Logger.error("tstore request error:" + error.getMessage());
						addPendingOrder(params.toUrl());

					}
				});

	}

	
	/**
	 * The activity is finished before the message is posted, so PayInfo hears of the error after
	 * the screen is already closing; a null msg only finishes.
	 */
	private void finishWithError(final Activity activity, Msg msg) {
		activity.finish();
		if (msg != null) {
			Logger.error("Tstore:" + msg.getMsg());
			handler.obtainMessage(101, msg).sendToTarget();
		}
	}

	
	@Override
	public boolean isInit() {
	
		// Depends on the appId and plugin that init sets; dispose clears appId.
		return !Cutil.checkNull(appId, iapPlugin);
	}



	@Override
	public boolean needShow() {
		// The channel is offered only after init, and only for a product that bind has mapped.
		return isInit()
				&& inAppIds.containsKey(getAttribute("productId"));
	}


	@Override
	public Channels getChannels() {
		Channels channels = new Channels("T store",
				"http://img.vendor.example/payment/pay/mobile/v2/tstore.png", "T store", "self",
				"tstore");
		channels.setSelfPay(true);
		channels.setCurrency("KRW");
		return channels;
	}


	/**
	 * The server order id is sent as both tid and bpinfo; the product name comes from the
	 * description attribute.
	 */
	private String buildPaymentParams(String identifier) {
		Params params = new Params();
		params.addParameter("appid", appId);
		params.addParameter("product_id", inAppIds.get(getAttribute("productId")));
		params.addParameter("product_name", getAttribute("description"));
		params.addParameter("tid", identifier);
		params.addParameter("bpinfo", identifier);
		return params.toUrl();
	}


	/**
	 * Acts only when initialized: it exits the plugin and drops the singleton, while context,
	 * inAppIds and orderCache stay on the old object.
	 */
	public void dispose() {

		if (isInit()) {
			appId = null;
			if (iapPlugin != null) {
				iapPlugin.exit();
			}
			instance = null;
		}

	}


	/**
	 * Appends with ';' as separator, so stored a plus new b gives a;b; an entry must therefore not
	 * contain ';' itself, or loadPendingOrders will split it.
	 */
	private void addPendingOrder(String order) {
		String storedOrders = readStoredOrders();
		if (Cutil.checkNull(storedOrders)) {
			writeStoredOrders(order);
		} else {
			storedOrders += ";" + order;
			writeStoredOrders(storedOrders);
		}
	}


	/**
	 * Reads and empties the list in one step: a;b yields [a, b] and leaves an empty string stored,
	 * so each call hands out every order once.
	 */
	private String[] loadPendingOrders() {
		String storedOrders = readStoredOrders();
		String[] orders = null;
		if (Cutil.checkNull(storedOrders)) {
			orders = new String[0];

		} else {
			orders = storedOrders.split(";");
			writeStoredOrders("");
		}

		return orders;
	}

	
	private String readStoredOrders() {
		return KeyValueStore.getString("com.calrolin.android.payment.tstore", context, "tstoreorders");
	}

	
	private void writeStoredOrders(String str) {
		KeyValueStore.putString("com.calrolin.android.payment.tstore", context, "tstoreorders", str);

	}

	
	/**
	 * The stored receipt is URL-encoded again before sending. An entry stays in orderCache on
	 * failure or on any reply other than success, and is removed from inside the async callback.
	 */
	private void retryPendingOrders() {
	
		if (!orderCache.isEmpty()) {
			for (final Map.Entry<String, String> entry : orderCache.entrySet()) {

				final Params params = Params.parse(entry.getValue());
				params.addParameter("receipt",
						Cutil.urlEncode(params.getMap().get("receipt")));
				HttpClient.submit("https://pay.vendor.example/payment/callback/custom_channel_id/tstore",
						params, new HttpClient.ResponseCallback() {
							@Override
							public void onSuccess(String s) {
								if ("success".equals(s)) {
									orderCache.remove(entry.getKey());
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
							}
						});
			}
		}
	}

}

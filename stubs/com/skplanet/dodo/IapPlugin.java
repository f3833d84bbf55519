/*
 * Answers every request itself on the main looper, with no billing app or payment screen involved.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the T store in-app billing plugin, a billing service not served here. "auth_item"
 * answers with the price of an in-app id that a test registered; a payment answers unpaid unless
 * the test's own call to approveNextPayment() lets the next one through. Answers arrive on the
 * main looper; each call is recorded in calls.
 */
public class IapPlugin {
	public interface RequestCallback {
		void onError(String reqid, String errcode, String errmsg);

		void onResponse(IapResponse response);
	}

	public static final List<String> calls = new ArrayList<String>();
	private static final Map<String, Integer> prices = new HashMap<String, Integer>();
	private static boolean approveNext = false;

	public static void registerPrice(String inAppId, int price) {
		prices.put(inAppId, price);
	}

	public static void approveNextPayment() {
		approveNext = true;
	}

	/**
	 * The mode is only recorded; each call returns a new plugin whatever server the mode would
	 * select.
	 */
	public static IapPlugin getPlugin(Context context, String mode) {
		calls.add("getPlugin " + mode);
		return new IapPlugin();
	}

	public Bundle sendCommandRequest(String json, RequestCallback callback) {
		String reqId = UUID.randomUUID().toString();
		try {
			JSONObject request = new JSONObject(json);
			String inAppId = request.getJSONObject("param").getJSONArray("product_id").optString(0);
			calls.add(request.getString("method") + " " + inAppId);
			JSONObject result = new JSONObject();
			// Every method but auth_item, and auth_item for an unregistered id, gets error 9100
			// here.
			if ("auth_item".equals(request.getString("method")) && prices.containsKey(inAppId)) {
				JSONObject product = new JSONObject().put("id", inAppId).put("price", prices.get(inAppId));
				result.put("code", "0000").put("product", new JSONArray().put(product));
			} else {
				result.put("code", "9100").put("message", "unknown product " + inAppId);
			}
			return answer(reqId, new JSONObject().put("result", result), callback);
		} catch (JSONException e) {
			return answer(reqId, null, callback);
		}
	}

	/**
	 * params: "appid=..&product_id=..&product_name=..&tid=..&bpinfo=..".
	 */
	public Bundle sendPaymentRequest(String params, RequestCallback callback) {
		String reqId = UUID.randomUUID().toString();
		calls.add("pay " + params);
		try {
			JSONObject result = new JSONObject();
			JSONObject content = new JSONObject().put("result", result);
			if (approveNext) {
				approveNext = false;
				String txid = "TX" + UUID.randomUUID().toString().replace("-", "");
				result.put("code", "0000").put("txid", txid)
						.put("receipt", new JSONObject().put("txid", txid).put("request", params).toString());
				content.put("identifier", reqId);
			} else {
				result.put("code", "9101").put("message", "payment not completed");
			}
			return answer(reqId, content, callback);
		} catch (JSONException e) {
			return answer(reqId, null, callback);
		}
	}

	public void exit() {
		calls.add("exit");
	}

	private Bundle answer(final String reqId, final JSONObject content, final RequestCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (content == null) {
					callback.onError(reqId, "9000", "unreadable request");
				} else {
					callback.onResponse(new IapResponse(content.toString()));
				}
			}
		});
		Bundle bundle = new Bundle();
		bundle.putString("req.id", reqId);
		return bundle;
	}
}

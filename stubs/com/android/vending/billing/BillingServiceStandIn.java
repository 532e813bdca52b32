/*
 * Stand-in for Google Play's billing service (the Play Store's side of In-app Billing version 3),
 * which can't be had here. Its caller gives the products and their prices. It answers unpaid:
 * nothing is owned and a checkout answers canceled, unless a test's own call records a purchase.
 * The checkout of a recorded purchase is signed with the stand-in's own key, which no app's key
 * accepts.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final String ACTION_CHECKOUT = "com.android.vending.billing.CHECKOUT";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	// product id -> its details, as getSkuDetails answers them
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	// product id -> the purchase that owns it
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mBillingAvailable = true;
	private int mOrderCount = 0;
	private PrivateKey mSigningKey = null;

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String productId, String price, int priceAmountMicros, String currencyCode) {
		mProducts.put(productId, json("productId", productId, "title", productId,
				"description", productId, "price", price, "price_amount_micros", priceAmountMicros,
				"price_currency_code", currencyCode).toString());
	}

	/** When unavailable, as without a signed-in account, every call answers BILLING_UNAVAILABLE. */
	public synchronized void setBillingAvailable(boolean available) {
		mBillingAvailable = available;
	}

	/** The user pays for the product: it is owned from now on. */
	public synchronized void recordPurchase(String productId) {
		mOrderCount++;
		mOwned.put(productId, json("orderId", "order." + mOrderCount, "productId", productId,
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", "",
				"purchaseToken", "token." + mOrderCount + "." + productId));
	}

	/** The data the checkout answers with for the buy intent that it was started with. */
	public synchronized Intent checkoutAnswer(Intent checkout) {
		Intent answer = new Intent();
		JSONObject purchase = mOwned.get(checkout.getStringExtra("productId"));
		if (purchase == null) {
			answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		} else {
			answer.putExtra("RESPONSE_CODE", RESULT_OK);
			answer.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
			answer.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = answer();
		if (mBillingAvailable) {
			ArrayList<String> details = new ArrayList<String>();
			for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mProducts.containsKey(productId)) {
					details.add(mProducts.get(productId));
				}
			}
			answer.putStringArrayList("DETAILS_LIST", details);
		}
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = answer();
		if (mBillingAvailable) {
			if (!mProducts.containsKey(sku)) {
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			} else {
				Intent checkout = new Intent(ACTION_CHECKOUT).putExtra("productId", sku);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, checkout,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer();
		if (mBillingAvailable) {
			ArrayList<String> purchases = new ArrayList<String>();
			for (JSONObject purchase : mOwned.values()) {
				purchases.add(purchase.toString());
			}
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		}
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (!mBillingAvailable) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private Bundle answer() {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", mBillingAvailable ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
		return answer;
	}

	private String sign(String data) {
		try {
			if (mSigningKey == null) {
				mSigningKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
			}
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mSigningKey);
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject json(Object... namesAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}
}

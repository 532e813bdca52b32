/*
 * Wraps the Google Play In-app Billing service for one activity: bind() connects,
 * onServiceConnected stores the service stub, and every request method returns early while that
 * stub is null. Product details and owned purchases are fetched on background threads, parsed from
 * JSON and reported as IABCallback events, with product details cached per product ID for price
 * lookup. A purchase takes two calls, requestBuy storing a PendingIntent and commitBuy launching
 * it, and the returned Intent is read by checkBillingResultIntent and getPurchaseDataFromIntent.
 * Consuming finds the purchase token by product ID, then sends the consume call on a new thread.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.MainActivity;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.libs.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAB(InApp Billing)Manager
 *
 */
public class IABManager implements ServiceConnection {

	/**
	 * Filled field by field from one SKU details JSON record in doGetItemInfo; when the same
	 * product ID arrives again the whole entry is replaced, not merged.
	 */
	protected class ProductInfo {
		public String mProductId;	// 商品コード
		public String mTitle;		// 名称
		public String mDescription;	// 説明
		public String mPriceString;	// 価格表示用文字列
		public int mPriceAmountMicros;	// 価格
		public String mCurrencyCode;	// 通貨コード

		public ProductInfo() {
		}
	}
	
	// 成功
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// ユーザーキャンセル
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// 課金できない
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// アイテムが無効
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// 権限エラー
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// エラー
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// 所有済
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// 未所持
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// 予期しないエラー
	public static final int BILLING_RESPONSE_RESULT_UNKOWN_ERROR = -1;

	
	// MainActivity
	private Activity mActivity = null;

	// IInAppBillingService
	private IInAppBillingService mBillingService = null;

	// IAB機能情報のリスト
	private ArrayList<ProductInfo> mProductsList;

	// 購入リクエスト用 PendingIntent
	private PendingIntent mPendingIntent = null;

	// コールバック
	private IABCallback mCallback = null;

	// バインド中フラグ
	private boolean mBinded = false;

	/**
	 * コンストラクタ
	 */
	public IABManager(Activity activity) {
		// MainActivity
		mActivity = activity;
		// ProductsListを初期化
		mProductsList = new ArrayList<ProductInfo>();
	}

	/**
	 * コールバック設定
	 * @param callback
	 */
	public void setCallback(IABCallback callback) {
		// The activity also gets the callback, which needs MainActivity as the concrete type; the
		// cast throws ClassCastException for any other activity.
		mCallback = callback;
		// MainActivityにも設定
		((MainActivity) mActivity).setIABCallback(callback);
	}

	/**
	 * Billing Service と接続
	 */
	public void bind() {
		// The flag prevents a second bind; it is set as soon as binding is requested, before
		// onServiceConnected, so isConnectedToService can still be false while this is true.
		if (mBinded == false) {
			Utilities.addLog("start bind");
			// Setting the package makes the intent target the Play Store app explicitly instead of
			// any service that answers the action.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			mActivity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
			// バインド中に変える
			mBinded = true;
		}
	}

	/**
	 * Billing Service と接続終了
	 */
	public void unbind() {
		Utilities.addLog("end bind");
		// Unbinding only when bound avoids the IllegalArgumentException unbindService throws for
		// an unregistered connection; mBillingService is cleared only in onServiceDisconnected.
		if (mBinded == true) {
			// Unbind
			mActivity.unbindService(this);
			// バインドを終えた状態に
			mBinded = false;
		}
	}

	/**
	 * 接続状態チェック
	 * @return
	 */
	public boolean isConnectedToService() {
		if (mBillingService != null) {
			return true;
		}
		return false;
	}

	/**
	 * 商品情報リクエスト
	 * @param itemIdList 取得するitemIdのリスト
	 * 
	 */
	public void itemInfo(final ArrayList<String> itemIdList) {
		// When not connected this returns without any event, so the callback only hears of
		// failures that happen after the query starts.
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "itemInfo");
			return;
		}

		// 非同期にGoogle Playに問い合わせる
		Thread thread = new Thread() {
			@Override
			public void run() {
				doGetItemInfo(itemIdList);
			}
		};
		thread.start();
	}

	/**
	 * 商品情報を取得してmProductsListに反映する
	 * @param itemIdList
	 */
	private void doGetItemInfo(final ArrayList<String> itemIdList) {
		Utilities.addLog("start get item info");

		// 詳細情報リクエストの送信
		int responseCode = 0;
		Bundle skuDetails = null;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", itemIdList);	// 商品を絞り込むリスト
		try {
			// Asks for this package's in-app products using billing API version 3; a
			// RemoteException reports GET_PRODUCT_INFO_ERROR and stops.
			skuDetails = mBillingService.getSkuDetails(3, mActivity.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			if (mCallback != null) {
				mCallback.notifyEvent(IABCallback.Event.GET_PRODUCT_INFO_ERROR, null);
			}
			Utilities.addLog("Got exception @ getSkuDetails() " + e.getMessage());
			return;
		}

		// 戻り値が0:成功
		responseCode = skuDetails.getInt("RESPONSE_CODE");
		// Any code other than 0 is reported as GET_PRODUCT_INFO_ERROR, e.g. 4 for an unavailable
		// item; the code itself is only logged, not passed to the callback.
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			if (mCallback != null) {
				mCallback.notifyEvent(IABCallback.Event.GET_PRODUCT_INFO_ERROR, null);
			}
			Utilities.addLog("got error responce code:" + responseCode);
			return;
		} else {
			Utilities.addLog("got responce code ok.");
		}
		
		// Each entry is one JSON object string describing one product.
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		Utilities.addLog("count of responce list = " + responseList.size());

		for (String thisResponse : responseList) {

			ProductInfo info = new ProductInfo();
			try {
				JSONObject object = new JSONObject(thisResponse);
				info.mProductId = object.getString("productId");
				info.mTitle = object.getString("title");
				info.mDescription = object.getString("description");
				info.mPriceString = object.getString("price");				// 表示用
				info.mPriceAmountMicros = object.getInt("price_amount_micros");	// price_amount_micros / 1000000 が実際の金額
				info.mCurrencyCode = object.getString("price_currency_code");		// 三文字で通貨コードが入ってる　例：JPY
			} catch (JSONException e) {
				// A parse failure stops the loop, but records merged before it stay in
				// mProductsList, so the list can be partly updated when the error event arrives.
				if (mCallback != null) {
					mCallback.notifyEvent(IABCallback.Event.GET_PRODUCT_INFO_ERROR, null);
				}
				e.printStackTrace();
				return;
			}

			// Keeps at most one entry per product ID: requesting [a, b] while the list holds [a]
			// replaces a in place and appends b.
			int index = findProductsListById(info.mProductId);
			// 既に同じproductIdが存在したら上書きする
			if (index != -1) {
				mProductsList.set(index, info);
			} else {
				// 存在しなければ追加する
				mProductsList.add(info);
			}
		}

		// OK is sent only after every record has parsed and been merged.
		if (mCallback != null) {
			mCallback.notifyEvent(IABCallback.Event.GET_PRODUCT_INFO_OK, null);
		}
	}

	/**
	 * ProductsListの内容をクリア
	 */
	public void resetProductsList() {
		// ProductsListリストをクリア
		mProductsList.clear();
	}

	/**
	 * 購入リクエスト
	 * @param itemid
	 * @return
	 * GooglePlayのレスポンスコード
	 */
	public int requestBuy(String itemid) {
		// Starts at -1 so each exit that has no Play response code returns the unknown-error
		// value.
		int responseCode = BILLING_RESPONSE_RESULT_UNKOWN_ERROR;
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "requestBuy");
			return responseCode;
		}

		// 既に処理待ちの購入リクエストがあればキャンセルする
		if (mPendingIntent != null) {
			// The service is known to be connected here, so cancelBuy always cancels and clears
			// the old intent, leaving at most one purchase pending.
			cancelBuy();
		}

		// 開発者を特定するための各自作成の値
		String devPayload = "IABSMP_" + new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());

		// 購入リクエストを投げる
		Bundle buyIntentBundle = null;
		// The payload is "IABSMP_" plus the current local time as yyyyMMddHHmmssSS, and comes back
		// as developerPayload in the purchase JSON; a RemoteException leaves the bundle null,
		// handled below like a missing reply.
		try {
			buyIntentBundle = mBillingService.getBuyIntent(3, mActivity.getPackageName(),
					itemid, "inapp", devPayload);
		} catch (RemoteException e) {
			Utilities.addLog("Got exception @ getBuyIntent() " + e.getMessage());
		}
		if (buyIntentBundle == null) {
			Utilities.addLog("getBuyIntent failed");
			responseCode = BILLING_RESPONSE_RESULT_UNKOWN_ERROR;
			return responseCode;
		} else {
			// 戻り値が0:成功
			responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			// A non-OK code, e.g. 7 for an item already owned, goes back to the caller with
			// mPendingIntent still null, so a following commitBuy does nothing.
			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				Utilities.addLog("got error responce code:" + responseCode);
				return responseCode;
			} else {
				Utilities.addLog("got responce code ok.");
			}
		}

		// 戻り値から、BUY_INTENTを取得する
		mPendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

		// 取得できたなら決済画面へ
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Buy実行
	 */
	public void commitBuy() {
		// Service connectチェック
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "commitBuy");
			return;
		}

		// commitBuy needs a successful requestBuy first; the stored intent stays set after
		// launching until resetPendingIntent, cancelBuy or the next requestBuy clears it.
		if (mPendingIntent == null) {
			Utilities.addLog("No pending request exists.");
			return;
		}


		// 商品購入リクエストを実行
		// 注文が完了すると、ActivityのonActivityResultCallbackにIntentが返ってくる。
		try {
			// 100 is the request code the activity's onActivityResult receives; the fill-in Intent
			// is empty and all flag arguments are 0.
			mActivity.startIntentSenderForResult(mPendingIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Utilities.addLog("Got exception @ startIntentSenderForResult() " + e.getMessage());
			return;
		}
	}

	/**
	 * Buyキャンセル
	 */
	public void cancelBuy() {
		// Service connectチェック
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "cancelBuy");
			return;
		}

		// 購入リクエストをキャンセル
		if (mPendingIntent != null) {
			// The PendingIntent is cancelled so it can no longer be sent before the reference is
			// dropped.
			mPendingIntent.cancel();
			mPendingIntent = null;
			Utilities.addLog("buy canceled.");
		}
	}

	/**
	 * mPendingIntentをリセット
	 */
	public void resetPendingIntent() {
		// Unlike cancelBuy, this only drops the reference, without cancelling the PendingIntent or
		// needing a service connection.
		mPendingIntent = null;
	}

	/**
	 * 購入済み商品リストをサーバーから取得
	 */
	public void getPurchases() {
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "getPurchases");
			return;
		}

		// Runs on a new thread with notification on, so the purchase list arrives as the
		// GET_PURCHASES_OK parameter.
		Thread thread = new Thread() {
			@Override
			public void run() {
				doGetPurchases(true);
			}
		};
		thread.start();
	}

	/**
	 * 購入済み商品リストをサーバーから取得
	 * @return 購入済み商品一覧
	 */
	protected ArrayList<PurchaseData> doGetPurchases(boolean doesNotifyState) {
		// 商品リストをサーバーからを取得
		Bundle ownedItems = null;
		try {
			// Passing null as the continuation token requests the first page of owned in-app
			// items.
			ownedItems = mBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			Utilities.addLog("Got exception @ getPurchases() " + e.getMessage());
			// Errors are reported even when doesNotifyState is false; that flag only suppresses
			// the OK event.
			if (mCallback != null) {
				mCallback.notifyEvent(IABCallback.Event.GET_PURCHASES_ERROR, null);
			}
			return null;
		}
		if (ownedItems == null) {
			Utilities.addLog("getPurchases failed");
			if (mCallback != null) {
				mCallback.notifyEvent(IABCallback.Event.GET_PURCHASES_ERROR, null);
			}
			return null;
		} else {
			// 戻り値が0:成功
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				Utilities.addLog("getPurchases failed. RESPONSE_CODE = " + responseCode);
				if (mCallback != null) {
					mCallback.notifyEvent(IABCallback.Event.GET_PURCHASES_ERROR, null);
				}				
				Utilities.addLog("got error responce code:" + responseCode);
				return null;
			}
		}

		// JSON文字列
		ArrayList<String> inappPurchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		// PurchaseDataのリスト
		ArrayList<PurchaseData> purchaesList = new ArrayList<PurchaseData>();

		// PurchaseDataを取得
		for (int i = 0; i < inappPurchaseData.size(); ++i) {
			PurchaseData data = new PurchaseData();
			try {
				JSONObject object = new JSONObject(inappPurchaseData.get(i));
				data.mProductId		= object.getString("productId");
				data.mOrderId		= object.getString("orderId");
				data.mPurchaseTime	= object.getInt("purchaseTime");	// 購入日時
				data.mPayload		= object.getString("developerPayload");
				data.mPurchaseToken = object.getString("purchaseToken");
				data.mPurchaseState = object.getInt("purchaseState");	// 購入状態
			} catch (JSONException e) {
				e.printStackTrace();
				// Unlike doGetItemInfo, a record that fails to parse is skipped and the rest are
				// still returned, so the result can be shorter than the reply.
				continue;
			}

			Utilities.addLog("item[" + i + "]: index = " + i + ", data=" + inappPurchaseData.get(i));

			// ItemsListに加える
			purchaesList.add(data);
		}

		// 商品が取得できたらイベント発行
		if (doesNotifyState == true && mCallback != null) {
			// An empty reply gives an empty list, not null; null is returned only on the failure
			// paths above.
			mCallback.notifyEvent(IABCallback.Event.GET_PURCHASES_OK, purchaesList);
		}

		return purchaesList;
	}

	/**
	 * ResponseCode取得
	 * @param intent
	 * @return
	 */
	public int getResponseCodeFromIntent(Intent intent) {
		// The code may arrive as Integer or Long; an absent code counts as OK (0) and any other
		// type throws. The Intent must carry extras, since getExtras() is dereferenced directly.
		Object responseCode = intent.getExtras().get("RESPONSE_CODE");
		if (responseCode == null) {
			// レスポンスコードなければ０
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			// The cast narrows the Long to int, keeping its low 32 bits.
			return (int) ((Long) responseCode).longValue();
		} else {
			throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
		}
	}

	/**
	 * Buyのレスポンスチェック
	 * @param data
	 * @return
	 */
	public boolean checkBillingResultIntent(Intent data) {
		// responseCodeを取得
		int responseCode = getResponseCodeFromIntent(data);
		// True only when the code is OK, both the purchase JSON and signature extras are present,
		// and Security.verifyPurchase accepts the pair; any missing piece gives false.
		if (responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData != null && dataSignature != null) {
				// 購入データの署名をライセンスキーで検証
				boolean verified = Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchaseData, dataSignature);
				if (verified) {
					// 問題ない場合
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Buyした時の結果はIntentで返ってくるので、それを解析してPerchaseDataにして返す
	 * @param data
	 * @return
	 */
	public PurchaseData getPurchaseDataFromIntent(Intent data) {
		PurchaseData ret = null;

		// INAPP_PURCHASE_DATAの取得
		String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");	// JSON文字列
		// Returns null when the purchase extra is absent or its JSON lacks any of the six fields,
		// otherwise a filled PurchaseData; signature checking is left to checkBillingResultIntent.
		if (purchaseDataString == null) {
			// データ無しの場合
			return ret;
		}

		Utilities.addLog("result of get INAPP_PURCHASE_DATA : " + purchaseDataString);

		ret = new PurchaseData();
		try {
			JSONObject object = new JSONObject(purchaseDataString);
			ret.mProductId 		= object.getString("productId");
			ret.mOrderId 		= object.getString("orderId");
			ret.mPurchaseTime 	= object.getInt("purchaseTime");
			ret.mPayload 		= object.getString("developerPayload");
			ret.mPurchaseToken 	= object.getString("purchaseToken");
			ret.mPurchaseState 	= object.getInt("purchaseState");
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Buyした項目をConsume（消費）する
	 * @param itemid
	 */
	public void consume(final String itemid) {
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "consume");
			return;
		}

		// 商品リストをサーバーからを取得
		ArrayList<PurchaseData> purchases = doGetPurchases(false);
		if (purchases == null) {
			Utilities.addLog("Failed to get purchases.");
			return;
		}
		
		String tokenId = null;

		// itemid
		for (int i = 0; i < purchases.size(); i++) {
			PurchaseData thisItem = purchases.get(i);

			// Takes the token of the first owned purchase whose product ID equals itemid exactly;
			// with no match nothing is consumed and no event is sent.
			if (thisItem.mProductId.compareTo(itemid) == 0) {
				// Purchase Tokenを保持
				tokenId = thisItem.mPurchaseToken;
                break;
			}
		}

		if (tokenId == null) {
			Utilities.addLog("Missing token id.");
			return;
		}
		
		// Consumeは通信なので非同期で実行する
		final String tokenId_tmp = tokenId;
		// The token is copied into a final local so the anonymous thread can capture it; only the
		// consume call runs on the new thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
                doConsume(tokenId_tmp, itemid);
            }
        };
		thread.start();
	}

	/**
	 * consume実行
	 * @param tokenId
	 * @param itemid
	 */
	public void doConsume(String tokenId, String itemid) {
		// Service connect チェック
		if (mBillingService == null) {
			Utilities.addLog("Not connected to billing service." + "doConsume");
			return;
		}

		// Consume実行
		try {
			// consumePurchase returns the response code directly rather than inside a Bundle.
			int responseCode = mBillingService.consumePurchase(3, mActivity.getPackageName(), tokenId);

			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				Utilities.addLog("got error @ consumePurchase responce code:" + responseCode);
			} else {
				Utilities.addLog("consumePurchase ok.");
			}

			// イベント発行
			if (mCallback != null) {
				// itemid is the parameter for both CONSUME_OK and CONSUME_ERROR, so the receiver
				// knows which product was handled; a RemoteException sends no event at all.
				mCallback.notifyEvent((responseCode == BILLING_RESPONSE_RESULT_OK)? 
						IABCallback.Event.CONSUME_OK : IABCallback.Event.CONSUME_ERROR,
						itemid);
			}
		} catch (RemoteException e) {
			Utilities.addLog("Got exception @ consumePurchase() " + e.getMessage());
		}
	}

	/**
	 * 設定価格の取得
	 * アイテムの商品情報取得時に保持した情報から価格を取り出す
	 * @param productId
	 * @return
	 */
	public String getProductPrice(String productId) {
		// Returns the display price string cached by doGetItemInfo, or null when that product's
		// details were never fetched or resetProductsList cleared them.
		int index = findProductsListById(productId);
		if (index == -1) {
			return null;
		}

		return mProductsList.get(index).mPriceString;
	}

	/**
	 * ヘルパ関数
	 * 商品IDからmProductsList内に該当するインデックスを取得する
	 * @param productId
	 * @return
	 */
	private int findProductsListById(String productId) {
		// 該当する商品を特定
		int index = -1;
		// Linear search for the first exact product ID match; -1 means not found, and both callers
		// check for it.
		for (int i = 0; i < mProductsList.size(); ++i) {
			if (mProductsList.get(i).mProductId.compareTo(productId) == 0) {
				// 発見！
				index = i;
				break;
			}
		}
		return index;
	}

	/* (非 Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Utilities.addLog("onServiceConnected()");
		// Converts the binder into the billing interface; from here on the request methods pass
		// their null check.
		mBillingService = IInAppBillingService.Stub.asInterface(service);
	}

	/* (非 Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Utilities.addLog("onServiceDisconnected()");
		// Nulling the stub when the connection is lost makes every request method return early
		// until the service connects again.
		mBillingService = null;
	}
}

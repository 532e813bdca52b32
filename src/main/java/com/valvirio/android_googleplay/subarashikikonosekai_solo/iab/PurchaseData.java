/*
 * Holds the fields parsed from one purchase JSON record; a purchase state never set stays -1.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

/**
 * 購入データJSONから取り出す情報
 *
 */
public class PurchaseData {
	public String mOrderId = null;
	public String mProductId = null;
	public int mPurchaseTime = 0;
	public int mPurchaseState = -1;	// 購入状態
	public String mPayload = null;
	public String mPurchaseToken = null;
}

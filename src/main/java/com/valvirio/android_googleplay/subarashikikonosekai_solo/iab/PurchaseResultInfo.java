/*
 * Pairs purchase data with its billing response code for a BUY_PRODUCT_END event.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

public class PurchaseResultInfo {
	PurchaseData mData;
	int mErrorCode;
	public PurchaseResultInfo(PurchaseData data, int error) {
		mData = data;
		mErrorCode = error;
	}
}

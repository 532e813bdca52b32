/*
 * Events the billing manager reports through notifyEvent, each with an event-specific parameter
 * such as a purchase list or item ID.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

/**
 * InAppBillingManagerのCallback
 *
 */
public interface IABCallback {
	
	enum Event {
		GET_PRODUCT_INFO_OK,
		GET_PRODUCT_INFO_ERROR,
		BUY_PRODUCT_END,
		GET_PURCHASES_OK,
		GET_PURCHASES_ERROR,
		CONSUME_OK,
		CONSUME_ERROR,
		
	};

	public void notifyEvent(IABCallback.Event eventType, Object param);
}

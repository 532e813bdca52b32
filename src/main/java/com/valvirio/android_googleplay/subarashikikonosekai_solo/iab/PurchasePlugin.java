/*
 * Bridges a game-side caller, which polls for status, and an IABManager, which reports billing
 * results through a callback. static_initialize must run first: it routes the manager's events to
 * notifyEventCallback and creates the restore list that the other calls use. The caller-facing
 * methods start a product query, a purchase or a restore and set shared static status;
 * notifyEventCallback then moves sPluginState bits and sTransactionState forward as events arrive.
 * A PDLC id is an index into PRODUCT_ID_LIST. Ids below 3 are consumed after purchase, and their
 * completion is saved in Preferences so that a later restore can still report it.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Preferences;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

import java.util.ArrayList;

public class PurchasePlugin {
	/* 非消費型購入の基底ID */
	protected static final int PDLCID_NOT_CONSUMABLE_BASE = 3;
	
	// plugin state and transaction state(global flag)
	// if a flag was turned on, plugin state be able to check.
	protected static final int STATE_OPEN = 1;
	/**
	 * Bit flags OR-ed into sPluginState. In the code shown, only static_initialize clears them.
	 */
	protected static final int STATE_GET_PRODUCT_INFOS = (1 << 1);
	protected static final int STATE_GET_PRODUCT_INFOS_ERROR = (1 << 2);
	protected static final int STATE_GET_PRODUCT_INFOS_COMPLETE = (1 << 3);
	protected static final int STATE_GET_PRODUCT_INFOS_RESTORED = (1 << 4);
	protected static final int STATE_BOOT_CONNECT_NETWORK = (1 << 20);
	
	/**
	 * Single values held in sTransactionState. Unlike the STATE_ constants, these are not bit
	 * flags.
	 */
	protected static final int TRANSACTION_STATUS_NONE = 0;
	protected static final int TRANSACTION_STATUS_PURCHASING = 1;
	protected static final int TRANSACTION_STATUS_PURCHASED = 2;
	protected static final int TRANSACTION_STATUS_ERROR = 3;
	protected static final int TRANSACTION_STATUS_RESTORED = 4;
	
	// managing in-app purchase
	protected static IABManager sIABManager = null;
	protected static int sPluginState = 0;
	protected static int sTransactionState = TRANSACTION_STATUS_NONE;
	/**
	 * While this is false, _getTransactionState returns TRANSACTION_STATUS_NONE whatever
	 * sTransactionState holds.
	 */
	protected static boolean sIsProcessingTransaction = false;
	protected static boolean sIsGetProducts = false;
	/**
	 * PDLC id of the last completed purchase; -1 when there is none or the purchase failed.
	 */
	protected static int sTargetPDLCID = -1;
	/**
	 * Bit n set means PDLC id n was restored. For example, twewy_cd01 is id 3 and sets 1 << 3 = 8.
	 */
	protected static int sRestoredPDLCFlag = 0;
	/**
	 * Consumable purchases found during a restore. They are consumed one at a time, and each is
	 * removed when its CONSUME_OK arrives.
	 */
	protected static ArrayList<PurchaseData> sRestoredConsumableList = null;
	
	// managing the pre-restore item.
	protected static Preferences sPreferences = null;
	
	// product ids 
	protected static final String PRODUCT_ID_000 = "twewy_item01";
	protected static final String PRODUCT_ID_001 = "twewy_item02";
	protected static final String PRODUCT_ID_002 = "twewy_item04";
	protected static final String PRODUCT_ID_CD001 = "twewy_cd01";
	protected static final String PRODUCT_ID_CD002 = "twewy_cd02";
	protected static final String PRODUCT_ID_CD003 = "twewy_cd03";
	protected static final String PRODUCT_ID_CD004 = "twewy_cd04";
	protected static final String PRODUCT_ID_CD005 = "twewy_cd05";
	protected static final String PRODUCT_ID_CD006 = "twewy_cd06";
	protected static final String PRODUCT_ID_CD007 = "twewy_cd07";
	protected static final String PRODUCT_ID_CD008 = "twewy_cd08";
	protected static final String PRODUCT_ID_CD009 = "twewy_cd09";
	// index in this list is the PDLC id
	protected static final String[] PRODUCT_ID_LIST = 
		{PRODUCT_ID_000, PRODUCT_ID_001, PRODUCT_ID_002, PRODUCT_ID_CD001,
			PRODUCT_ID_CD002, PRODUCT_ID_CD003, PRODUCT_ID_CD004, PRODUCT_ID_CD005,
			PRODUCT_ID_CD006, PRODUCT_ID_CD007, PRODUCT_ID_CD008, PRODUCT_ID_CD009};
	
	/**
	 * Must run before any other method, because every other method uses sIABManager or the static
	 * state set here.
	 */
	public static void static_initialize(IABManager iabManager, Preferences preferences){
		sPluginState = 0;
		sIABManager = iabManager;
		sIABManager.setCallback(new IABCallback() {
			@Override
			public void notifyEvent(Event event, Object param) {
				notifyEventCallback(event, param);
			}
		});
		sRestoredConsumableList = new ArrayList<PurchaseData>();
		sPreferences = preferences;
	}
	
	public static void _openInAppPurchaseHelper(){
		Utilities.addLog("_openInAppPurchaseHelper() called");
		sIABManager.bind();
		// Records whether a network was available at the moment the helper was opened.
		if (Utilities.checkNetworkEnable()) {
			sPluginState |= STATE_BOOT_CONNECT_NETWORK;
		}
		sPluginState |= STATE_OPEN;
	}
	
	public static void _closeInAppPurchaseHelper(){
		Utilities.addLog("_closeInAppPurchaseHelper() called");
		sIABManager.unbind();
	}
	
	public static void _pauseNotifier(boolean inIsPause){
		Utilities.addLog("_pauseNotifier(" + inIsPause + ") called");
	}
	
	public static void _stopInAppPurchaseHelper(){
		Utilities.addLog("_stopInAppPurchaseHelper() called");
	}
	
	public static boolean _isCheckEnableNetwork(){
		return Utilities.checkNetworkEnable();
	}
	
	public static boolean _isCheckEnableInAppPurchase(){
		// TODO Android版はどうする？
		return true;
	}
	
	public static int _getPluginState(){
		Utilities.addLog("_getPluginState() called. sPluginState=" + sPluginState);
		return sPluginState;
	}
	
	public static void _getProductInfo(){
		Utilities.addLog("_getProductInfo() called");
		sTransactionState = TRANSACTION_STATUS_NONE;
		sPluginState |= STATE_GET_PRODUCT_INFOS;
		
		// Passing -1 asks for all 12 product ids. The result arrives later as GET_PRODUCT_INFO_OK
		// or GET_PRODUCT_INFO_ERROR.
		ArrayList<String> list = getProductIdAsArrayList(-1);
		sIABManager.resetProductsList();
		sIABManager.itemInfo(list);
	}
	
	public static boolean _isGetProductInfo(){
		Utilities.addLog("_isGetProductInfo() called. sIsGetProducts=" + sIsGetProducts);
		return sIsGetProducts;
	}
	
	public static String _getProductPrice(int inIndex){
		Utilities.addLog("_getProductPrice(" + inIndex + ") called");
		// inIndex is a PDLC id. Any value outside 0 to 11 throws ArrayIndexOutOfBoundsException.
		return sIABManager.getProductPrice(PRODUCT_ID_LIST[inIndex]);
	}
	
	public static void _inAppPurchaseStart(String productId){
		Utilities.addLog("_inAppPurchaseStart(" + productId + ") called");
		sIsProcessingTransaction = true;
		sTransactionState = TRANSACTION_STATUS_PURCHASING;
		int result = sIABManager.requestBuy(productId);
		// An OK result means the buy request was accepted. Any other result fails the transaction
		// immediately.
		if (result == IABManager.BILLING_RESPONSE_RESULT_OK) {
			// The outcome of the purchase is reported later through a BUY_PRODUCT_END event.
			sIABManager.commitBuy();
		}
		else {
			sTransactionState = TRANSACTION_STATUS_ERROR;
			sTargetPDLCID = -1;
		}
	}
	
	public static void _inAppPurchaseStart(int inIndex){
		_inAppPurchaseStart(PRODUCT_ID_LIST[inIndex]);
	}
	
	public static void _restoreStart(){
		Utilities.addLog("_restoreStart() called");
		sIsProcessingTransaction = true;
		// Clears leftovers from an earlier restore so they are not consumed again.
		sRestoredConsumableList.clear();
		// Runs on a separate thread so that waiting for the service connection does not block the
		// caller.
		Thread thread = new Thread() {
			public void run() {
				// wait up to 30 sec. for the service connection
				long start = System.currentTimeMillis();
				sIABManager.bind();
				// Polls without sleeping. If the 30 s limit passes, getPurchases is never called,
				// no restore event follows, and sTransactionState keeps its current value.
				while (!sIABManager.isConnectedToService()) {
					long now = System.currentTimeMillis();
					if (now - start > 30000L) {
						return;
					}
				}
				sIABManager.getPurchases();
			}
		};
		thread.start();
	}
	
	public static int _getTransactionState() {
		if (sIsProcessingTransaction == false) {
			return TRANSACTION_STATUS_NONE;
		}
		return sTransactionState;
	}
	
	public static void _resetTransaction() {
		Utilities.addLog("_resetTransaction() called");
		sIsProcessingTransaction = false;
		sTransactionState = TRANSACTION_STATUS_NONE;
		sTargetPDLCID = -1;
		sRestoredPDLCFlag = 0;
	}
	
	public static int _getCompletePDLCID() {
		Utilities.addLog("_getCompletePDLCID() called. sTargetPDLCID=" + sTargetPDLCID);
		// Reading the id also deletes the saved pending id, so a later restore does not report
		// this purchase again.
		sPreferences.remove(Preferences.PREFID_PURCHASED_PDLCID);
		Utilities.addLog("PurchasePlugin:_getCompletePDLCID reset flags");
		return sTargetPDLCID;
	}
	
	public static int _getRestoredPDLCFlag() {
		Utilities.addLog("_getRestoredPDLCFlag() called. sRestoredPDLCFlag=" + sRestoredPDLCFlag);
		sPreferences.remove(Preferences.PREFID_PURCHASED_PDLCID);
		// Deletes both saved pending records once the caller has collected the restore result.
		sPreferences.remove(Preferences.PREFID_RESTORED_PDLCFLAGS);
		Utilities.addLog("PurchasePlugin:_getRestoredPDLCFlag reset flags");
		return sRestoredPDLCFlag;
	}
	
	private static void notifyEventCallback(IABCallback.Event event, Object param){
		Utilities.addLog("notifyStateCallback() called. event=" + event);
		if (event == IABCallback.Event.GET_PRODUCT_INFO_OK) {
			sPluginState |= STATE_GET_PRODUCT_INFOS_COMPLETE;
			sIsGetProducts = true;
		}
		else if (event == IABCallback.Event.GET_PRODUCT_INFO_ERROR) {
			sPluginState |= STATE_GET_PRODUCT_INFOS_ERROR;
		}
		else if (event == IABCallback.Event.BUY_PRODUCT_END) {
			PurchaseResultInfo purchaseResult = (PurchaseResultInfo)param;
			if (purchaseResult.mErrorCode == IABManager.BILLING_RESPONSE_RESULT_OK) {
				String productId = purchaseResult.mData.mProductId;
				// For a consumable, completion waits for CONSUME_OK; a non-consumable counts as
				// purchased right away.
				if (isConsumable(productId)) {
					sIABManager.consume(productId);
				}
				else {
					sTargetPDLCID = getPDlcIdByProductId(productId);
					sTransactionState = TRANSACTION_STATUS_PURCHASED;
				}
			} 
			// error handling
			else {
				Utilities.addLog("notified BUY_PRODUCT_END() with error:" + purchaseResult.mErrorCode);
				sTransactionState = TRANSACTION_STATUS_ERROR;
				sTargetPDLCID = -1;
			}
		}
		else if (event == IABCallback.Event.GET_PURCHASES_OK) {
			ArrayList<PurchaseData> dataList = (ArrayList<PurchaseData>)param;
			for (PurchaseData data : dataList) {
				if (isConsumable(data.mProductId)) {
					sRestoredConsumableList.add(data);
				}
				else {
					int index = getPDlcIdByProductId(data.mProductId);
					sRestoredPDLCFlag |= (1 << index);
				}
			}
			
			// reqest consume
			if (sRestoredConsumableList.size() > 0) {
				PurchaseData data = sRestoredConsumableList.get(0);
				sIABManager.consume(data.mProductId);
			}
			// restored complete
			else {
				// set preserved pdlc id
				int id = sPreferences.getInt(Preferences.PREFID_PURCHASED_PDLCID, -1);
				if (id != -1) {
					Utilities.addLog("PurchasePlugin: set restore pending item:" + id);
					sRestoredPDLCFlag |= (1<<id);
				}
				// set preserved pdlc flags
				int flags = sPreferences.getInt(Preferences.PREFID_RESTORED_PDLCFLAGS, 0);
				if (flags != 0) {
					Utilities.addLog("PurchasePlugin: set restore pending flags:" + flags);
					sRestoredPDLCFlag |= flags;
				}
				sTransactionState = TRANSACTION_STATUS_RESTORED;
			}
		}
		else if (event == IABCallback.Event.GET_PURCHASES_ERROR) {
			sTransactionState = TRANSACTION_STATUS_ERROR;
		}
		else if (event == IABCallback.Event.CONSUME_OK) {
			String productId = (String) param;
			
			// restoring mode
			if (sRestoredConsumableList.size() != 0) {
				for (int i = 0; i < sRestoredConsumableList.size(); i++) {
					PurchaseData data = sRestoredConsumableList.get(i);
					// Only the first matching entry is removed, because the loop breaks right
					// after it.
					if (data.mProductId.compareTo(productId) == 0) {
						// 成功リストへ移行
						int index = getPDlcIdByProductId(productId);
						sRestoredPDLCFlag |= (1 << index);
						sRestoredConsumableList.remove(i);
						// 成功したよ情報を更新する
						int flags = sPreferences.getInt(Preferences.PREFID_RESTORED_PDLCFLAGS, 0);
						flags |= (1 << index);
						sPreferences.setInt(Preferences.PREFID_RESTORED_PDLCFLAGS, flags);
						break;
					}
				}
				
				// まだ行けるよ
				if (sRestoredConsumableList.size() > 0) {
					PurchaseData data = sRestoredConsumableList.get(0);
					sIABManager.consume(data.mProductId);
				}
				// 全部行ったよ
				else {
					// set preserved pdlc id
					int id = sPreferences.getInt(Preferences.PREFID_PURCHASED_PDLCID, -1);
					// Same merge as at the end of GET_PURCHASES_OK, run here after the last
					// consume in the list.
					if (id != -1) {
						Utilities.addLog("PurchasePlugin: set restore pending item:" + id);
						sRestoredPDLCFlag |= (1<<id);
					}
					// set preserved pdlc flags
					int flags = sPreferences.getInt(Preferences.PREFID_RESTORED_PDLCFLAGS, 0);
					if (flags != 0) {
						Utilities.addLog("PurchasePlugin: set restore pending flags:" + flags);
						sRestoredPDLCFlag |= flags;
					}
					sTransactionState = TRANSACTION_STATUS_RESTORED;
				}
			}
			// purchase mode
			else {
				if (isConsumable(productId)) {
					sTargetPDLCID = getPDlcIdByProductId(productId);
					Utilities.addLog("PurchasePlugin write target PDLCID:" + sTargetPDLCID);
					// The id stays saved until _getCompletePDLCID removes it, so an uncollected
					// purchase reappears on the next restore.
					sPreferences.setInt(Preferences.PREFID_PURCHASED_PDLCID, sTargetPDLCID);
				}
				sTransactionState = TRANSACTION_STATUS_PURCHASED;
			}
		}
		else if (event == IABCallback.Event.CONSUME_ERROR) {
			// A failed consume also fails the transaction and clears the target id.
			sTransactionState = TRANSACTION_STATUS_ERROR;
			sTargetPDLCID = -1;
		}
	}
	
	// consumable check: ids below the non-consumable base are consumable.
	protected static boolean isConsumable(String productId) {
		// An unknown product id maps to -1, which is below 3, so it counts as consumable.
		if (getPDlcIdByProductId(productId) < PDLCID_NOT_CONSUMABLE_BASE) {
			return true;
		}
		return false; 
	}
	
	protected static ArrayList<String> getProductIdAsArrayList(int pdlcId) {
		ArrayList<String> list = new ArrayList<String>();
		// Any id of -1 or lower selects the whole list. A non-negative id adds just that one
		// product id.
		if (pdlcId > -1) {
			list.add(PRODUCT_ID_LIST[pdlcId]);
			Utilities.addLog("pdlcId > -1:" + pdlcId);
		}
		else {
			for(int i=0; i < PRODUCT_ID_LIST.length; i++) {
				list.add(PRODUCT_ID_LIST[i]);
				Utilities.addLog("pdlcId == -1:" + pdlcId);
			}
		}
		return list;
	}
	
	/**
	 * Linear search for an exact string match, returning the index or -1 when no entry matches.
	 */
	protected static int getPDlcIdByProductId(String productId) {
		for (int i=0;	i < PRODUCT_ID_LIST.length; i++) {
			if (PRODUCT_ID_LIST[i].compareTo(productId) == 0) {
				return i;
			}
		}
		return -1;
	}
}

/*
 * Builds the Bluetooth and billing managers when the activity is created and links each to the
 * static plugin the game calls. It also starts a licence check, and any answer other than OK
 * finishes the activity. It registers itself in Utilities before anything else, so the helpers
 * there can reach it. Answers to the activities it starts come back through onActivityResult and
 * are routed by request code. Codes 1 and 2 go to the Bluetooth manager. Code 100 is turned into a
 * PurchaseResultInfo and sent to the callback given through setIABCallback.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothManager;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothPlugin;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.IABCallback;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.IABManager;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.PurchasePlugin;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.PurchaseResultInfo;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.lvl.LicenseManager;

/**
 * The start: creates the managers, hands them to the plugins that the game calls, and passes
 * the answers of the requests they start back to them.
 */
public class MainActivity extends Activity {
	// request codes used by BluetoothManager and IABManager
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_DISCOVERABLE_BT = 2;
	private static final int REQUEST_BUY = 100;

	private BluetoothManager mBluetoothManager;
	private IABManager mIABManager;
	/**
	 * Receives BUY_PRODUCT_END for every checkout answer; it is set from outside through
	 * setIABCallback, and the tests find it set once launch has returned.
	 */
	private IABCallback mIABCallback;
	private LicenseManager mLicenseManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.setMainActivity(this);

		mBluetoothManager = new BluetoothManager(this);
		BluetoothPlugin plugin = BluetoothPlugin.static_initialize();
		// The manager and the plugin each keep a reference to the other, so plugin calls reach
		// this activity's manager.
		mBluetoothManager.initialize(1, plugin);
		plugin.setBluetoothManager(mBluetoothManager);

		mIABManager = new IABManager(this);
		PurchasePlugin.static_initialize(mIABManager, new Preferences(this));

		// The handler runs on the main looper, where finish() may be called; any result but OK, a
		// network error included, closes the activity.
		mLicenseManager = new LicenseManager(this, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 != LicenseManager.LICENSE_VERIFY_RESULT_OK) {
					Utilities.addLog("License check failed. result=" + msg.arg1);
					finish();
				}
			}
		});
		mLicenseManager.doCheck();
	}

	@Override
	protected void onDestroy() {
		mLicenseManager.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// Only RESULT_OK counts as enabled; a refusal or any other code is reported as false.
			mBluetoothManager.notifyBluetoothEnabled(resultCode == RESULT_OK);
			break;
		case REQUEST_DISCOVERABLE_BT:
			// Allowed answers carry the discoverable duration, refused ones RESULT_CANCELED.
			if (resultCode == RESULT_CANCELED) {
				mBluetoothManager.closeAll();
			} else {
				mBluetoothManager.startServerAccept();
			}
			break;
		case REQUEST_BUY:
			PurchaseResultInfo info;
			if (mIABManager.checkBillingResultIntent(data)) {
				info = new PurchaseResultInfo(mIABManager.getPurchaseDataFromIntent(data), IABManager.BILLING_RESPONSE_RESULT_OK);
			} else {
				int responseCode = mIABManager.getResponseCodeFromIntent(data);
				// When the intent fails the check but its response code still reads OK, ERROR is
				// sent instead, so the callback never gets OK with null purchase data.
				info = new PurchaseResultInfo(null, (responseCode != IABManager.BILLING_RESPONSE_RESULT_OK) ? responseCode : IABManager.BILLING_RESPONSE_RESULT_ERROR);
			}
			mIABCallback.notifyEvent(IABCallback.Event.BUY_PRODUCT_END, info);
			// Cleared only after the callback has been told, whatever the outcome.
			mIABManager.resetPendingIntent();
			break;
		default:
			break;
		}
	}

	public BluetoothManager getBluetoothManager() {
		return mBluetoothManager;
	}

	public void setIABCallback(IABCallback callback) {
		mIABCallback = callback;
	}
}

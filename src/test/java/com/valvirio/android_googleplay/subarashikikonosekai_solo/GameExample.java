package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothPlugin;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.PurchasePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game's part under Robolectric: starts the app, then calls the plugins' static
 * methods as the game's scripts do and prints each answer. Run it with
 * mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		BillingServiceStandIn billing = TestSupport.bindBilling();
		String[] productIds = ReflectionHelpers.getStaticField(PurchasePlugin.class, "PRODUCT_ID_LIST");
		for (int i = 0; i < productIds.length; i++) {
			billing.addProduct(productIds[i], "$" + (i + 1) + ".00", (i + 1) * 1000000, "USD");
		}
		MainActivity activity = TestSupport.launch();
		System.out.println("licence refused, activity finishing: " + activity.isFinishing());

		PurchasePlugin._openInAppPurchaseHelper();
		// The billing service connects when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("_getPluginState: " + PurchasePlugin._getPluginState());
		PurchasePlugin._getProductInfo();
		TestSupport.waitFor(PurchasePlugin::_isGetProductInfo);
		for (int i = 0; i < productIds.length; i++) {
			System.out.println("_getProductPrice(" + i + "): " + PurchasePlugin._getProductPrice(i));
		}

		// Host a game: the user turns Bluetooth on and lets the device be discovered.
		BluetoothPlugin._searchPeer(1, "Host");
		System.out.println("_getPickerStatus while asking to enable Bluetooth: " + BluetoothPlugin._getPickerStatus());
		BluetoothAdapter.getDefaultAdapter().enable();
		TestSupport.answer(activity, 1, Activity.RESULT_OK, null);
		TestSupport.answer(activity, 2, 300, null);
		System.out.println("_getPickerStatus while waiting for a peer: " + BluetoothPlugin._getPickerStatus());
		BluetoothPlugin._finalizeComm();
		System.out.println("_getPickerStatus after _finalizeComm: " + BluetoothPlugin._getPickerStatus());
		PurchasePlugin._closeInAppPurchaseHelper();
	}
}

/*
 * Launches MainActivity under Robolectric and checks the links it makes: the activity registered
 * in Utilities, BluetoothPlugin using the activity's manager, the purchase callback reaching
 * PurchasePlugin, and the manifest's two Bluetooth receivers. It also checks that launching
 * finishes the activity after the licence check, and records which result codes LicenseManager
 * posts for the checker callbacks.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothFoundReceiver;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothPlugin;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.bt.BluetoothStateReceiver;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.IABCallback;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.PurchasePlugin;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.lvl.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchJoinsTheManagersAndPlugins() {
		MainActivity activity = TestSupport.launch();
		assertSame(activity, Utilities.getMainActivity());

		// The plugin's search runs through the activity's manager, whose requests reach the activity.
		BluetoothPlugin._searchPeer(2, "Child");
		// With the adapter off, the search first asks to enable Bluetooth, so the activity's first
		// started request carries code 1.
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// The plugin instance is private and static, so it is read by reflection.
		Object plugin = ReflectionHelpers.getStaticField(BluetoothPlugin.class, "sInstance");
		assertSame(activity.getBluetoothManager(), ReflectionHelpers.getField(plugin, "mBluetoothManager"));

		// The purchase results that the activity hands on reach PurchasePlugin.
		IABCallback callback = ReflectionHelpers.getField(activity, "mIABCallback");
		// A null info is enough for this event, which sets bit 2 of the plugin state.
		callback.notifyEvent(IABCallback.Event.GET_PRODUCT_INFO_ERROR, null);
		assertEquals(1 << 2, PurchasePlugin._getPluginState() & (1 << 2));

		// The manifest declares both Bluetooth receivers.
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// get(0) takes the first receiver matched for each action.
		assertTrue(application.getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).get(0) instanceof BluetoothFoundReceiver);
		assertTrue(application.getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).get(0) instanceof BluetoothStateReceiver);
	}

	@Test
	public void refusedLicenceFinishesTheActivity() {
		// setup() runs create, start and resume; the licence check does not answer OK here, so the
		// handler has already called finish().
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(controller.get().isFinishing());
		// Destroying runs onDestroy, which releases the licence manager.
		controller.destroy();
	}

	@Test
	public void licenceResultRules() {
		MainActivity activity = TestSupport.launch();
		List<Integer> results = new ArrayList<Integer>();
		// A second manager whose handler records each arg1 instead of finishing.
		LicenseManager manager = new LicenseManager(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.arg1);
			}
		});
		manager.doCheck();
		// The checker callback is private; driving it by hand feeds it chosen answers.
		LicenseCheckerCallback callback = ReflectionHelpers.getField(manager, "mLicenseCheckerCallback");
		callback.dontAllow(Policy.RETRY);
		callback.applicationError(1);
		callback.allow(0);
		// The posted messages reach the handler only when the main looper runs; the list then
		// holds four results, one more than the three callbacks driven here, and only the last is
		// OK.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(LicenseManager.LICENSE_VERIFY_RESULT_INVALID,
				LicenseManager.LICENSE_VERIFY_RESULT_NETWORK_ERROR, LicenseManager.LICENSE_VERIFY_RESULT_INVALID,
				LicenseManager.LICENSE_VERIFY_RESULT_OK), results);
	}
}

package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * What the tests and the example share: the start, the billing stand-in bound where IABManager
 * looks for it, the user's answers to the activity's requests, and waiting for the plugins'
 * background work.
 */
public class TestSupport {

	public static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Call before launch(): the stand-in answers IABManager.bind(). */
	public static BillingServiceStandIn bindBilling() {
		Application application = RuntimeEnvironment.getApplication();
		BillingServiceStandIn billing = new BillingServiceStandIn(application);
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return billing;
	}

	/** Answers the activity's next request, as the user or the system would. */
	public static void answer(MainActivity activity, int requestCode, int resultCode, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}

package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.MainActivity;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.Preferences;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.TestSupport;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.libs.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * In-app purchases through PurchasePlugin's static methods, as the game calls them, against the
 * billing service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
	private BillingServiceStandIn mBilling;
	private MainActivity mActivity;
	private Preferences mPreferences;

	@Before
	public void setUp() {
		mBilling = TestSupport.bindBilling();
		for (int i = 0; i < PurchasePlugin.PRODUCT_ID_LIST.length; i++) {
			// Index i gets the price JPY (i+1)*100 and (i+1)*100000000 micros, e.g. index 11 gives
			// JPY 1200.
			mBilling.addProduct(PurchasePlugin.PRODUCT_ID_LIST[i], "JPY " + (i + 1) * 100, (i + 1) * 100000000, "JPY");
		}
		mActivity = TestSupport.launch();
		mPreferences = new Preferences(mActivity);
		// Clears any transaction left in the static plugin by an earlier test.
		PurchasePlugin._resetTransaction();
		PurchasePlugin._openInAppPurchaseHelper();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForTransaction(int state) throws InterruptedException {
		TestSupport.waitFor(() -> PurchasePlugin._getTransactionState() == state);
	}

	/** Starts the checkout of a product; returns the checkout's intent. */
	private Intent startPurchase(int pdlcId) {
		PurchasePlugin._inAppPurchaseStart(pdlcId);
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_PURCHASING, PurchasePlugin._getTransactionState());
		ShadowActivity.IntentForResult checkout = shadowOf(mActivity).getNextStartedActivityForResult();
		// 100 is MainActivity's REQUEST_BUY.
		assertEquals(100, checkout.requestCode);
		return checkout.intent;
	}

	/** How many purchases the billing service still holds. */
	private int ownedCount() {
		// Counts the entries of the service's INAPP_PURCHASE_DATA_LIST.
		return mBilling.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	/** What MainActivity hands on for a checkout whose signature verified. */
	private void verifiedCheckout(Intent checkout) {
		PurchaseData data = PurchasePlugin.sIABManager.getPurchaseDataFromIntent(mBilling.checkoutAnswer(checkout));
		IABCallback callback = ReflectionHelpers.getField(mActivity, "mIABCallback");
		callback.notifyEvent(IABCallback.Event.BUY_PRODUCT_END, new PurchaseResultInfo(data, 0));
	}

	@Test
	public void openBindsAndSetsTheStateCloseUnbinds() {
		// With a network present, the open sets both bits.
		assertEquals(PurchasePlugin.STATE_OPEN | PurchasePlugin.STATE_BOOT_CONNECT_NETWORK, PurchasePlugin._getPluginState());
		assertTrue(PurchasePlugin.sIABManager.isConnectedToService());
		assertTrue(PurchasePlugin._isCheckEnableNetwork());
		assertTrue(PurchasePlugin._isCheckEnableInAppPurchase());
		PurchasePlugin._pauseNotifier(true);
		PurchasePlugin._stopInAppPurchaseHelper();
		PurchasePlugin._closeInAppPurchaseHelper();
		// sIABManager is the service connection that the close unbinds.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(PurchasePlugin.sIABManager));

		// Without a network the open leaves the network bit off.
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(PurchasePlugin._isCheckEnableNetwork());
		// Initialized again with the same manager and preferences, the plugin opens a second time;
		// its state is then exactly STATE_OPEN, with no network bit.
		PurchasePlugin.static_initialize(PurchasePlugin.sIABManager, mPreferences);
		PurchasePlugin._openInAppPurchaseHelper();
		assertEquals(PurchasePlugin.STATE_OPEN, PurchasePlugin._getPluginState());
	}

	@Test
	public void pricesComeFromTheServiceAndAnErrorAnswerSetsTheErrorBit() throws Exception {
		PurchasePlugin._getProductInfo();
		// The answer comes later, so the test waits for the completion bit.
		TestSupport.waitFor(() -> (PurchasePlugin._getPluginState() & PurchasePlugin.STATE_GET_PRODUCT_INFOS_COMPLETE) != 0);
		assertTrue(PurchasePlugin._isGetProductInfo());
		assertEquals("JPY 100", PurchasePlugin._getProductPrice(0));
		assertEquals("JPY 1200", PurchasePlugin._getProductPrice(11));

		mBilling.setBillingAvailable(false);
		PurchasePlugin._getProductInfo();
		TestSupport.waitFor(() -> (PurchasePlugin._getPluginState() & PurchasePlugin.STATE_GET_PRODUCT_INFOS_ERROR) != 0);
		// After the error answer, no price is available for index 0.
		assertNull(PurchasePlugin._getProductPrice(0));
	}

	@Test
	public void canceledUnknownOrUnverifiedCheckoutsEndInError() {
		Intent checkout = startPurchase(0);
		shadowOf(mActivity).receiveResult(checkout, Activity.RESULT_CANCELED, mBilling.checkoutAnswer(checkout));
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_ERROR, PurchasePlugin._getTransactionState());

		// An id missing from the list ends in ERROR right away.
		PurchasePlugin._inAppPurchaseStart("unknown_item");
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_ERROR, PurchasePlugin._getTransactionState());

		// The stand-in's signature is not the app's: the key in the code refuses it.
		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[3]);
		checkout = startPurchase(3);
		// The check of that data fails, so MainActivity sends a non-OK code with no data; no
		// completed id is left, and _getCompletePDLCID gives -1.
		shadowOf(mActivity).receiveResult(checkout, Activity.RESULT_OK, mBilling.checkoutAnswer(checkout));
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_ERROR, PurchasePlugin._getTransactionState());
		assertEquals(-1, PurchasePlugin._getCompletePDLCID());
	}

	@Test
	public void verifiedConsumableIsConsumedNonConsumablePurchasedAtOnce() throws Exception {
		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[1]);
		verifiedCheckout(startPurchase(1));
		// Index 1 is consumed, and PURCHASED comes only after the service no longer holds it.
		waitForTransaction(PurchasePlugin.TRANSACTION_STATUS_PURCHASED);
		// While the game has not collected it, its id stays saved in the preferences.
		assertEquals(1, mPreferences.getInt(Preferences.PREFID_PURCHASED_PDLCID, -1));
		assertEquals(0, ownedCount());
		// Collecting the id removes the saved one, so the default -1 comes back.
		assertEquals(1, PurchasePlugin._getCompletePDLCID());
		assertEquals(-1, mPreferences.getInt(Preferences.PREFID_PURCHASED_PDLCID, -1));
		PurchasePlugin._resetTransaction();
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_NONE, PurchasePlugin._getTransactionState());

		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[4]);
		verifiedCheckout(startPurchase(4));
		// Index 4 reaches PURCHASED within the callback, without waiting, and stays owned.
		assertEquals(PurchasePlugin.TRANSACTION_STATUS_PURCHASED, PurchasePlugin._getTransactionState());
		assertEquals(4, PurchasePlugin._getCompletePDLCID());
		assertEquals(1, ownedCount());
	}

	@Test
	public void restoreConsumesOwnedConsumablesAndMergesTheSavedOnes() throws Exception {
		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[0]);
		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[2]);
		mBilling.recordPurchase(PurchasePlugin.PRODUCT_ID_LIST[5]);
		// A purchase not yet collected, saved as id 1, and earlier restored flags with bit 7 set.
		mPreferences.setInt(Preferences.PREFID_PURCHASED_PDLCID, 1);
		mPreferences.setInt(Preferences.PREFID_RESTORED_PDLCFLAGS, 1 << 7);
		PurchasePlugin._restoreStart();
		waitForTransaction(PurchasePlugin.TRANSACTION_STATUS_RESTORED);
		// The owned indices 0, 2 and 5, the saved id 1 and the saved bit 7 merge into one mask:
		// 1+2+4+32+128 = 167.
		assertEquals((1 << 0) | (1 << 1) | (1 << 2) | (1 << 5) | (1 << 7), PurchasePlugin._getRestoredPDLCFlag());
		// The restored flags saved earlier are cleared once merged, and of the three owned
		// purchases only one is left with the service.
		assertEquals(0, mPreferences.getInt(Preferences.PREFID_RESTORED_PDLCFLAGS, 0));
		assertEquals(1, ownedCount());
	}

	@Test
	public void securityAcceptsOnlyAValidSignatureForTheKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		String data = "{\"productId\":\"item\",\"purchaseState\":0}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

		assertTrue(Security.verifyPurchase(key, data, signature));
		// Changing purchaseState from 0 to 1 breaks the signature.
		assertFalse(Security.verifyPurchase(key, data.replace('0', '1'), signature));
		String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
		assertFalse(Security.verifyPurchase(otherKey, data, signature));
		// A key string that does not decode to a valid key gives false instead of throwing, since
		// verifyPurchase catches decoding and key errors.
		assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature));
		// An empty signature is refused before any decoding.
		assertFalse(Security.verifyPurchase(key, data, ""));
	}
}

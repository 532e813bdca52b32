/*
 * Stand-in for Google Play's licence library (com.google.android.vending.licensing), which no
 * registry serves: only what LicenseManager uses. It stands for the licence server too, and
 * always refuses: every check ends in dontAllow(Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy() {
	}
}

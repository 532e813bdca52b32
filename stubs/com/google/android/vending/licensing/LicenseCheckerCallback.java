/*
 * Stand-in for Google Play's licence library (com.google.android.vending.licensing), which no
 * registry serves: only what LicenseManager uses.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}

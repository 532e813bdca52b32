/*
 * Stand-in for Google Play's licence library (com.google.android.vending.licensing), which no
 * registry serves: only what LicenseManager uses.
 */
package com.google.android.vending.licensing;

public interface Policy {
	// the licence server gave no answer; the check may be retried
	int RETRY = 1;
	// the licence server says this user holds no licence
	int NOT_LICENSED = 2;
}

/*
 * Stand-in for Google Play's licence library (com.google.android.vending.licensing), which no
 * registry serves: only what LicenseManager uses. Nothing is stored, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}

/*
 * Stand-in for Google Play's licence library (com.google.android.vending.licensing), which no
 * registry serves: only what LicenseManager uses. It keeps no licence answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}

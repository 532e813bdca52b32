package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across launches in the app's SharedPreferences.
 */
public class Preferences {
	private static final String PREFERENCES_NAME = "preferences";

	// PDLC id of a consumable purchased but not yet collected by the game
	public static final String PREFID_PURCHASED_PDLCID = "purchased_pdlcid";
	// PDLC flags of consumables consumed by a restore but not yet collected by the game
	public static final String PREFID_RESTORED_PDLCFLAGS = "restored_pdlcflags";

	private SharedPreferences mPreferences;

	public Preferences(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	public void setInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public void remove(String key) {
		mPreferences.edit().remove(key).apply();
	}
}

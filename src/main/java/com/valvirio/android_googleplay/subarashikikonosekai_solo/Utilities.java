/*
 * Static helpers for the plugins: debug logging, the app's label, an OK/cancel dialog, a network
 * check and hex encoding. All but addLog and byteArrayToHexString go through the activity stored
 * by setMainActivity, so they need MainActivity.onCreate to have run.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Helpers shared by the plugins. MainActivity registers itself here when it is created.
 */
public class Utilities {
	private static final String TAG = "Utilities";

	/**
	 * Null until an activity registers; each later call replaces it.
	 */
	private static MainActivity sMainActivity = null;

	public static void setMainActivity(MainActivity activity) {
		sMainActivity = activity;
	}

	public static MainActivity getMainActivity() {
		return sMainActivity;
	}

	public static void addLog(String msg) {
		// Logs at debug level under the tag Utilities, which the tests search.
		Log.d(TAG, msg);
	}

	public static String getApplicationName() {
		return sMainActivity.getApplicationInfo().loadLabel(sMainActivity.getPackageManager()).toString();
	}

	public static void showMessageOkCancel(String title, String message,
			String okLabel, DialogInterface.OnClickListener okListener,
			String cancelLabel, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(sMainActivity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okLabel, okListener)
				.setNegativeButton(cancelLabel, cancelListener)
				.show();
	}

	public static boolean checkNetworkEnable() {
		ConnectivityManager manager = (ConnectivityManager) sMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager returns null, which gives false.
		return info != null && info.isConnected();
	}

	/**
	 * Encodes the first length bytes as two uppercase hex digits each, e.g. {10, -1} with length 2
	 * gives 0AFF; length must not exceed data.length.
	 */
	public static String byteArrayToHexString(byte[] data, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(String.format("%02X", data[i]));
		}
		return builder.toString();
	}
}

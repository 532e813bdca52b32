/*
 * Base thread for the client and server threads. It holds the manager, the manager's adapter and
 * the activity, and sends log messages to the UI thread.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

public class ConnectionThread extends Thread {
	protected Activity mActivity = null;
	protected BluetoothManager mBluetoothManager = null;
	protected BluetoothAdapter mBluetoothAdapter = null;
	
	public ConnectionThread(BluetoothManager manager, Activity activity) {
		mBluetoothManager = manager;
		mBluetoothAdapter = manager.getBluetoothAdapter();
		mActivity = activity;
	}
	
	/**
	 * Posts to the UI thread so Utilities.addLog runs there, whichever thread logs.
	 */
	protected void addLog(final String msg) {
	    mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utilities.addLog(msg);
			}
		});
	}
}

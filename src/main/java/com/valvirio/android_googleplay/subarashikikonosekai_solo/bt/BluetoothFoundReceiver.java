/*
 * Handles discovery broadcasts. Each found device that has both a name and an address is logged
 * and added to the main activity's BluetoothManager. Other devices are logged and skipped, and
 * other actions are ignored.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

public class BluetoothFoundReceiver extends BroadcastReceiver {
	/**
	 * Not read by onReceive, which looks the manager up through the main activity on every
	 * broadcast.
	 */
	protected BluetoothManager mManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			try {
				BluetoothManager manager = Utilities.getMainActivity().getBluetoothManager();
				String deviceName = device.getName();
				String deviceAddress = device.getAddress();
				Utilities.addLog("Detected device:" + deviceName + "@" + deviceAddress);
				if (deviceName != null && deviceAddress != null) {
					manager.addDevice(device);
				} else {
					Utilities.addLog("Skipping adding device because device name or address is unavailable.");
				}
			} catch (NullPointerException e) {
				Utilities.addLog("Skipping adding device." + e.getMessage());
			}
		}
	}
}

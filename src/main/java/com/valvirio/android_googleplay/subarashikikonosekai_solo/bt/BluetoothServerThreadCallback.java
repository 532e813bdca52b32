/*
 * Receives each accepted socket with a named, addressed device, on the UI thread.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.bluetooth.BluetoothSocket;

public interface BluetoothServerThreadCallback {
	public void notifyDeviceConnected(BluetoothSocket socket);
}

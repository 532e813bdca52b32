/*
 * Receives a client connection attempt's result on the UI thread.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

public interface BluetoothClientThreadCallback {
	public void notifyState(boolean status);
}

/*
 * Callback interface through which the Bluetooth layer reports device availability, connection
 * changes, received bytes, picker cancellation and the result of enabling Bluetooth.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

public interface BluetoothCallback {
	public boolean available(String name, String address);
	public boolean unavailable(String name, String address);
	public void connected(String name, String address);
	public void disconnected(String name, String address);
	public void received(String address, byte[] data, int len);
	public void pickerCanceled();
	public void enabled(boolean enabled);
}

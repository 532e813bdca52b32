package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth接続スレッド(DataTransmissionThread)からの通知
 */
public interface DataTransmissionThreadCallback {

	/**
	 * データ受信通知
	 * @param rcv_data 受信データ
	 * @param len 受信データ長
	 */
	void receiveData(byte[] rcv_data, int len);

	/**
	 * Deviceとの接続が不正に途切れたことを通知
	 * @param id スレッドのID
	 * @param device
	 */
	void disconnected(int id, BluetoothDevice device);
}

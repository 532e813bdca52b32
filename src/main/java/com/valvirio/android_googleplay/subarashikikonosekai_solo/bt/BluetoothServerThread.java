/*
 * Accepts incoming RFCOMM connections on its own thread until cancelled, and passes each usable
 * socket to a BluetoothServerThreadCallback on the UI thread. The constructor opens an insecure
 * listening socket named after the application for the manager's current UUID string. If that
 * fails, run() returns at once. Sockets from devices without a name or address are closed and
 * skipped.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

import java.io.IOException;
import java.util.UUID;

public class BluetoothServerThread extends ConnectionThread {

	private BluetoothServerSocket mServerSocket;
	private BluetoothServerThreadCallback mCallback = null;
	/**
	 * Checked before each accept(). The flag alone cannot wake a blocked accept(), so cancel()
	 * also closes the listening socket.
	 */
	private boolean mCanceled = false;

	public BluetoothServerThread(BluetoothManager manager, Activity activity, BluetoothServerThreadCallback callback) {
		super(manager, activity);
		mCallback = callback;
		BluetoothServerSocket tmp = null;
		try {
			tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
					Utilities.getApplicationName(), UUID.fromString(manager.getUuidString()));
		} catch (IOException e) {
			addLog("[Server thread] Listen failed:" + e.getMessage());
		}
		mServerSocket = tmp;
	}

	public void run() {
		BluetoothSocket socket = null;
		if (mServerSocket == null) {
			return;
		}

		// Keep listening until canceled or an error occurs
		while (!mCanceled) {
			try {
				addLog("[Server thread] Accepting..");
				socket = mServerSocket.accept();
			} catch (IOException e) {
				addLog("[Server thread] Accepting aborted because:" + e.getMessage());
				// Any accept error, including the one cancel() causes, ends the thread; the
				// listening socket is not reopened.
				return;
			}
			// If a connection was accepted
			if (socket != null) {
				BluetoothDevice device = socket.getRemoteDevice();
				if (device == null || device.getName() == null || device.getAddress() == null) {
					addLog("[Server thread] Invalid remote device.");
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					continue;
				}
				addLog("[Server thread] Found device " + (device != null ? device.getName() : "[unknown]") + ".");
				// The callback receives the socket, and this thread does nothing more with it.
				notifyDeviceConnected(socket);
			}
		}
		addLog("[Server thread] Exit main thread by canceled.");
	}

	public void cancel() {
		try {
			mCanceled = true;
			if (mServerSocket != null) {
				mServerSocket.close();
			}
		} catch (IOException e) {
			addLog("[Server] Close failed:" + e.getMessage());
		}
	}

	protected void notifyDeviceConnected(BluetoothSocket socket) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallback.notifyDeviceConnected(socket);
			}
		});
	}
}

/*
 * Makes one outgoing RFCOMM connection attempt to a given device on its own thread and reports the
 * outcome to a BluetoothClientThreadCallback on the UI thread. The socket is created in the
 * constructor for the manager's current UUID string, so that string must be set before
 * construction. Calling cancel() from another thread closes the socket, which ends a blocked
 * connect() and silences the report.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothClientThread extends ConnectionThread {
	
	private BluetoothDevice mDevice;
	private BluetoothSocket mSocket;
	private BluetoothClientThreadCallback mCallback = null;
	private boolean mCanceled = false;
    private boolean mConnected;
	
	public BluetoothClientThread(BluetoothManager manager, Activity activity, BluetoothClientThreadCallback callback, BluetoothDevice device) {
		super(manager, activity);
		mCallback = callback;
		mConnected = false;
		
		mBluetoothManager = manager;
		mBluetoothAdapter = manager.getBluetoothAdapter();
		mDevice = device;
		BluetoothSocket tmp = null;
		try {
			// If this throws, mSocket stays null and run() reports failure without trying to
			// connect.
			tmp = mDevice.createInsecureRfcommSocketToServiceRecord(UUID
					.fromString(manager.getUuidString()));
		} catch (IOException e) {
		}
		mSocket = tmp;
	}
	
    public BluetoothSocket getConnectedSocket() {
        // Returns null until connect() has succeeded.
        return mConnected ? mSocket: null;
    }

	public void run() {
		// No lock is held while connect() blocks, so cancel() can close the socket from another
		// thread. The socket is kept here, as cancel() also clears mSocket.
		BluetoothSocket socket = mSocket;
		// An active scan slows connecting, so discovery is stopped first.
		mBluetoothAdapter.cancelDiscovery();
		
		try {
			addLog("[Client thread] Connecting to " + mDevice.getName());
			if (mCanceled || socket == null) {
				notifyState(false);
				return;
			}
			socket.connect();
		} catch (IOException connectException) {
			addLog("[Client thread] Connect failed. (" + connectException.getMessage() + ")");
			closeSocket();
			notifyState(false);
			return;
		}
		addLog("[Client thread] Connected !!");
		// Set before notifying because the posted callback and getConnectedSocket() both read it.
		mConnected = true;
		notifyState(true);
	}

	public void cancel() {
		mCanceled = true;
		closeSocket();
	}
	
	private synchronized void closeSocket() {
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (IOException e) {
			addLog("[Client thread] Close failed. (" + e.getMessage() + ")");
			e.printStackTrace();
		}
	}

	protected void notifyState(boolean connected) {
		// A cancelled attempt reports nothing, whether it succeeded or failed.
		if (!mCanceled) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCallback.notifyState(mConnected);
				}
			});
		}
	}
}

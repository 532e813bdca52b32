/*
 * Logs the new and previous adapter state from each received broadcast and takes no further
 * action.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        // getInt returns 0 for a missing key, so a broadcast without these extras logs 0.
        int state = b.getInt(BluetoothAdapter.EXTRA_STATE);
        int prevState = b.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
        
        Utilities.addLog("BluetoothStateReceiver:onReceive state=" + state + ", prevState=" + prevState);
        return;
	}
}

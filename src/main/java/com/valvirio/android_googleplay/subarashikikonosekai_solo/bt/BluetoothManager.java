/*
 * Manages Bluetooth RFCOMM-style sessions for an Activity in one of three roles: server (accept up
 * to a set number of peers), client (discover devices and pick one from a dialog) or bidirectional
 * (accept and connect at once, with no picker). Found devices go into a current list and a
 * longer-lived history that also holds connection failure counts. Each connected socket gets a
 * DataTransmissionThread in a shared pair of slot arrays, and data, connects, drops and
 * availability are reported through the BluetoothCallback. initialize must run first, because it
 * fetches the adapter and sizes the slot arrays that every later call uses.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * All role switches go through closeAll first, so at most one server thread and one client thread
 * exist at a time; mConnectState and mConnectMode together gate which threads cancelAccept and
 * cancelConnect may stop.
 */
public class BluetoothManager {
        /* Constant */

        protected static final String COMMON_UUID = "B60B148B-DEE4-43e3-9AC3-3E5D0E02B34B";

        protected static final boolean SHOW_SERVER_ACCEPT_DIALOG = false;
        /**
         * A device is skipped by tryConnectIfFoundDeviceExists once its failure count is above
         * this value, so six failures or more rule it out.
         */
        protected static final int RETRY_COUNT_PER_DEVICE = 5;
        /**
         * Minimum wait after a device's last failed connect before it is tried again, in
         * milliseconds (3000).
         */
        protected static final int RETRY_INTERVAL_MSEC_PER_DEVICE = 3 * 1000;

        /**
         * Moves from NOT_CONNECTED to CONNECTING when a start method runs, to CONNECTED when a
         * link is set up, and back to NOT_CONNECTED through disconnect or when the last live link
         * drops.
         */
        enum ConnectState {
                CONNECT_STATE_NOT_CONNECTED, CONNECT_STATE_CONNECTING, CONNECT_STATE_CONNECTED
        }

        /**
         * Chosen by the start methods; BIDIRECTIONAL hides the waiting and picker dialogs and
         * connects to found devices by itself, while SERVER and CLIENT show dialogs.
         */
        enum ConnectMode {
                MODE_NONE, MODE_SERVER, MODE_CLIENT, MODE_BIDIRECTIONAL
        }

        /* Variables */
        protected Activity mActivity = null;
        protected BluetoothCallback mCallback = null;

        protected BluetoothAdapter mBluetoothAdapter = null;
        /**
         * Parallel slot arrays sized to mMaxConnect in initialize; slots 0 to mConnectingCount-1
         * hold live sockets and their threads, and a drop shifts later slots down so the live ones
         * stay packed at the front.
         */
        protected BluetoothSocket[] mSocket = null;
        protected DataTransmissionThread[] mTransmissionThreads = null;
        protected ConnectState mConnectState = ConnectState.CONNECT_STATE_NOT_CONNECTED;
        protected ConnectMode mConnectMode = ConnectMode.MODE_NONE;
        protected BluetoothServerThread mServerThread = null;
        protected BluetoothClientThread mClientThread = null;
        /**
         * Number of slots; in server mode, accepting stops once this many peers are connected.
         */
        protected int mMaxConnect = 1;
        /**
         * Count of live slots, which is also the index where the next socket is stored.
         */
        protected int mConnectingCount = 0;

        /**
         * Devices found since the last restart of discovery, each address at most once; this list
         * feeds the picker and the automatic connect attempts.
         */
        protected List<DetectedDeviceInfo> mDetectedDevices;
        /**
         * Every device ever added since the last closeAll, each address at most once; failure
         * counts live here, and it survives discovery restarts and the loss of the last link.
         */
        protected List<DetectedDeviceInfo> mDetectedDevicesHistory;
        protected ArrayAdapter<DetectedDeviceInfo> mPickerListAdapter;
        protected AlertDialog mPickerDialog = null;
        protected AlertDialog mWaitingDeviceDialog = null;
        protected AlertDialog mWaitingConnectDialog = null;

        /**
         * Starts as COMMON_UUID; setUuidString replaces it, and the server and client threads
         * receive this manager and so can read it through getUuidString.
         */
        protected String mUuidString = COMMON_UUID;
        /**
         * The adapter name before the first setMyName call, kept so finalize can put it back; it
         * stays null while the name was never changed.
         */
        protected String mDefaultAdapterName = null;
        /**
         * True when the current link was accepted by the server thread; cancelConnect reads it to
         * decide whether a client thread must be stopped while already connected.
         */
        protected boolean mConnectedAsServer = false;
        /**
         * Set by each start method; tryConnectIfFoundDeviceExists counts seconds from here to
         * decide which side of a pair initiates.
         */
        protected long mStartTime;
        /**
         * Passed to each DataTransmissionThread when it is created, so a change only affects links
         * made afterwards.
         */
        protected int mBufferSize = 1024;

        /**
         * Pairs a device with its failure bookkeeping; the copies in the history list are the ones
         * whose counts change, while the copies in the found list keep their starting zeros.
         */
        protected class DetectedDeviceInfo {
                BluetoothDevice mDevice;
                int mConnectFailureCount = 0;
                long mLastFailureTime = 0;

                public DetectedDeviceInfo(BluetoothDevice device) {
                        mDevice = device;
                }

                @Override
                public String toString() {
                        // ArrayAdapter shows items by their toString, so this makes the picker
                        // list each device by its name.
                        return mDevice.getName();
                }
        }

        /* Methods for start and end */
        public BluetoothManager(Activity activity) {
                // Only the device lists are created here; the adapter, callback and slot arrays
                // stay null until initialize runs.
                mActivity = activity;
                mDetectedDevices = new ArrayList<DetectedDeviceInfo>();
                mDetectedDevicesHistory = new ArrayList<DetectedDeviceInfo>();
        }

        public BluetoothAdapter getBluetoothAdapter() {
                return mBluetoothAdapter;
        }

        public ConnectState getConnectState() {
                return mConnectState;
        }

        /**
         * Call before connections are made; threads already running keep the size they were given.
         */
        public void setBufferSize(int size) {
                mBufferSize = size;
        }

        @Override
        protected void finalize() throws Throwable {
                try {
                        super.finalize();
                } finally {
                        // Puts back the adapter name saved by the first setMyName call, and only
                        // if that call happened, since mDefaultAdapterName is null otherwise.
                        if (mDefaultAdapterName != null) {
                                mBluetoothAdapter.setName(mDefaultAdapterName);
                        }
                }
        }

        public void setUuidString(String uuid) {
                mUuidString = uuid;
        }

        public String getUuidString() {
                return mUuidString;
        }

        public void setMyName(String name) {
                // The saved name is taken only on the first call, so after several renames
                // finalize still restores the name the adapter had before any of them.
                if (mDefaultAdapterName == null) {
                        mDefaultAdapterName = mBluetoothAdapter.getName();
                }
                mBluetoothAdapter.setName(name);
        }

        public String getMyName() {
                return mBluetoothAdapter.getName();
        }

        public String getMyAddress() {
                return mBluetoothAdapter.getAddress();
        }

        /**
         * Stores the callback, sizes the slot arrays and fetches the default adapter; it returns
         * false only when the device has no adapter, and a present but disabled adapter still
         * yields true, with checkBluetoothEnabled left to handle that case.
         */
        public boolean initialize(int maxConnect, BluetoothCallback callback) {
                boolean ret = true;
                Utilities.addLog("Initializing.");

                mCallback = callback;
                mMaxConnect = maxConnect;
                // Calling initialize again replaces these arrays, so any references to live
                // sockets and threads in the old ones are lost.
                mSocket = new BluetoothSocket[maxConnect];
                mTransmissionThreads = new DataTransmissionThread[maxConnect];
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                        Utilities.addLog("Bluetooth is not supported.");
                        ret = false;
                } else {
                        // Only logged here; no enable request is sent, so the result does not
                        // depend on this check.
                        if (!mBluetoothAdapter.isEnabled()) {
                                Utilities.addLog("Bluetooth Adapter is not enabled.");
                        } else {
                                Utilities.addLog("Bluetooth Adapter is enabled.");
                        }
                }
                return ret;
        }

        /**
         * Returns true when the adapter is on; otherwise it asks the system to turn it on and
         * returns false at once, and the user's answer reaches the Activity as an activity result
         * with request code 1, which the Activity can pass on through notifyBluetoothEnabled.
         */
        public boolean checkBluetoothEnabled() {
                boolean ret = true;
                if (!mBluetoothAdapter.isEnabled()) {
                        Utilities.addLog("Bluetooth Adapter is not enabled.");

                        // REQUEST_ENABLE_BT is 1
                        Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1 lets the Activity tell this result apart from the
                        // discoverable request, which uses 2.
                        mActivity.startActivityForResult(enableBtIntent, 1);
                        ret = false;
                }
                return ret;
        }

        /**
         * Feeds each bonded device through addDevice, so paired devices enter the found list and
         * history, fire available callbacks and, in bidirectional mode, can start a connect
         * attempt without any discovery.
         */
        public void listupKnownDevices() {
                Utilities.addLog("Listing up known devices..");
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                                .getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                        addDevice(device);
                }
        }

        /**
         * Resets everything, then enters bidirectional mode; mStartTime is set here so the
         * side-alternation clock in tryConnectIfFoundDeviceExists starts from this call.
         */
        public void startBidirectional() {
                closeAll();
                Utilities.addLog("Start Bidirectional.");
                mConnectedAsServer = false;
                mConnectState = ConnectState.CONNECT_STATE_CONNECTING;
                mConnectMode = ConnectMode.MODE_BIDIRECTIONAL;
                mStartTime = System.currentTimeMillis();

                // REQUEST_DISCOVERABLE_BT is 2

                if (Build.VERSION.SDK_INT <= 10
                                || mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        // On API level 10 or lower the discoverable request is always made; on
                        // newer levels it is made only when the adapter is not already connectable
                        // and discoverable, and in that case accepting is not started here.
                        setDeviceDiscovered();
                } else {
                        startServerAccept();
                }
        }

        /**
         * Same as startBidirectional but in SERVER mode and with no API-level test: only the
         * current scan mode decides between asking to become discoverable and accepting at once.
         */
        public void startServer() {
                closeAll();
                Utilities.addLog("Start Server.");
                mConnectedAsServer = false;
                mConnectState = ConnectState.CONNECT_STATE_CONNECTING;
                mConnectMode = ConnectMode.MODE_SERVER;
                mStartTime = System.currentTimeMillis();

                // REQUEST_DISCOVERABLE_BT is 2

                if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        setDeviceDiscovered();
                } else {
                        startServerAccept();
                }
        }

        /**
         * The picker is built before discovery starts, so updatePicker, which needs its adapter
         * and dialog, works once devices are added.
         */
        public void startClient() {
                closeAll();
                Utilities.addLog("Start Client.");
                mConnectedAsServer = false;
                mStartTime = System.currentTimeMillis();
                // runOnUiThread runs the task at once when called on the UI thread and otherwise
                // posts it, so from a worker thread the picker may be built only after discovery
                // has begun.
                mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                                createPicker();
                        }
                });
                mConnectState = ConnectState.CONNECT_STATE_CONNECTING;
                mConnectMode = ConnectMode.MODE_CLIENT;
                startDiscovery(true);
        }

        /**
         * Replaces any server thread with a new one whose callback handles each accepted socket;
         * in bidirectional mode it also starts discovery, so the device can accept and connect at
         * the same time.
         */
        public void startServerAccept() {
                Utilities.addLog("Accepting as server.");

                if (mConnectMode != ConnectMode.MODE_BIDIRECTIONAL) {
                        showWaitingDeviceDialog();
                }

                // A server thread from before is cancelled first, so only one accept loop runs.
                if (mServerThread != null) {
                        mServerThread.cancel();
                        mServerThread = null;
                }
                mServerThread = new BluetoothServerThread(this, mActivity,
                                new BluetoothServerThreadCallback() {
                                        public synchronized void notifyDeviceConnected(
                                                        BluetoothSocket socket) {
                                                Utilities.addLog("notifyDeviceConnected.");
                                                if (socket != null) {
                                                        BluetoothDevice device = socket.getRemoteDevice();
                                                        
                                                        // In bidirectional mode both sides may connect to
                                                        // each other at once, so a socket from a peer that
                                                        // already holds a slot is closed and ignored instead
                                                        // of using a second slot.
                                                        if (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL) {
                                                            if (checkIsAlreadyConnected(device.getAddress())) {
                                                                try {
                                                                        socket.close();
                                                                } catch (IOException e) {
                                                                        e.printStackTrace();
                                                                }
                                                                Utilities.addLog("remote connection ignored because device already connected.");
                                                            } else {
                                                                // mConnectedAsServer and the CONNECTED state are set
                                                                // before the cancels, so cancelAccept passes its
                                                                // state check and cancelConnect stops this side's
                                                                // own client thread, which would otherwise race
                                                                // toward the same peer.
                                                                mConnectedAsServer = true;
                                                                mConnectState = ConnectState.CONNECT_STATE_CONNECTED;
                                                                cancelAccept();
                                                                cancelConnect();
                                                                cancelDiscovery();
                                                                startDataTransmission(socket);
                                                                mCallback.connected(
                                                                                device.getName(),
                                                                                device.getAddress());
                                                            }
                                                        } else {
                                                            mConnectedAsServer = true;
                                                            closeWaitingDeviceDialog();
                                                            startDataTransmission(socket);
                                                            // startDataTransmission has already raised the
                                                            // count, so with mMaxConnect 2 the first peer leaves
                                                            // the count at 1 and accepting goes on, while the
                                                            // second makes it 2, sets CONNECTED and stops the
                                                            // server thread.
                                                            if (mConnectingCount == mMaxConnect) {
                                                                    mConnectState = ConnectState.CONNECT_STATE_CONNECTED;
                                                                    cancelAccept();
                                                            }
                                                            mCallback.connected(
                                                                    socket.getRemoteDevice().getName(),
                                                                    socket.getRemoteDevice().getAddress());
                                                        }
                                                }
                                        }
                                });
                mServerThread.start();

                // Discovery runs next to the accept loop; found devices then reach addDevice,
                // which in this mode may start a client connect.
                if (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL) {
                        startDiscovery(true);
                }
        }

        /**
         * Looks the address up in the history, not in the found list, so a device seen before the
         * last discovery restart or link loss can still be reached; an unknown address does
         * nothing.
         */
        public void startClientConnectToAddress(String address) {
                for (DetectedDeviceInfo info : mDetectedDevicesHistory) {
                        if (info.mDevice.getAddress().compareTo(address) == 0) {
                                startClientConnect(info.mDevice);
                                break;
                        }
                }
        }

        /**
         * Starts a client thread to the device, replacing any earlier one; its notifyState
         * callback either puts the new socket in a slot or records a failure and moves on to
         * another device or back to the picker.
         */
        public void startClientConnect(final BluetoothDevice device) {
                Utilities.addLog("Connecting as client.");
                if (mClientThread != null) {
                        mClientThread.cancel();
                        mClientThread = null;
                }
                mClientThread = new BluetoothClientThread(this, mActivity,
                                new BluetoothClientThreadCallback() {

                                        @Override
                                        public synchronized void notifyState(final boolean result) {
                                                boolean bidirectional = (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL);
                                                if (result == true) {
                                                        // A null mClientThread means the attempt was
                                                        // cancelled or already handled by the time the
                                                        // result came in, so the result is dropped here.
                                                        if (mClientThread == null) {
                                                                Utilities.addLog("Still connected.");
                                                                return;
                                                        }
                                                        BluetoothSocket socket = mClientThread
                                                                        .getConnectedSocket();
                                                        
                                                        // Avoids a second slot for the same peer, as when
                                                        // the server side of a bidirectional pair already
                                                        // took this device's connection.
                                                        if (checkIsAlreadyConnected(device.getAddress())) {
                                                                try {
                                                                        socket.close();
                                                                } catch (IOException e) {
                                                                        e.printStackTrace();
                                                                }
                                                                Utilities.addLog("Connection ignored because device already connected.");
                                                                return;
                                                        } else {
                                                                // Because the state is CONNECTED and
                                                                // mConnectedAsServer is false, cancelConnect leaves
                                                                // this client thread alone, so the socket it holds
                                                                // is not torn down before it is handed to
                                                                // startDataTransmission.
                                                                mConnectState = ConnectState.CONNECT_STATE_CONNECTED;
                                                                cancelConnect();
                                                                cancelDiscovery();
                                                                if (bidirectional) {
                                                                        cancelAccept();
                                                                }
                                                                startDataTransmission(socket);
                                                                mCallback.connected(
                                                                                device.getName(),
                                                                                device.getAddress());
                                                                // Cleared after the socket is taken, so a later
                                                                // cancelConnect or a repeated result finds no thread
                                                                // to act on.
                                                                mClientThread = null;
                                                        }
                                                } else {
                                                        // The failure is recorded on the history entry, so
                                                        // the device waits out
                                                        // RETRY_INTERVAL_MSEC_PER_DEVICE and drops out once
                                                        // past RETRY_COUNT_PER_DEVICE.
                                                        mClientThread = null;
                                                        inclementFailureCount(device);

                                                        if (bidirectional) {
                                                                boolean connecting = tryConnectIfFoundDeviceExists();
                                                                if (!connecting) {
                                                                        // With no other candidate ready, discovery is
                                                                        // restarted without clearing the found list, so
                                                                        // devices already found stay eligible once their
                                                                        // retry wait has passed.
                                                                        startDiscovery(false);
                                                                }
                                                        } else {
                                                                if (!mDetectedDevices.isEmpty()) {
                                                                        closeWaitingDeviceDialog();
                                                                }
                                                                updatePicker();
                                                        }
                                                }
                                                // The waiting dialog is dismissed here after a
                                                // successful connect or any failure; the two early
                                                // returns above skip this step.
                                                if (mWaitingConnectDialog != null) {
                                                        mWaitingConnectDialog.cancel();
                                                        mWaitingConnectDialog = null;
                                                }
                                        }
                                }, device);
                // Bidirectional attempts run at top thread priority; the other modes keep the
                // default priority.
                if (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL) {
                        mClientThread.setPriority(Thread.MAX_PRIORITY);
                }
                mClientThread.start();

                // Outside bidirectional mode a dialog names the target and offers Cancel, which
                // stops the client thread and clears it, so a late result is dropped by the null
                // check in notifyState.
                if (mConnectMode != ConnectMode.MODE_BIDIRECTIONAL) {
                        mWaitingConnectDialog = new AlertDialog.Builder(mActivity)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setMessage("Waiting for " + device.getName() + "...")
                                        .setNegativeButton("Cancel",
                                                        new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
                                                                        mClientThread.cancel();
                                                                        mClientThread = null;
                                                                        mWaitingConnectDialog = null;
                                                                }
                                                        }).show();
                }
        }

        /**
         * Player indexes are 1-based, so this covers slots 0 to mConnectingCount-1.
         */
        public void sendDataToAll(byte[] data) {
                for (int i = 1; i <= mConnectingCount; i++) {
                        sendDataTo(data, i);
                }
        }

        /** 
 * Send data to remote device as server. index 0 is server.
 * 
 * @param data
 * @param index
 */
        public void sendDataTo(byte[] data, int index) {
                // Valid indexes run from 1 to mConnectingCount; with two live links, index 2
                // writes through slot 1, while 0 or 3 is rejected and only logged.
                if (index < 1 || index >= mConnectingCount + 1) {
                        Utilities.addLog("can not send data. invalid index");
                        return;
                }

                Utilities.addLog("Sending to player[" + index + "]:"
                                + Utilities.byteArrayToHexString(data, data.length));
                mTransmissionThreads[index - 1].write(data);
        }

        /**
         * Stops accepting, connecting and discovery, ends every link and forgets all found and
         * history devices, which also resets failure counts.
         */
        public void closeAll() {
                // The two cancels must come before disconnect, because disconnect sets
                // NOT_CONNECTED and both cancels do nothing in that state.
                cancelAccept();
                cancelConnect();
                cancelDiscovery();

                // notify disconnection
                disconnect();

                mDetectedDevices.clear();
                mDetectedDevicesHistory.clear();
        }

        /**
         * Acts only while CONNECTING or CONNECTED in SERVER or BIDIRECTIONAL mode; in other cases
         * any server thread is left running.
         */
        public void cancelAccept() {
                if ((mConnectState == ConnectState.CONNECT_STATE_CONNECTING || mConnectState == ConnectState.CONNECT_STATE_CONNECTED)
                                && (mConnectMode == ConnectMode.MODE_SERVER || mConnectMode == ConnectMode.MODE_BIDIRECTIONAL)) {
                        if (mServerThread != null) {
                                mServerThread.cancel();
                                mServerThread = null;
                                Utilities.addLog("End accepting.");
                        }
                }
        }

        /**
         * Acts only while CONNECTING or CONNECTED in CLIENT or BIDIRECTIONAL mode, and once
         * CONNECTED it acts only if the link was accepted as server in bidirectional mode.
         */
        public void cancelConnect() {
                if ((mConnectState == ConnectState.CONNECT_STATE_CONNECTING || mConnectState == ConnectState.CONNECT_STATE_CONNECTED)
                                && (mConnectMode == ConnectMode.MODE_CLIENT || mConnectMode == ConnectMode.MODE_BIDIRECTIONAL)) {
                        // In CLIENT mode after a connect, the connected client thread is not
                        // cancelled here; in bidirectional mode it is cancelled only when the
                        // server side won, so a finished client link is never closed by this
                        // method.
                        if ((mConnectState == ConnectState.CONNECT_STATE_CONNECTING)
                                        || (mConnectedAsServer && mConnectMode == ConnectMode.MODE_BIDIRECTIONAL)) {
                                if (mClientThread != null) {
                                        mClientThread.cancel();
                                        mClientThread = null;
                                        Utilities.addLog("End Connecting.");
                                }
                        }
                }
        }

        /**
         * Cancels the threads in the live slots and resets the count and state; the socket and
         * thread references stay in the arrays until later starts overwrite them.
         */
        public void disconnect() {
                Utilities.addLog("Disconnect.");

                for (int i = 0; i < mConnectingCount; i++) {
                        mTransmissionThreads[i].cancel();
                }
                mConnectingCount = 0;
                mConnectState = ConnectState.CONNECT_STATE_NOT_CONNECTED;
        }

        /**
         * Puts the socket in the next free slot, starts its thread and raises the count; the
         * callbacks report received data and, on a drop, remove the slot and pack the rest.
         */
        protected void startDataTransmission(final BluetoothSocket socket) {
                // Requires mConnectingCount below mMaxConnect; otherwise this store throws
                // ArrayIndexOutOfBoundsException.
                mSocket[mConnectingCount] = socket;
                mTransmissionThreads[mConnectingCount] = new DataTransmissionThread(
                                mConnectingCount, mActivity, mSocket[mConnectingCount],
                                new DataTransmissionThreadCallback() {

                                        @Override
                                        public void receiveData(byte[] buffer, int receivedSize) {
                                                // Data is reported under the peer's address taken
                                                // from the captured socket, not by slot, so it stays
                                                // correct after slots shift.
                                                if (mCallback != null) {
                                                        mCallback
                                                                        .received(socket.getRemoteDevice()
                                                                                        .getAddress(), buffer, receivedSize);
                                                }
                                        }

                                        @Override
                                        public void disconnected(int index, BluetoothDevice device) {
                                                if (mCallback != null) {
                                                        mCallback.disconnected(device.getName(),
                                                                        device.getAddress());
                                                }

                                                // The index given at the start goes stale once an
                                                // earlier slot is removed, or once disconnect() has
                                                // ended every slot, so the slot is looked up by socket
                                                // among the live ones.
                                                index = Arrays.asList(mSocket).subList(0, mConnectingCount).indexOf(socket);
                                                if (index == -1) {
                                                        return;
                                                }

                                                // Shifts every later slot down one and clears the
                                                // last; with three slots holding A, B and C and B
                                                // dropping, the slots become A, C and null and the
                                                // count goes from 3 to 2.
                                                for (int i = index; i < mMaxConnect; i++) {
                                                        if (i < mMaxConnect - 1) {
                                                                mSocket[i] = mSocket[i + 1];
                                                                mTransmissionThreads[i] = mTransmissionThreads[i + 1];
                                                        } else {
                                                                mSocket[i] = null;
                                                                mTransmissionThreads[i] = null;
                                                        }
                                                }
                                                mConnectingCount--;

                                                // When the last connection drops, the state returns
                                                // to NOT_CONNECTED, the server-side flag to false and
                                                // the found list is emptied. The history is kept, so
                                                // _requestConnect can reach the lost peer again by its
                                                // address without cancelConnect closing the new link.
                                                if (mConnectingCount == 0) {
                                                        mConnectState = ConnectState.CONNECT_STATE_NOT_CONNECTED;
                                                        mConnectedAsServer = false;
                                                        mDetectedDevices.clear();
                                                }
                                        }
                                }, mBufferSize);
                // The thread is started before the count rises, and the slot number passed at
                // creation is the index this socket got, which later shifts can make stale.
                mTransmissionThreads[mConnectingCount].start();
                mConnectingCount++;
        }

        /* Methods for discovery */

        protected void setDeviceDiscovered() {
                // Asks the system to make the adapter discoverable, with the result coming back to
                // the Activity as request code 2; accepting is not started here.
                Utilities.addLog("Setting device discovered.");
                Intent discoveredBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoveredBtIntent
                                .putExtra(
                                                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                                                0);
                mActivity.startActivityForResult(discoveredBtIntent, 2);
        }

        /**
         * Shows the waiting dialog outside bidirectional mode, stops any running scan, clears the
         * found list only when restart is true, and starts a new scan.
         */
        protected void startDiscovery(boolean restart) {
                Utilities.addLog("Discovering device as client.");
                if (mConnectMode != ConnectMode.MODE_BIDIRECTIONAL) {
                        showWaitingDeviceDialog();
                }

                // An active scan is cancelled first, so the call begins a fresh scan instead of
                // running into one still in progress.
                cancelDiscovery();
                if (restart) {
                        mDetectedDevices.clear();
                }

                // Acquire bt device list
                mBluetoothAdapter.startDiscovery();
        }

        /**
         * Only cancels when a scan is running, so calling it when idle has no effect and logs
         * nothing.
         */
        protected void cancelDiscovery() {
                if (mBluetoothAdapter.isDiscovering() == true) {
                        Utilities.addLog("Discovering canceled.");
                        mBluetoothAdapter.cancelDiscovery();
                }
        }

        /**
         * Adds a device to the found list and history if its address is new, updates the picker
         * outside bidirectional mode and reports it as available; in bidirectional mode it then
         * tries a connect even for a device already listed, provided no client thread is running.
         */
        public void addDevice(final BluetoothDevice device) {
                boolean found = false;
                for (DetectedDeviceInfo info : mDetectedDevices) {
                        if (info.mDevice.getAddress().compareTo(device.getAddress()) == 0) {
                                found = true;
                                break;
                        }
                }

                if (!found) {
                        mDetectedDevices.add(new DetectedDeviceInfo(device));
                        addDeviceToHistory(device);
                        // The picker and waiting dialog are touched only outside bidirectional
                        // mode, since that mode connects without user choice.
                        if (mConnectMode != ConnectMode.MODE_BIDIRECTIONAL) {
                                if (!mDetectedDevices.isEmpty()) {
                                        closeWaitingDeviceDialog();
                                }
                                updatePicker();
                        }
                        mCallback.available(device.getName(), device.getAddress());
                }

                // This runs for repeat sightings too, so a device seen again after its retry wait
                // can be tried even though it is already in the list.
                if (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL) {
                        if (mClientThread == null) {
                                tryConnectIfFoundDeviceExists();
                        }
                }
        }

        /**
         * Returns true when the device was added and false when its address was already in the
         * history.
         */
        protected boolean addDeviceToHistory(BluetoothDevice device) {
                boolean found = false;
                for (DetectedDeviceInfo info : mDetectedDevicesHistory) {
                        if (info.mDevice.getAddress().compareTo(device.getAddress()) == 0) {
                                found = true;
                                break;
                        }
                }

                if (!found) {
                        mDetectedDevicesHistory.add(new DetectedDeviceInfo(device));
                }
                return !found;
        }

        /**
         * Matches by address in the history only, so a device missing from the history gets no
         * count.
         */
        protected void inclementFailureCount(BluetoothDevice device) {
                for (DetectedDeviceInfo info : mDetectedDevicesHistory) {
                        if (info.mDevice.getAddress().compareTo(device.getAddress()) == 0) {
                                info.mConnectFailureCount++;
                                info.mLastFailureTime = System.currentTimeMillis();
                                break;
                        }
                }
        }

        /**
         * Returns -1 for a device not in the history, which tryConnectIfFoundDeviceExists treats
         * as never failed.
         */
        protected int getFailureCount(BluetoothDevice device) {
                int count = -1;
                for (DetectedDeviceInfo info : mDetectedDevicesHistory) {
                        if (info.mDevice.getAddress().compareTo(device.getAddress()) == 0) {
                                count = info.mConnectFailureCount;
                                break;
                        }
                }
                return count;
        }

        /**
         * Returns 0 when the device is not in the history.
         */
        protected long getFailureTime(BluetoothDevice device) {
                long time = 0;
                for (DetectedDeviceInfo info : mDetectedDevicesHistory) {
                        if (info.mDevice.getAddress().compareTo(device.getAddress()) == 0) {
                                time = info.mLastFailureTime;
                                break;
                        }
                }
                return time;
        }

        /**
         * Walks the found list and starts a client connect to the first device that is under the
         * failure limit, past its retry wait and on the initiating side of the alternation; it
         * returns true only when a connect was started, and does nothing while connected or while
         * a client thread exists.
         */
        protected boolean tryConnectIfFoundDeviceExists() {
                boolean connecting = false;
                if (mConnectState != ConnectState.CONNECT_STATE_CONNECTED
                                && mClientThread == null) {
                        // 接続試行
                        for (DetectedDeviceInfo info : mDetectedDevices) {
                                Utilities.addLog("checking state of " + info.mDevice.getName());

                                // Counts come from the history, because the found list holds
                                // separate entries whose counts never change.
                                int failureCount = getFailureCount(info.mDevice);
                                if (failureCount > RETRY_COUNT_PER_DEVICE) {
                                        Utilities.addLog("failure count exceeds limit: name="
                                                        + info.mDevice.getName() + ", count=" + failureCount);
                                        continue;
                                }

                                if (failureCount > 0) {
                                        long failureTime = getFailureTime(info.mDevice);
                                        // With a failure recorded at 10000 ms, a check at 12000 ms
                                        // skips the device and one at 13000 ms tries it.
                                        if (System.currentTimeMillis() - failureTime < RETRY_INTERVAL_MSEC_PER_DEVICE) {
                                                continue;
                                        }
                                }

                                String mac = mBluetoothAdapter.getAddress();
                                String peermac = info.mDevice.getAddress();

                                // The side that initiates the connection alternates every 10 seconds,
                                // decided by comparing both addresses.
                                boolean trying = false;
                                // Example: 13 s after start, (13 + 20) % 20 is 13, so only the
                                // side with the smaller address initiates; at 5 s it is 5, so the
                                // side with the equal or larger address does, which gives each
                                // side a 10-second turn.
                                int sec = (int) (System.currentTimeMillis() - mStartTime) / 1000;
                                if ((sec + 20) % 20 >= 10) {
                                        trying = mac.compareTo(peermac) < 0;
                                } else {
                                        trying = mac.compareTo(peermac) >= 0;
                                }
                                if (trying) {
                                        // The scan is stopped before connecting, and the loop ends
                                        // after the first attempt because only one client thread
                                        // can exist.
                                        cancelDiscovery();
                                        startClientConnect(info.mDevice);
                                        connecting = true;
                                        break;
                                }
                        }
                }
                return connecting;
        }

        /* Methods for connecting a device */

        protected void queryConnect(final BluetoothDevice device) {
                // Asks for confirmation through a Utilities dialog; the listener given with the OK
                // label stops discovery and connects to the device, and the Cancel listener does
                // nothing.
                Utilities.showMessageOkCancel(Utilities.getApplicationName(),
                                "Connecting to device [" + device.getName() + " - "
                                                + device.getAddress() + "], OK?", "OK",
                                new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                cancelDiscovery();
                                                startClientConnect(device);
                                        }
                                }, "Cancel", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                /* Nothing to do. */
                                        }
                                });
        }

        /* Methods for dialog */

        protected void createPicker() {
                // Built only while no picker exists, so repeated client starts reuse it; the
                // Cancel button nulls it so the next start builds it again.
                if (mPickerDialog == null) {

                        mPickerListAdapter = new ArrayAdapter<DetectedDeviceInfo>(
                                        mActivity, android.R.layout.simple_expandable_list_item_1);
                        ListView listView = new ListView(mActivity);
                        listView.setAdapter(mPickerListAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                                        DetectedDeviceInfo item = mPickerListAdapter
                                                        .getItem(position);
                                        // A tap stops the scan and, in bidirectional mode, the
                                        // accept loop, then connects to the chosen device; hide
                                        // keeps the dialog so updatePicker can show it again after
                                        // a failure.
                                        if (item != null) {
                                                cancelDiscovery();
                                                if (mConnectMode == ConnectMode.MODE_BIDIRECTIONAL) {
                                                        cancelAccept();
                                                }
                                                startClientConnect(item.mDevice);
                                                mPickerDialog.hide();
                                        }
                                }
                        });

                        mPickerDialog = new AlertDialog.Builder(mActivity)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle("Choose an device.").setView(listView)
                                        .setCancelable(false)
                                        .setNegativeButton("Cancel",
                                                        new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
                                                                        // closeAll runs before the field is cleared and the
                                                                        // host is told, so every thread and scan has stopped
                                                                        // by the time pickerCanceled is called.
                                                                        closeAll();
                                                                        mPickerDialog = null;
                                                                        mCallback.pickerCanceled();
                                                                }
                                                        }).create();
                        updatePicker();
                }
        }

        /**
         * Refills the list from the found list and shows the dialog only when there is at least
         * one item; createPicker must have run, because the adapter and dialog are used here
         * without null checks.
         */
        protected void updatePicker() {
                mPickerListAdapter.clear();
                for (DetectedDeviceInfo info : mDetectedDevices) {
                        mPickerListAdapter.add(info);
                }

                if (mPickerListAdapter.getCount() > 0) {
                        mPickerDialog.show();
                }
        }

        /**
         * Runs on the UI thread; it builds the dialog once and otherwise shows it again if hidden,
         * and its Cancel resets everything through closeAll and drops the dialog so the next call
         * builds a new one.
         */
        protected void showWaitingDeviceDialog() {
                mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                                if (mWaitingDeviceDialog == null) {
                                        mWaitingDeviceDialog = new AlertDialog.Builder(mActivity)
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setMessage("Looking for Other Devices...")
                                                        .setNegativeButton("Cancel",
                                                                        new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(
                                                                                                DialogInterface dialog,
                                                                                                int whichButton) {
                                                                                        closeAll();
                                                                                        mWaitingDeviceDialog = null;
                                                                                }
                                                                        }).show();
                                } else {
                                        if (!mWaitingDeviceDialog.isShowing()) {
                                                mWaitingDeviceDialog.show();
                                        }
                                }
                        }
                });
        }

        /**
         * The field is cleared after cancelling, so the next showWaitingDeviceDialog builds a
         * fresh dialog instead of reusing this one.
         */
        protected void closeWaitingDeviceDialog() {
                if (mWaitingDeviceDialog != null) {
                        mWaitingDeviceDialog.cancel();
                        mWaitingDeviceDialog = null;
                }
        }

        /**
         * Checks only live slots 0 to mConnectingCount-1, so stale references past the count never
         * match; addresses must be equal strings to match.
         */
        protected boolean checkIsAlreadyConnected(String address) {
                boolean already = false;
                for (int i = 0; i < mConnectingCount; i++) {
                        if (mSocket[i] != null) {
                                if (address.compareTo(mSocket[i].getRemoteDevice()
                                                .getAddress()) == 0) {
                                        already = true;
                                        break;
                                }
                        }
                }
                return already;
        }

        /**
         * Passes the outcome of the enable request on to the callback; mCallback must be set by
         * initialize first.
         */
        public void notifyBluetoothEnabled(boolean enabled) {
                mCallback.enabled(enabled);
        }
}

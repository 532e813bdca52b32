/*
 * Each test launches MainActivity, turns the shadow adapter on when needed and calls
 * BluetoothPlugin's statics. It answers the activity's requests through TestSupport.answer, then
 * checks the picker status, buffer status and player names that the game would read. The tests
 * wait for status 1 once a link is up and for -1 after a refusal, a close or a lost link. Peers
 * are Robolectric shadow devices and sockets: bytes written to a socket's input-stream feeder
 * reach this side's reader, and its output-stream sink collects what this side sends. Some checks
 * reach into BluetoothManager's package fields, such as its threads, sockets, device lists and
 * start time.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.MainActivity;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Two-player play through BluetoothPlugin's static methods, as the game calls them. Robolectric's
 * shadows are the radio and the peer device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
	/**
	 * Ordered LOWER < MY < HIGHER, so a peer can be put on either side of this device when the
	 * address decides who connects.
	 */
	private static final String MY_ADDRESS = "00:11:22:33:44:02";
	private static final String LOWER_ADDRESS = "00:11:22:33:44:01";
	private static final String HIGHER_ADDRESS = "00:11:22:33:44:03";

	private MainActivity mActivity;
	private BluetoothManager mManager;
	private BluetoothAdapter mAdapter;
	/**
	 * Captured in friendExchangeConnected, so a test can hand a socket to the accept loop
	 * directly.
	 */
	private BluetoothServerThreadCallback mAcceptCallback;

	@Before
	public void setUp() {
		mActivity = TestSupport.launch();
		mManager = mActivity.getBluetoothManager();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void tearDown() {
		// The plugin is held statically, so links and threads are closed after every test.
		BluetoothPlugin._finalizeComm();
	}

	private void turnOn() {
		mAdapter.enable();
		// A fixed own address makes the comparisons with the peers' addresses known in advance.
		shadowOf(mAdapter).setAddress(MY_ADDRESS);
	}

	private BluetoothDevice peer(String address, String name) {
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void found(BluetoothDevice device) {
		// Delivered to the manifest's BluetoothFoundReceiver, as a discovery result would be.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private void waitForStatus(int status) throws InterruptedException {
		// TestSupport.waitFor runs the main looper between checks, so posted status changes get
		// applied.
		TestSupport.waitFor(() -> BluetoothPlugin._getPickerStatus() == status);
	}

	/** Hosts (mode 1) with discoverability allowed; a peer connects and becomes player 1. */
	private BluetoothSocket hostWithGuest() throws Exception {
		turnOn();
		BluetoothPlugin._searchPeer(BluetoothPlugin.MBSPARENT, "Host");
		// 300, as a discoverable duration, is any result but RESULT_CANCELED, so the manager
		// starts accepting.
		TestSupport.answer(mActivity, 2, 300, null);
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(mManager.mServerThread, "mServerSocket");
		// deviceConnected makes the pending accept return a socket to the Guest device.
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(peer(LOWER_ADDRESS, "Guest"));
		waitForStatus(1);
		return socket;
	}

	/** Friend exchange (mode 0), already discoverable, so it accepts and discovers at once. */
	private void startFriendExchange() {
		turnOn();
		shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		BluetoothPlugin._searchPeer(BluetoothPlugin.FRIENDEX, "Me");
	}

	/** Friend exchange: it connects to a friend that it finds. */
	private BluetoothDevice friendExchangeConnected() throws Exception {
		startFriendExchange();
		assertTrue(mAdapter.isDiscovering());
		mAcceptCallback = ReflectionHelpers.getField(mManager.mServerThread, "mCallback");
		BluetoothDevice friend = peer(LOWER_ADDRESS, "Friend");
		// The friend is found within a second of the start, and its address is lower than this
		// side's, so this side starts the connection.
		found(friend);
		waitForStatus(1);
		return friend;
	}

	/** The peer's writer ends, so the next read on this side fails as on a dropped link. */
	private static void dropLink(BluetoothSocket socket) throws InterruptedException {
		Thread peer = new Thread(() -> {
			try {
				// The byte is written from a short-lived thread, and join waits for that thread to
				// end, so the reader finds the writing side gone after taking this byte.
				shadowOf(socket).getInputStreamFeeder().write(1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		peer.join();
	}

	/** Waits, without running the main looper, until this side's reader has taken every byte. */
	private static void waitUntilRead(BluetoothSocket socket) throws Exception {
		// The main looper is not run, so the reader's handoffs stay queued.
		while (socket.getInputStream().available() > 0) {
			Thread.sleep(10);
		}
	}

	private static byte[] readAvailable(InputStream in) throws Exception {
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		return bytes;
	}

	@Test
	public void enableRequestAnsweredNoThenYes() throws Exception {
		BluetoothPlugin._openPicker(BluetoothPlugin.MBSCHILD, "Child");
		assertEquals(0, BluetoothPlugin._getPickerStatus());
		// Refusing the enable request closes the search.
		TestSupport.answer(mActivity, 1, Activity.RESULT_CANCELED, null);
		assertEquals(-1, BluetoothPlugin._getPickerStatus());

		BluetoothPlugin._searchPeer(BluetoothPlugin.MBSCHILD, "Child");
		// The adapter is turned on before the answer, so the manager finds it on when told
		// RESULT_OK and starts discovery under the given name.
		turnOn();
		TestSupport.answer(mActivity, 1, Activity.RESULT_OK, null);
		assertEquals(0, BluetoothPlugin._getPickerStatus());
		assertTrue(mAdapter.isDiscovering());
		assertEquals("Child", mAdapter.getName());
	}

	@Test
	public void hostAcceptsAPeerAsPlayerOne() throws Exception {
		hostWithGuest();
		// The host is player 0, and the peer that connected is player 1.
		assertEquals("Host", BluetoothPlugin._getPlayerName(0));
		assertEquals("Guest", BluetoothPlugin._getPlayerName(1));
	}

	@Test
	public void hostRefusedDiscoverabilityClosesAll() throws Exception {
		turnOn();
		BluetoothPlugin._searchPeer(BluetoothPlugin.MBSPARENT, "Host");
		assertEquals(0, BluetoothPlugin._getPickerStatus());
		TestSupport.answer(mActivity, 2, Activity.RESULT_CANCELED, null);
		assertEquals(-1, BluetoothPlugin._getPickerStatus());
		// closeAll drops the server thread as well.
		assertNull(mManager.mServerThread);
	}

	@Test
	public void joinWithThePickerAfterACanceledOne() throws Exception {
		turnOn();
		BluetoothDevice parent = peer(HIGHER_ADDRESS, "Parent");
		BluetoothPlugin._openPicker(BluetoothPlugin.MBSCHILD, "Child");
		found(parent);
		// The picker shows once a device is found; its negative button cancels the search.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStatus(-1);

		BluetoothPlugin._openPicker(BluetoothPlugin.MBSCHILD, "Child");
		found(parent);
		// A new picker: the test waits until its list holds the parent, then choosing that item
		// connects, with the parent as player 1.
		TestSupport.waitFor(() -> mManager.mPickerListAdapter.getCount() == 1);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		ListView list = (ListView) shadowOf(picker).getView();
		assertEquals("Parent", list.getAdapter().getItem(0).toString());
		shadowOf(list).performItemClick(0);
		waitForStatus(1);
		assertEquals("Parent", BluetoothPlugin._getPlayerName(1));
	}

	@Test
	public void friendExchangeConnectsByItselfAndClosesASecondLink() throws Exception {
		BluetoothDevice friend = friendExchangeConnected();
		// With a single friend, friend exchange puts it at index 0.
		assertEquals("Friend", BluetoothPlugin._getPlayerName(0));

		// The friend's own attempt arrives through the accept loop after ours connected.
		BluetoothSocket second = friend.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BluetoothPlugin.UUID_FRIENDEX));
		second.connect();
		// A link already exists, so the second socket is closed and the count stays at one.
		mAcceptCallback.notifyDeviceConnected(second);
		assertFalse(second.isConnected());
		assertEquals(1, mManager.mConnectingCount);
	}

	@Test
	public void sendsReachThePeerAndBadPlayerIndexSendsNothing() throws Exception {
		InputStream peerIn = shadowOf(hostWithGuest()).getOutputStreamSink();
		// Only the first 2 bytes are sent, so 9 never arrives; each call below goes to player 1,
		// and the retry repeats the last bytes sent, so 5 arrives twice.
		BluetoothPlugin._sendDataParent(new byte[] { 1, 2, 9 }, 2);
		BluetoothPlugin._sendDataChild(new byte[] { 3 }, 1);
		BluetoothPlugin._sendDataKey(new byte[] { 4 }, 1);
		BluetoothPlugin._sendDataToOnlyChild(new byte[] { 5 }, 1, 1);
		BluetoothPlugin._sendDataRetry(1);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 5 }, readAvailable(peerIn));

		// Player 0 is the host itself and player 2 has no link, so neither send writes anything,
		// and neither does a retry for -1.
		BluetoothPlugin._sendDataToOnlyChild(new byte[] { 6 }, 1, 0);
		BluetoothPlugin._sendDataToOnlyChild(new byte[] { 7 }, 1, 2);
		BluetoothPlugin._sendDataRetry(-1);
		assertEquals(0, peerIn.available());
	}

	@Test
	public void receivedBytesAreReadThroughTheBuffer() throws Exception {
		BluetoothSocket socket = hostWithGuest();
		// The plugin returns statuses as ints, so they are compared with the enum's ordinal.
		assertEquals(BluetoothPlugin.BufferStatus.BUFFER_NULL.ordinal(), BluetoothPlugin._getBufferStatus(1));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 7, 8, 9 });
		TestSupport.waitFor(() -> BluetoothPlugin._getBufferStatus(1) == BluetoothPlugin.BufferStatus.BUFFER_READY.ordinal());
		assertEquals(3, BluetoothPlugin._getReceiveLength(1));
		assertArrayEquals(new byte[] { 7, 8, 9 }, BluetoothPlugin._getReceiveBuffer(1));
		// Marking the buffer read empties it: the status goes back to BUFFER_NULL and the length
		// to 0.
		BluetoothPlugin._bufferReaded(1);
		assertEquals(BluetoothPlugin.BufferStatus.BUFFER_NULL.ordinal(), BluetoothPlugin._getBufferStatus(1));
		assertEquals(0, BluetoothPlugin._getReceiveLength(1));
	}

	@Test
	public void aBurstReadBeforeTheLastOneWasDeliveredReachesTheBufferAsSent() throws Exception {
		BluetoothSocket socket = hostWithGuest();
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
		waitUntilRead(socket);
		// The second burst is read before the first is handed on.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 4, 5 });
		waitUntilRead(socket);
		// Running one task at a time shows the first handoff on its own: the buffer holds exactly
		// the first burst, not the bytes 1 to 5.
		while (BluetoothPlugin._getBufferStatus(1) != BluetoothPlugin.BufferStatus.BUFFER_READY.ordinal()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, BluetoothPlugin._getReceiveBuffer(1));
	}

	@Test
	public void lostLinkMarksTheGuestDisconnected() throws Exception {
		dropLink(hostWithGuest());
		waitForStatus(-1);
		// After a loss the slot is DISCONNECTED and the guest's name is gone; once the game marks
		// the slot read, it becomes NOT_USED.
		assertEquals(BluetoothPlugin.BufferStatus.DISCONNECTED.ordinal(), BluetoothPlugin._getBufferStatus(1));
		assertNull(BluetoothPlugin._getPlayerName(1));
		BluetoothPlugin._bufferReaded(1);
		assertEquals(BluetoothPlugin.BufferStatus.NOT_USED.ordinal(), BluetoothPlugin._getBufferStatus(1));
	}

	@Test
	public void aLinkLostAsTheRoomClosesIsDroppedOnce() throws Exception {
		dropLink(hostWithGuest());
		// The reader reports the loss, and the room closes before that report is handled.
		mManager.mTransmissionThreads[0].join(10000);
		BluetoothPlugin._finalizeComm();
		// The loss report is handled only now, after the close; the slot stays NOT_USED and the
		// link count stays at 0 instead of falling below it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothPlugin.BufferStatus.NOT_USED.ordinal(), BluetoothPlugin._getBufferStatus(1));
		assertEquals(0, mManager.mConnectingCount);
	}

	@Test
	public void friendReconnectsAfterALostLinkUntilTheRoomCloses() throws Exception {
		startFriendExchange();
		// The friend's address is higher, so in the first ten seconds it is the friend that connects.
		BluetoothDevice friend = peer(HIGHER_ADDRESS, "Friend");
		found(friend);
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(mManager.mServerThread, "mServerSocket");
		// The friend's connection arrives through this side's server socket.
		shadowOf(serverSocket).deviceConnected(friend);
		waitForStatus(1);
		// The single friend's socket sits in slot 0.
		dropLink(mManager.mSocket[0]);
		waitForStatus(-1);
		assertEquals(BluetoothPlugin.BufferStatus.DISCONNECTED.ordinal(), BluetoothPlugin._getBufferStatus(0));
		// In friend exchange the name outlives the lost link, unlike the host case, where a lost
		// guest's name becomes null.
		assertEquals("Friend", BluetoothPlugin._getPlayerName(0));

		// _requestConnect reconnects to the friend in slot 0.
		BluetoothPlugin._requestConnect(0);
		waitForStatus(1);
		assertTrue(mManager.mSocket[0].isConnected());
		BluetoothPlugin._roomClose();
		// Closing the room ends the search but keeps the name; only _finalizeComm clears it.
		assertEquals(-1, BluetoothPlugin._getPickerStatus());
		assertEquals("Friend", BluetoothPlugin._getPlayerName(0));
		BluetoothPlugin._finalizeComm();
		assertNull(BluetoothPlugin._getPlayerName(0));
	}

	/** Offers the device alone to tryConnectIfFoundDeviceExists, elapsedMillis after the start. */
	private String tryConnect(long elapsedMillis, BluetoothDevice device) {
		// Any earlier client attempt is cancelled and the device is made the only one found, so
		// each call is judged alone.
		mManager.cancelConnect();
		mManager.mDetectedDevices.clear();
		mManager.mDetectedDevices.add(mManager.new DetectedDeviceInfo(device));
		mManager.addDeviceToHistory(device);
		// Moving the start time back by elapsedMillis puts the call in the chosen ten-second
		// window.
		mManager.mStartTime = System.currentTimeMillis() - elapsedMillis;
		if (!mManager.tryConnectIfFoundDeviceExists()) {
			return null;
		}
		// Returns the address of the device that the client thread dials, when an attempt was
		// started.
		return ((BluetoothDevice) ReflectionHelpers.getField(mManager.mClientThread, "mDevice")).getAddress();
	}

	@Test
	public void whoStartsTheConnectionAndRetryLimits() throws Exception {
		startFriendExchange();
		BluetoothDevice lower = peer(LOWER_ADDRESS, "Lower");
		BluetoothDevice higher = peer(HIGHER_ADDRESS, "Higher");
		// In the first ten seconds of every twenty the higher address starts, in the next ten the lower.
		assertEquals(LOWER_ADDRESS, tryConnect(5000, lower));
		assertNull(tryConnect(13000, lower));
		assertEquals(LOWER_ADDRESS, tryConnect(25000, lower));
		assertNull(tryConnect(5000, higher));
		assertEquals(HIGHER_ADDRESS, tryConnect(13000, higher));

		// After a failure a device waits 3 s; after its sixth it is not tried again.
		BluetoothManager.DetectedDeviceInfo history = mManager.mDetectedDevicesHistory.get(0);
		for (int i = 0; i < 5; i++) {
			mManager.inclementFailureCount(lower);
		}
		// The fifth failure is recent, so the 3 s wait blocks the attempt.
		assertNull(tryConnect(5000, lower));
		// Moving the last failure time back 3000 ms replaces sleeping.
		history.mLastFailureTime -= 3000;
		assertEquals(LOWER_ADDRESS, tryConnect(5000, lower));
		mManager.inclementFailureCount(lower);
		history.mLastFailureTime -= 3000;
		// After the sixth failure the wait has passed, yet the device is not tried.
		assertNull(tryConnect(5000, lower));
	}

	@Test
	public void clientThreadReportsAMissingSocketAndCancelEndsAWaitingConnect() throws Exception {
		List<Boolean> results = new ArrayList<>();
		// With the adapter off the socket cannot be made.
		new BluetoothClientThread(mManager, mActivity, results::add, peer(HIGHER_ADDRESS, "Parent")).start();
		TestSupport.waitFor(() -> !results.isEmpty());
		assertEquals(List.of(false), results);

		turnOn();
		BluetoothClientThread client = new BluetoothClientThread(mManager, mActivity, results::add, peer(HIGHER_ADDRESS, "Parent"));
		// blockConnect makes connect() wait, so the thread parks in WAITING until cancel releases
		// it.
		shadowOf((BluetoothSocket) ReflectionHelpers.getField(client, "mSocket")).blockConnect();
		client.start();
		TestSupport.waitFor(() -> client.getState() == Thread.State.WAITING);
		Thread cancel = new Thread(client::cancel);
		cancel.start();
		// cancel must return within two seconds, and the client thread must end within two more.
		cancel.join(2000);
		assertFalse(cancel.isAlive());
		client.join(2000);
		assertFalse(client.isAlive());
	}

	@Test
	public void stateChangesAreLogged() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver logs the raw EXTRA_STATE and EXTRA_PREVIOUS_STATE ints.
		assertTrue(ShadowLog.getLogsForTag("Utilities").stream().anyMatch(
				log -> log.msg.equals("BluetoothStateReceiver:onReceive state=12, prevState=11")));
	}
}

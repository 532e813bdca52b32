/*
 * Static bridge that callers use through the single instance made by static_initialize(), and
 * static_initialize() and setBluetoothManager() must both run before any underscore method.
 * Callers use the underscore methods to start a search in one of three modes, send bytes, poll
 * connection and buffer status, and read received data. BluetoothManager reports back through the
 * BluetoothCallback methods, which fill mPlayersInfo and the receive buffer. Each of the two
 * player slots moves through BufferStatus: received() marks a slot BUFFER_READY, and
 * _bufferReaded() turns that into BUFFER_NULL, or DISCONNECTED into NOT_USED.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

public class BluetoothPlugin implements BluetoothCallback {
	/**
	 * Size of the buffers allocated at construction and handed to the manager by
	 * setBluetoothManager(); later sends and receipts replace the buffers with arrays of exactly
	 * the data's length.
	 */
	protected static final int COMM_BUFFER_SIZE = 16384;
	/**
	 * doSearchPeer() sets this UUID for FRIENDEX and for unknown modes; both MBS modes use
	 * UUID_MBS.
	 */
	protected static final String UUID_FRIENDEX = "40E80FF6-A92A-4b25-B90E-B3E9A1FA28C9";
	protected static final String UUID_MBS = "86968483-472D-4af8-AC29-06D7584CABA9";

	/**
	 * Values for mMode, passed in by callers of _searchPeer(); doSearchPeer() treats any other
	 * value like FRIENDEX.
	 */
	protected static final int FRIENDEX = 0;
	protected static final int MBSPARENT = 1;
	protected static final int MBSCHILD = 2;
	protected BluetoothManager mBluetoothManager;
	/**
	 * Has a single slot, index 0, and every mode that writes in received() maps to rcvPlayer 0.
	 */
	protected byte[][] mReceiveDataBuffers;
	protected int[] mReceiveDataLengths;
	protected byte[] mSendDataBuffer;
	protected int mSendDataLengths;
	/**
	 * Stays -1 until the first search; received() stores nothing while the mode is not one of the
	 * three constants.
	 */
	protected int mMode = -1;
	protected String mMyName = null;
	/**
	 * True while searchPeer() waits for Bluetooth to be turned on; _getPickerStatus() reports 0
	 * meanwhile and enabled() clears it.
	 */
	public boolean mRequestingEnableBt;

	/**
	 * In MBS modes slot 0 holds this device's own name and address, so connected() puts the peer
	 * in slot 1. In FRIENDEX slot 0 has no address, so the first peer takes slot 0.
	 */
	protected PlayerInfo[] mPlayersInfo = new PlayerInfo[2];
	
	protected static BluetoothPlugin sInstance;
	
	public BluetoothPlugin() {
		super();
		mReceiveDataBuffers = new byte[1][COMM_BUFFER_SIZE];
		mReceiveDataLengths = new int[1];
		mSendDataBuffer = new byte[COMM_BUFFER_SIZE];
		mRequestingEnableBt = false;
		initPlayersInfo();
	}

	public void setBluetoothManager(BluetoothManager manager) {
		mBluetoothManager = manager;
		mBluetoothManager.setBufferSize(COMM_BUFFER_SIZE);		
	}

	/**
	 * Replaces any earlier instance, and every static entry point reads sInstance.
	 */
	public static BluetoothPlugin static_initialize() {
		sInstance = new BluetoothPlugin();
		return sInstance;
	}
	
	public static void _searchPeer(int mode, String name) {
		Utilities.addLog("[BlueToothPlugin] _searchPeer() called. mode=" + mode + ", name=" + name);
		
		sInstance.searchPeer(mode, name);
	}

	/**
	 * Does the same work as _searchPeer().
	 */
	public static void _openPicker(int mode, String name) {
		Utilities.addLog("[BlueToothPlugin] _openPicker() called. mode=" + mode + ", name=" + name);
		
		sInstance.searchPeer(mode, name);
	}

	/**
	 * Returns 1 when connected, and 0 while connecting or while an enable request is pending. Any
	 * other manager state gives -1.
	 */
	public static int _getPickerStatus() {
		Utilities.addLog("[BlueToothPlugin] _getPickerStatus() called.");

		int status = 0;
		if (!sInstance.mRequestingEnableBt) {
			BluetoothManager.ConnectState state = sInstance.mBluetoothManager.getConnectState();
			
			Utilities.addLog("[BlueToothPlugin] _getPickerStatus() state=" + state.ordinal());
			
			switch (state) {
			case CONNECT_STATE_CONNECTED:
				status = 1;
				break;

			case CONNECT_STATE_CONNECTING:
				status = 0;
				break;
				
			default:
				status = -1;
				break;
			}
		}
		return status;
	}

	public static void _sendDataParent(byte[] data, int length) {
		Utilities.addLog("[BlueToothPlugin] _sendDataParent() called. length=" + length);
		
		// Stores an exact-length copy of the data, which _sendDataRetry() resends later.
		sInstance.mSendDataBuffer = new byte[length];
		sInstance.mSendDataLengths = length;
		System.arraycopy(data, 0, sInstance.mSendDataBuffer, 0, length);
		sInstance.mBluetoothManager.sendDataToAll(sInstance.mSendDataBuffer);
	}

	/**
	 * Same as _sendDataParent(): both send to every connection.
	 */
	public static void _sendDataChild(byte[] data, int length) {
		Utilities.addLog("[BlueToothPlugin] _sendDataChild() called. length=" + length);
		
		sInstance.mSendDataBuffer = new byte[length];
		sInstance.mSendDataLengths = length;
		System.arraycopy(data, 0, sInstance.mSendDataBuffer, 0, length);
		sInstance.mBluetoothManager.sendDataToAll(sInstance.mSendDataBuffer);
	}

	public static void _sendDataToOnlyChild(byte[] data, int length, int player) {
		Utilities.addLog("[BlueToothPlugin] _sendDataToOnlyChild() called. length=" + length + ", player=" + player);
		
		sInstance.mSendDataBuffer = new byte[length];
		sInstance.mSendDataLengths = length;
		System.arraycopy(data, 0, sInstance.mSendDataBuffer, 0, length);
		// The player index goes to the manager as is; it is not mapped through mPlayersInfo.
		sInstance.mBluetoothManager.sendDataTo(sInstance.mSendDataBuffer, player);
	}

	public static void _sendDataRetry(int player) {
		Utilities.addLog("[BlueToothPlugin] _sendDataRetry() called. player=" + player);
		
		// Resends whatever the last send call stored.
		sInstance.mBluetoothManager.sendDataTo(sInstance.mSendDataBuffer, player);
	}

	public static void _sendDataKey(byte[] data, int length) {
		Utilities.addLog("[BlueToothPlugin] _sendDataKey() called. length=" + length);
		
		_sendDataParent(data, length);
	}

	public static void _finalizeComm() {
		Utilities.addLog("[BlueToothPlugin] _finalizeComm() called");
		// Closes the connections, then resets both slots to NOT_USED with no address or name, so
		// later disconnected() calls find no matching address.
		sInstance.mBluetoothManager.closeAll();
		sInstance.initPlayersInfo();
	}

	/**
	 * Players outside 0..1 read as NOT_USED. Callers get ordinals, so reordering BufferStatus
	 * changes the numbers they see.
	 */
	public static int _getBufferStatus(int player) {
		int status = BufferStatus.NOT_USED.ordinal();
		if (sInstance.isValidPlayerIndex(player)) {
			status = sInstance.mPlayersInfo[player].mStatus.ordinal();
		}
		return status;
	}

	/**
	 * Acknowledges a read, so the next receipt shows up as a fresh BUFFER_READY; states other than
	 * BUFFER_READY and DISCONNECTED are left unchanged.
	 */
	public static void _bufferReaded(int player) {
		Utilities.addLog("[BlueToothPlugin] _bufferReaded() called player=" + player);
		
		if (player >= 0 && player < 2) {
			BufferStatus status = sInstance.mPlayersInfo[player].mStatus;
			if (status == BufferStatus.BUFFER_READY) {
				status = BufferStatus.BUFFER_NULL;
			} else if (status == BufferStatus.DISCONNECTED) {
				status = BufferStatus.NOT_USED;
			}
			sInstance.mPlayersInfo[player].mStatus = status;
		}
		return;
	}

	/**
	 * Player 0 reads receive slot 0 and other players read slot player-1, so player 1 also reads
	 * slot 0. The stored array itself is returned, and an empty array means nothing is ready.
	 */
	public static byte[] _getReceiveBuffer(int player) {
		Utilities.addLog("[BlueToothPlugin] _getReceiveBuffer() called player=" + player);
		if (player == 0 && sInstance.mPlayersInfo[0].mStatus == BufferStatus.BUFFER_READY
				&& sInstance.mReceiveDataLengths[0] > 0) {
			return sInstance.mReceiveDataBuffers[0];
		}
		if (player < 2 && sInstance.mPlayersInfo[player].mStatus == BufferStatus.BUFFER_READY
				&& sInstance.mReceiveDataLengths[player-1] > 0) {
			return sInstance.mReceiveDataBuffers[player-1];
		}
		return new byte[0];
	}

	public static int _getReceiveLength(int player) {
		Utilities.addLog("[BlueToothPlugin] _getReceiveLength() called player=" + player);
		
		// Uses the same slot mapping as _getReceiveBuffer() and returns 0 when the player is not
		// BUFFER_READY.
		if (player == 0 && sInstance.mPlayersInfo[0].mStatus == BufferStatus.BUFFER_READY) {
			return sInstance.mReceiveDataLengths[0];
		}
		if (player < 2 && sInstance.mPlayersInfo[player].mStatus == BufferStatus.BUFFER_READY) {
			return sInstance.mReceiveDataLengths[player-1];
		}
		return 0;
	}
	
	public static String _getPlayerName(int player) {
		Utilities.addLog("[BlueToothPlugin] _getPlayerName() called player=" + player);
		
		// Returns null unless the slot has both an address and a name, so in FRIENDEX slot 0 gives
		// null until a peer fills it.
		String ret = null;
		if (sInstance.isValidPlayerIndex(player)) {
			PlayerInfo info = sInstance.mPlayersInfo[player];
			if (info.mAddress != null && info.mName != null) {
				ret = sInstance.mPlayersInfo[player].mName;
			}
		}
		return ret;
	}
	
	public static void _requestConnect(int player) {
		Utilities.addLog("[BlueToothPlugin] _requestConnect() called player=" + player);
		
		if (sInstance.isValidPlayerIndex(player)) {
			PlayerInfo info = sInstance.mPlayersInfo[player];
			// An empty slot starts no connection.
			if (info.mAddress != null) {
				sInstance.mBluetoothManager.startClientConnectToAddress(info.mAddress);
			}
		}
	}
	
	public static void _roomClose() {
		Utilities.addLog("[BlueToothPlugin] _roomClose() called");
		// Unlike _finalizeComm(), leaves mPlayersInfo untouched, so later disconnected() calls can
		// still match addresses.
		sInstance.mBluetoothManager.closeAll();
	}
	
	// *********************
	// Implements BluetoothCallback methods
	// *********************
	@Override
	public boolean available(String name, String address) {
		Utilities.addLog("[BlueToothPlugin][CALLBACK] available called: name=" + name + ", address=" + address);		
		// Every mode accepts the device.
		switch (mMode) {
		case FRIENDEX:
			return true;
		case MBSPARENT:
		case MBSCHILD:
		default:
			return true;
		}
	}

	@Override
	public boolean unavailable(String name, String address) {
		Utilities.addLog("[BlueToothPlugin][CALLBACK] unavailable called: name=" + name + ", address=" + address);		
		return true;
	}
	
	@Override
	public void connected(String name, String address) {
		Utilities.addLog("[BlueToothPlugin][CALLBACK] connected called: name=" + name + ", address=" + address);		
		// Fills the first slot that has no address. When both slots are taken the connection is
		// not recorded, and received() later drops its data as an unknown player.
		for (int i = 0; i < 2; i++) {
			if (mPlayersInfo[i].mAddress == null) {
				mPlayersInfo[i].mAddress = address;
				mPlayersInfo[i].mName = name;
				mPlayersInfo[i].mStatus = BufferStatus.BUFFER_NULL;
				break;
			}
		}
	}

	@Override
	public void disconnected(String name, String address) {
		Utilities.addLog("[BlueToothPlugin][CALLBACK] disconnected called: name=" + name + ", address=" + address);		
		// -1 when no slot holds this address.
		int player = getPlayerIndexByAddress(address);
		switch (mMode) {
		case FRIENDEX:
			// In FRIENDEX, slot 0 is marked DISCONNECTED at once unless its data is still unread;
			// only in that case is the player found by address marked. Address and name are kept
			// in this mode.
			if (sInstance.mPlayersInfo[0].mStatus != BufferStatus.BUFFER_READY) {
				sInstance.mPlayersInfo[0].mStatus = BufferStatus.DISCONNECTED;
			} else if (player != -1) {
				sInstance.mPlayersInfo[player].mStatus = BufferStatus.DISCONNECTED;
			}
			break;
		case MBSPARENT:
		case MBSCHILD:
			// An address already cleared, as by _finalizeComm, has no player left to mark.
			if (player == -1) {
				break;
			}
			sInstance.mPlayersInfo[player].mStatus = BufferStatus.DISCONNECTED;
			sInstance.mPlayersInfo[player].mAddress = null;
			sInstance.mPlayersInfo[player].mName = null;
			break;
		default:
			break;
		}
	}

	@Override
	public void received(String address, byte[] data, int len) {
		int player = getPlayerIndexByAddress(address);
		Utilities.addLog("[BlueToothPlugin][CALLBACK] data received address=" + address + ", player=" + player + ", data=" + Utilities.byteArrayToHexString(data, len)); 
		if (player == -1) {
			Utilities.addLog("[BlueToothPlugin]invalid player index.");
		} else {
			int rcvPlayer = -1, status = -1;
			// Maps the sender to a receive slot (rcvPlayer) and a status slot. Example in
			// MBSPARENT: slot 0 is this device, so a peer in slot 1 gives rcvPlayer 0 and status
			// 1, and a match on slot 0 stores nothing.
			switch (mMode) {
			case FRIENDEX:
				rcvPlayer = 0;
				status = 0;
				break;
			case MBSPARENT:
				if (player > 0) {
					rcvPlayer = player - 1;
				}
				status = player;
				break;
			case MBSCHILD:
				rcvPlayer = 0;
				status = 1;
				break;
			default:
				break;
			}
			if (rcvPlayer != -1) {
				// Any unread earlier message in the slot is overwritten. Only len bytes are copied
				// into a fresh array, so later changes to data do not reach the stored copy.
				sInstance.mReceiveDataBuffers[rcvPlayer] = new byte[len];
				sInstance.mReceiveDataLengths[rcvPlayer] = len;
				System.arraycopy(data, 0, sInstance.mReceiveDataBuffers[rcvPlayer], 0, len);
				// Marks the status slot, not rcvPlayer; in MBSPARENT and MBSCHILD these are 1 and
				// 0.
				sInstance.mPlayersInfo[status].mStatus = BufferStatus.BUFFER_READY;
			}
		}
	}
	
	@Override
	public void pickerCanceled() {
		Utilities.addLog("[BlueToothPlugin][CALLBACK] pickerCanceled called");		
	}

	@Override
	public void enabled(boolean enabled) {
		// Cleared whether or not the user enabled Bluetooth, so _getPickerStatus() goes back to
		// reporting manager state.
		mRequestingEnableBt = false;
		
		if (enabled) {
			doSearchPeer();
		}
		return;
	}

	private void initPlayersInfo() {
		for (int i = 0; i < 2; i++) {
			mPlayersInfo[i] = new PlayerInfo();
		}
	}

	private void searchPeer(int mode, String name) {
		// Mode and name are stored first because enabled() runs doSearchPeer() later with them
		// when Bluetooth had to be turned on.
		mMode = mode;
		mMyName = name;
		
		if (!sInstance.mBluetoothManager.checkBluetoothEnabled()) {
			mRequestingEnableBt = true;
		} else {
			doSearchPeer();
			mRequestingEnableBt = false;
		}
	}

	private void doSearchPeer() {
		if (mMyName != null) {
			sInstance.mBluetoothManager.setMyName(mMyName);
		}
		// A missing name is stored as an empty string in slot 0.
		String myname = (mMyName == null) ? "" : mMyName;
		sInstance.mPlayersInfo[0].mName = myname;
		if (mMode != FRIENDEX) {
			sInstance.mPlayersInfo[0].mAddress = sInstance.mBluetoothManager.getMyAddress();
		}
		// The UUID is set before starting because the client and server threads read
		// getUuidString() in their constructors.
		switch (mMode) {
		case FRIENDEX:
			sInstance.mBluetoothManager.setUuidString(UUID_FRIENDEX);
			sInstance.mBluetoothManager.startBidirectional();
			break;
		case MBSPARENT:
			sInstance.mBluetoothManager.setUuidString(UUID_MBS);
			sInstance.mBluetoothManager.startServer();
			break;
		case MBSCHILD:
			sInstance.mBluetoothManager.setUuidString(UUID_MBS);
			sInstance.mBluetoothManager.startClient();
			break;
		default:
			// Invalid request!!
			sInstance.mBluetoothManager.setUuidString(UUID_FRIENDEX);
			sInstance.mBluetoothManager.startBidirectional();
			break;
		}
	}
	
	private boolean isValidPlayerIndex(int player) {
		if (player < 0 || player >= 2) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first slot whose address matches by exact, case-sensitive string comparison, or
	 * -1.
	 */
	private int getPlayerIndexByAddress(String address) {
		for (int i = 0; i < 2; i++) {
			if (sInstance.mPlayersInfo[i] != null) {
				if (sInstance.mPlayersInfo[i].mAddress != null) {
					if (sInstance.mPlayersInfo[i].mAddress.compareTo(address) == 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * State of one player slot; init() restores the empty NOT_USED state.
	 */
	protected class PlayerInfo {
		public BufferStatus mStatus;
		public String mAddress;
		public String mName;
		
		public PlayerInfo() {
			init();
		}
		
		public void init() {
			mStatus = BufferStatus.NOT_USED;
			mAddress = null;
			mName = null;
		}
		
		@Override
		public String toString() {
			return "mStatus=" + ((mStatus != null) ? mStatus : "null")
					+ ", mAddress=" + ((mAddress != null) ? mAddress : "null")
					+ ", mName=" + ((mName != null) ? mName : "null");
		}
	}

	/**
	 * _getBufferStatus() returns ordinals, so this order is what callers see: DISCONNECTED is 0
	 * and BUFFER_READY is 3.
	 */
	enum BufferStatus {
		DISCONNECTED,
		NOT_USED,
		BUFFER_NULL,
		BUFFER_READY
	}

	/**
	 * Logs each slot of sInstance through toString(), not the slots of this object.
	 */
	public void debugDumpPlayersInfo() {
		Utilities.addLog("debugDumpPlayersInfo start --------------------");
		for (int i = 0; i < 2; i++) {
			Utilities.addLog("player[" + i +"]");
			Utilities.addLog(sInstance.mPlayersInfo[i].toString());
		}
		return;
	}
}

/*
 * Runs one Bluetooth connection on its own thread. The constructor takes the socket's input and
 * output streams; run() loops on blocking reads and passes each received chunk to the callback on
 * the activity's UI thread, while write() sends bytes on the calling thread. cancel() sets the
 * flag and closes the socket, which makes the blocked read fail so the loop ends. A read failure
 * without cancel reports disconnected(id, device) and closes the socket.
 */
package com.valvirio.android_googleplay.subarashikikonosekai_solo.bt;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bluetooth接続スレッド
 */
public class DataTransmissionThread extends Thread {

	// 接続ソケット
	private final BluetoothSocket mSocket;
	// 入力ストリーム
	private final InputStream mInStream;
	// 出力ストリーム
	private final OutputStream mOutStream;
	// Activity
	private final Activity mActivity;
	// Callback
	private final DataTransmissionThreadCallback mCallback;
	// Canceledフラグ
	private boolean mCanceled = false;
	// バッファサイズ
	private int mBufferSize = 1024;
	// コンストラクタで受け取ったID
	private final int mID;

	/**
	 * コンストラクタ
	 */
	public DataTransmissionThread(int id, Activity activity, BluetoothSocket socket, DataTransmissionThreadCallback callback, int bufferSize) {
		mID = id;
		mActivity = activity;
		mSocket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		mCallback = callback;
		mBufferSize = bufferSize;

		// ソケットから入力ストリームと出力ストリームを取得する
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
		}

		mInStream = tmpIn;
		mOutStream = tmpOut;
	}

	/**
	 * 通信スレッドメイン
	 */
	@Override
	public void run() {
		// One buffer is reused for every read, sized from the constructor argument; with 1024,
		// each read delivers at most 1024 bytes.
		final byte[] buffer = new byte[mBufferSize];

		addLog("[Trans thread] Start transmission.");
		// 送受信開始（キャンセルが要求されるまで繰り返す）
		while (!mCanceled) {
			try {
				// Read from the InputStream
				final int bytes = mInStream.read(buffer);
				// 次の読み込みでbufferが上書きされる前にコピーする
				final byte[] tmpBuffer = new byte[bytes];
				System.arraycopy(buffer, 0, tmpBuffer, 0, bytes);	// 必要なところだけコピー

				// Runnables posted from this thread run on the UI thread in posting order, so
				// receiveData sees chunks in the order they were read.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 受信データをコールバックに渡す
						mCallback.receiveData(tmpBuffer, bytes);
					}
				});
			} catch (final IOException e) {
				addLog("[Trans thread] Got exception:" + e.getMessage());
				// When cancel() caused the failure by closing the socket, no disconnect is
				// reported; only an unexpected error reaches the callback.
				if (mCanceled == false) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 予期しないエラーで終了したのを、コールバックに通知する
							mCallback.disconnected(mID, mSocket.getRemoteDevice());
							addLog(e.getMessage());
							try {
								mSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					});
				}
				// Any read error ends the thread, so the canceled log line is reached only when
				// the flag is seen between two reads.
				return;
			}
		}
		addLog("[Trans thread] Canceled.");
	}

	/**
	 * データ送信
	 */
	public void write(byte[] bytes) {
		try {
			mOutStream.write(bytes);
		} catch (IOException e) {
		}
	}

	/**
	 * 接続終了
	 */
	public void cancel() {
		// キャンセルフラグを立てる
		mCanceled = true;

		try {
			// ソケットをクローズして接続を終了させる
			mSocket.close();
		} catch (IOException e) {
			addLog("[Trans thread] Got exception at cancel:" + e.getMessage());
		}
	}

	/**
	 * ログ表示
	 */
	protected void addLog(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utilities.addLog(msg);
			}
		});
	}
}

package com.valvirio.android_googleplay.subarashikikonosekai_solo.lvl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

/**
 * Reports each license check to the result handler as a message whose arg1 holds one of the result
 * constants below.
 */
public class LicenseManager {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// 本番の場合ここをFalseに
	public static final boolean USE_STRICT_POLICY = false;
	// ここのワードはなんでもいい
	private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

	public static final int LICENSE_VERIFY_RESULT_OK = 0; // ライセンス認証OK
	public static final int LICENSE_VERIFY_RESULT_INVALID = -1; // ライセンス認証NG
	public static final int LICENSE_VERIFY_RESULT_NETWORK_ERROR = -2; // ネットワークエラー
	
	private Activity mOwnerActivity;

	// 処理結果を受け取るハンドラ
	private Handler mResultHandler;
	
	// ライセンスチェッカ
	private LicenseChecker mChecker;
	
	// 認証レスポンス用のコールバック
	private LicenseCheckerCallback mLicenseCheckerCallback;

	public LicenseManager( Activity ownerActivity, Handler resultHandler ) {
		mOwnerActivity = ownerActivity;
		mResultHandler = resultHandler;
	}

	// ライセンスをチェックする
	public void doCheck() {
		// コールバックを生成
		mLicenseCheckerCallback = new LicenseCheckerCallbackImpl();

		// 端末のシリアルIDを取得
		String deviceId = Settings.Secure.getString(
				mOwnerActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// 難読化のインスタンスを生成
		AESObfuscator obfuscator =
				new AESObfuscator( SALT, mOwnerActivity.getPackageName(), deviceId );

		// ライセンス認証管理用のポリシーを生成
		ServerManagedPolicy policy =
				new ServerManagedPolicy(mOwnerActivity, obfuscator);

		// ライセンスチェッカのインスタンスを生成
		mChecker = new LicenseChecker(mOwnerActivity, policy, BASE64_PUBLIC_KEY);
		
		// ライセンス認証を実行
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	// ライセンス認証レスポンス用のコールバック
	private class LicenseCheckerCallbackImpl
			implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			// ライセンス認証が許可された
	    	// ライセンスチェック結果をハンドラに報告
			Message msg = new Message();
			msg.arg1 = LICENSE_VERIFY_RESULT_OK;
			// Sending through the handler delivers the result on the handler's thread, whatever
			// thread runs this callback.
			mResultHandler.sendMessage(msg);
		}

		@Override
		public void dontAllow(int policyReason) {
			// ライセンス認証が許可されなかった
		    Utilities.addLog("dontAllow policyReason="+policyReason);
		    
	    	// ライセンスチェック結果をハンドラに報告
			Message msg = new Message();
			// Only Policy.RETRY means the server could not give an answer, so it alone becomes a
			// network error the caller may retry; every other refusal counts as invalid.
			if( policyReason != Policy.RETRY ) {
				msg.arg1 = LICENSE_VERIFY_RESULT_INVALID;
			}
			else {
				msg.arg1 = LICENSE_VERIFY_RESULT_NETWORK_ERROR;
			}
			mResultHandler.sendMessage(msg);
		}

		@Override
		public void applicationError(int errorCode) {
			// エラーが発生した
		    Utilities.addLog("applicationError errorCode="+errorCode);
	    	// ライセンスチェック結果をハンドラに報告
			Message msg = new Message();
			// Setup errors are reported as invalid, not as network errors, so the caller does not
			// treat them as retryable.
			msg.arg1 = LICENSE_VERIFY_RESULT_INVALID;
			mResultHandler.sendMessage(msg);
		}
	}

	// チェッカを解放する
	public void destroy() {
		// Call only after doCheck, which is where mChecker is created.
		mChecker.onDestroy();
	}
}

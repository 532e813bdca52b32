package com.valvirio.android_googleplay.subarashikikonosekai_solo.iab.libs;

import android.text.TextUtils;
import android.util.Base64;

import com.valvirio.android_googleplay.subarashikikonosekai_solo.Utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that Google Play gives a purchase against the app's public key.
 */
public class Security {

	/**
	 * @param base64PublicKey the app's RSA public key, base64 of its X.509 bytes
	 * @param signedData the purchase JSON
	 * @param signature base64 of its SHA1withRSA signature
	 * @return true only when the signature is valid; false on empty or malformed input
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Utilities.addLog("Security: purchase data, signature or key is empty.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Utilities.addLog("Security: verification failed. " + e.getMessage());
			return false;
		}
	}
}

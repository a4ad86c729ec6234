/*
 * Decides whether a purchase's JSON carries the store's signature: the Base64 public key is turned
 * into an RSA key, and the SHA1withRSA signature over the data is checked against it.
 * verifyPurchase is the only non-private method. It returns false on empty input, a bad key, bad
 * Base64 or a failed check, logging the reason, so callers get a single yes-or-no answer.
 */
package com.norvenia.photolab.inapp;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the app's key. Anything that does not
 * verify counts as not purchased.
 */
class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey the app's Base64 X.509 public key
     * @param signedData      the purchase JSON as the store returned it
     * @param signature       the store's Base64 signature of signedData
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // If any of the three is null or empty, the check fails at once, before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            Log.e(TAG, "Invalid key or signature.", e);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws InvalidKeySpecException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider becomes unchecked, so the catch in verifyPurchase does not
            // take it and it reaches the caller.
            throw new RuntimeException(e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // This is reached only after one of the three caught exceptions, and each of them counts
        // as a failed check.
        return false;
    }
}

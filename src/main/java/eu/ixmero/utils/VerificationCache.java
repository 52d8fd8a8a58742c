/*
 * Caches signature verification results in a static map keyed by the signature alone. The hash is
 * used only on the first call for a signature; later calls return the stored result whatever hash
 * they pass.
 */
package eu.ixmero.utils;

import eu.ixmero.signing.SignatureVerifier;
import java.util.HashMap;
import java.util.Map;

public final class VerificationCache {

    private static Map<String, VerificationResult> cache = new HashMap<>();

    /**
     * Synchronized, so each signature is verified once.
     */
    public static synchronized boolean isVerified(final String hash, final String signature) {
        VerificationResult verificationResult = cache.get(signature);
        if (verificationResult == null) {
            boolean verify = SignatureVerifier.verify(hash, signature);

            verificationResult = verify ? VerificationResult.TRUE : VerificationResult.FALSE;
            cache.put(signature, verificationResult);

            Log.info("Verification finished: " + verify);
        }

        return verificationResult == VerificationResult.TRUE;
    }

    private enum VerificationResult {
        TRUE, FALSE, ONGOING
    }
}

/*
 * Checks that a licence signature for a MAC is refused when it is missing, malformed or made with
 * another key. The refusal is tested three ways: through VerificationCache, through
 * SignatureVerifier.verify, and by running the Ed25519 check by hand with the public key that
 * SignatureVerifier deserializes.
 */
package eu.ixmero.signing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import eu.ixmero.utils.Base64Util;
import eu.ixmero.utils.VerificationCache;

import java.security.MessageDigest;
import java.security.Signature;
import java.nio.charset.StandardCharsets;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;

import org.junit.jupiter.api.Test;

class LicenceCheckTest {
    private static final String MAC = "00:1A:2B:3C:4D:5E";
    // a well-formed Ed25519 signature (64 bytes) that is not the maker's
    private static final String FOREIGN = "IHS;qtawaFcE1+Jjjuasz4PZVDScT8s1ZTWz8KZM5IyDUZeLVKnTOCFOU7Tq1E44/bSWCKqkfW1y+jHsl5Cav1Gylw==";

    @Test
    void refusesASignatureThatIsNotTheMakers() {
        // Both the cached path and the direct verifier must refuse the same foreign signature.
        assertFalse(VerificationCache.isVerified(MAC, FOREIGN));
        assertFalse(SignatureVerifier.verify(MAC, FOREIGN));
    }

    @Test
    void theBuiltInKeyLoadsAndItsVerificationRefuses() throws Exception {
        // the key of SignatureVerifier.verify, written with '_' for '/' and '-' for the '=' padding
        EdDSAPublicKey key = SignatureVerifier.KeyPair.deserialize("IHKP;MCowBQYDK2VwAyEANnF68HzAoZ2kChab5RYq0KS1ZjU4Hi_L7PNzfb8SqU4-").getPublicKey();
        assertNotNull(key);
        // The engine uses the hash algorithm that the Ed25519 curve table names, as the EdDSA
        // check requires.
        Signature sig = new EdDSAEngine(MessageDigest.getInstance(EdDSANamedCurveTable.getByName("Ed25519").getHashAlgorithm()));
        sig.initVerify(key);
        sig.update(MAC.getBytes(StandardCharsets.UTF_8));
        // substring(4) drops the "IHS;" prefix, leaving only the Base64 signature bytes to verify
        // against the MAC text.
        assertFalse(sig.verify(Base64Util.decode(FOREIGN.substring(4))));
    }

    @Test
    void refusesMissingOrMalformedSignatures() {
        // A null signature, one without the "IHS;" prefix and one whose body is not Base64 all
        // give false rather than an exception.
        assertFalse(SignatureVerifier.verify(MAC, null));
        assertFalse(SignatureVerifier.verify(MAC, "no-prefix"));
        assertFalse(SignatureVerifier.verify(MAC, "IHS;%%%"));
    }
}

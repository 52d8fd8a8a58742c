package eu.ixmero.signing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.ixmero.utils.Base64Util;
import eu.ixmero.utils.VerificationCache;

import java.security.MessageDigest;
import java.security.Signature;
import java.nio.charset.StandardCharsets;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.KeyPairGenerator;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;

import org.junit.jupiter.api.Test;

class LicenceCheckTest {
    private static final String MAC = "00:1A:2B:3C:4D:5E";

    @Test
    void refusesASignatureThatIsNotTheMakers() throws Exception {
        // A well-formed Ed25519 signature, made with a throw-away key of this test's own.
        KeyPairGenerator generator = new KeyPairGenerator();
        java.security.KeyPair pair = generator.generateKeyPair();
        Signature sig = new EdDSAEngine(MessageDigest.getInstance(EdDSANamedCurveTable.getByName("Ed25519").getHashAlgorithm()));
        sig.initSign(pair.getPrivate());
        sig.update(MAC.getBytes(StandardCharsets.UTF_8));
        String foreign = "IHS;" + new String(Base64Util.encode(sig.sign()));

        assertFalse(VerificationCache.isVerified(MAC, foreign));
        assertFalse(SignatureVerifier.verify(MAC, foreign));
    }

    @Test
    void refusesMissingOrMalformedSignatures() {
        assertFalse(SignatureVerifier.verify(MAC, null));
        assertFalse(SignatureVerifier.verify(MAC, "no-prefix"));
        assertFalse(SignatureVerifier.verify(MAC, "IHS;%%%"));
    }
}

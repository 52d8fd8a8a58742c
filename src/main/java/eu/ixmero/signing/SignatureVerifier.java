/*
 * Verifies Ed25519 signatures over UTF-8 text against a public key parsed from a fixed serialized
 * key pair. verify gets that key through KeyPair.deserialize and hands off to verifyWithKey, which
 * strips the signature prefix, Base64-decodes the rest and checks it with an EdDSA engine.
 * Failures, from an unparsable key string to a malformed signature, are logged and reported as
 * false rather than thrown.
 */
package eu.ixmero.signing;

import eu.ixmero.utils.Base64Util;
import eu.ixmero.utils.Log;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;

import org.apache.commons.io.Charsets;

public final class SignatureVerifier {
	public static boolean verify(String data, String signature) {
		try {
			// deserialize returns null for a bad string, and calling getPublicKey on that null
			// throws, which the catch below turns into false.
			return verifyWithKey(data, signature, KeyPair.deserialize("IHKP;MCowBQYDK2VwAyEANnF68HzAoZ2kChab5RYq0KS1ZjU4Hi_L7PNzfb8SqU4-").getPublicKey());
		} catch (Exception e) {
			Log.error("Could not verify signature", e);
			return false;
		}
	}
	
	private static boolean verifyWithKey(String data, String signature, EdDSAPublicKey publicKey) {
		try {
			long ts = System.currentTimeMillis();
			// A null signature, or one without the prefix, is rejected before any decoding.
			if(signature == null || !signature.startsWith("IHS;")) throw new Exception("Invalid signature format");
			byte[] dataBytes = data.getBytes(Charsets.UTF_8);
			// Only the Base64 text left after the prefix is removed is decoded into raw signature
			// bytes.
			byte[] sigBytes = Base64Util.decode(signature.replace("IHS;", ""));
			EdDSANamedCurveSpec alg = EdDSANamedCurveTable.getByName("Ed25519");
			Signature sig = null;
			// The engine digests with the hash algorithm that the Ed25519 spec names, which is
			// SHA-512.
			sig = new EdDSAEngine(MessageDigest.getInstance(alg.getHashAlgorithm()));
			sig.initVerify(publicKey);
			sig.update(dataBytes);

			boolean success = sig.verify(sigBytes);

			Log.debug("Signature " + (success ? "successfully " : "NOT ") + "verified in " + (System.currentTimeMillis() - ts) + " ms");
			return success;
		} catch (Exception e) {
			Log.error("Could not verify signature", e);
			return false;
		}
	}
	
	/**
	 * Holds a public key and an optional private key; only the public key has a getter.
	 */
	public static final class KeyPair {
		private final EdDSAPublicKey publicKey;
		@SuppressWarnings("unused")
		private final EdDSAPrivateKey privateKey;
		
		private KeyPair(EdDSAPublicKey publicKey, EdDSAPrivateKey privateKey) {
			this.publicKey = publicKey;
			this.privateKey = privateKey;
		}
		
		public final EdDSAPublicKey getPublicKey() {
			return publicKey;
		}
		
		/**
		 * Expects the prefix, then the public key, then an optional private key, separated by
		 * semicolons. Each non-empty part is Base64-decoded, as X.509 for the public key and
		 * PKCS#8 for the private one. An empty part leaves that key null. Any parse error,
		 * including a string with nothing after the prefix, is logged and yields null.
		 */
		public static KeyPair deserialize(String serialized) {
			try {
				if(!serialized.startsWith("IHKP;")) throw new Exception("Unknown key format");
				String[] parts = serialized.split(";");
		
				EdDSAPublicKey pubKey = null;
				if(!parts[1].isEmpty()) pubKey = new EdDSAPublicKey(new X509EncodedKeySpec(Base64Util.decode(parts[1])));
				
				EdDSAPrivateKey privKey = null;
				// The private key is read only when the string splits into exactly three parts.
				if(parts.length == 3 && !parts[2].isEmpty()) privKey = new EdDSAPrivateKey(new PKCS8EncodedKeySpec(Base64Util.decode(parts[2])));
				
				return new KeyPair(pubKey, privKey);
			} catch(Exception e) {
				Log.warn("Could not deserialize key pair", e);
			}
			
			return null;
		}
	}
}

/*
 * Builds an X509TrustManager that accepts both the platform's default certificate authorities and
 * extra PEM-encoded CA certificates given as strings. createTrustManager collects the default
 * trust manager's accepted issuers and adds the certificates parsed from the strings, which
 * openCertificates joins into one stream. It stores them all in a fresh in-memory key store and
 * derives a new trust manager from it. On any failure it logs the error and falls back to the
 * plain default trust manager, and it returns null only if that fallback also fails.
 */
package eu.ixmero.cloudaccess;

import okio.Buffer;

import eu.ixmero.utils.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateAuthorities {

    /**
     * Creates TrustManager with CA Certificates located in strings.
     *
     * @param trustedCertificates PEM encoded X.509 CA Certificates
     * @return null on error
     */
    public static X509TrustManager createTrustManager(String... trustedCertificates) {
        try {

            // Default CAs are added first and the extra ones after them; the order only decides
            // the numeric aliases assigned below.
            List<Certificate> certificates = new ArrayList<>();

            // Get default trust managers
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
            // Initialising with a null key store makes the factory use the platform's default
            // trusted CAs.
            tmf.init((KeyStore) null);

            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            for (X509Certificate x509cert : defaultTrustManager.getAcceptedIssuers()) {
                certificates.add(x509cert);
            }

            // Read certificate objects from strings
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // All strings are read as one stream, so a single string may hold several PEM blocks,
            // and the certificates from every string are parsed in one pass.
            certificates.addAll(certificateFactory.generateCertificates(openCertificates(trustedCertificates)));

            // Create new key store with default CAs & CAs from strings
            char[] pwdChars = "ahx7epidoGhereeb0sahXai".toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store instead of reading one.
            keyStore.load(null, pwdChars);

            int index = 0;
            for (Certificate certificate : certificates) {
                // Aliases are the running index (0, 1, 2 and so on), so each certificate gets its
                // own entry even when two certificates have the same subject.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }

            // Create new trust manager from key store
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, pwdChars);

            TrustManagerFactory trustManagerFactory2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory2.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory2.getTrustManagers();

            // Exactly one X509TrustManager is expected; any other result throws into the catch
            // block below, which falls back to the default.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            return (X509TrustManager) trustManagers[0];
        } catch (Exception e1) {
            Log.error("Could not create TLS Trust Manager", e1);

            // The fallback builds the same default trust manager as above, without the extra CAs.
            try {
                // Get default trust managers
                String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
                tmf.init((KeyStore) null);

                return (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (Exception e2) {
                Log.error("Could not fall back to default TLS Trust Manager", e2);
                return null;
            }
        }
    }

    private static InputStream openCertificates(String... trustedCertificates) {
        // Writes the strings as UTF-8 into an okio Buffer in argument order, with no separator
        // between them, and exposes the buffer as an InputStream.
        Buffer builder = new Buffer();
        for (String trustedCertificate : trustedCertificates) {
            builder.writeUtf8(trustedCertificate);
        }
        return builder.inputStream();
    }

}

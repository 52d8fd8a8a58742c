/*
 * Wraps an SSLContext-backed socket factory so that every socket it creates uses a given trust
 * manager and only the chosen TLS protocol versions. The constructor builds the context from the
 * version's protocol name and the trust manager. Each createSocket overload delegates to that
 * context's factory and then passes the result through applyTlsVersion, which restricts the
 * enabled protocols.
 */
package eu.ixmero.cloudaccess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An {@link SSLSocketFactory} that includes custom trust certificates and forces TLS protocol
 */
public class CustomTrustAndTlsVersionSocketFactory extends SSLSocketFactory {
    /**
     * Factory of the SSLContext built in the constructor; every socket creation and cipher suite
     * query goes through it.
     */
    private final SSLSocketFactory delegate;
    private final TlsVersion tlsVersion;
    private final X509TrustManager trustManager;

    /**
     * Each constant carries the protocol name used for SSLContext.getInstance and
     * setEnabledProtocols; TLS_1_3_AND_1_2 builds the context from TLSv1.3 but enables both
     * versions on its sockets.
     */
    public enum TlsVersion {
        TLS_1_2("TLSv1.2"),
        TLS_1_3("TLSv1.3"),
        TLS_1_3_AND_1_2("TLSv1.3");
        String name;

        TlsVersion(String name) {
            this.name = name;
        }
    }

    public CustomTrustAndTlsVersionSocketFactory(
            TlsVersion tlsVersion,
            X509TrustManager trustManager
    ) throws KeyManagementException, NoSuchAlgorithmException {
        this.tlsVersion = tlsVersion;
        this.trustManager = trustManager;

        SSLContext context = SSLContext.getInstance(tlsVersion.name);
        // A null trust manager passes null, so the context uses its default trust managers; key
        // managers and the random source are also left to the defaults.
        context.init(null, trustManager != null ? new TrustManager[] {trustManager} : null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return applyTlsVersion(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return applyTlsVersion(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return applyTlsVersion(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return applyTlsVersion(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return applyTlsVersion(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket applyTlsVersion(Socket s) {
        // Sockets that are not SSLSocket are returned unchanged. For TLS_1_3_AND_1_2 the enabled
        // list is {"TLSv1.3", "TLSv1.2"}; otherwise it holds the single name, e.g. {"TLSv1.2"} for
        // TLS_1_2.
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(
                    (tlsVersion == TlsVersion.TLS_1_3_AND_1_2) ?
                            new String[]{TlsVersion.TLS_1_3.name, TlsVersion.TLS_1_2.name} :
                            new String[]{tlsVersion.name}
            );
        }
        return s;
    }
}

/*
 * Builds and caches the OkHttp clients used for cloud calls and offers blocking request helpers on
 * top of them. createClient applies timeouts, proxy, redirects, custom TLS and the IXMERO_HOSTS
 * rewrite; getClient builds the shared client once, and getStreamClient derives the client without
 * read timeout from it. request, sendRequest and send run through call, which returns the body
 * text and swallows errors, while execute and the request overload that takes a client return the
 * open Response for the caller to close. Calls on the shared clients store their protocol and TLS
 * parameters in cloudConnection, which is volatile because any calling thread may write it.
 */
package eu.ixmero.cloudaccess;

import eu.ixmero.cloudaccess.api2.Constants;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP helper of the cloud clients. Every OkHttp client of the app is built by createClient.
 */
public class Http {

    /** Read timeout of the cloud data calls */
    public static final int DATA_TIMEOUT_MILLIS = 30_000;

    /**
     * UTF-8 JSON type of every body that buildRequest creates.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Both are built lazily under the class lock by getClient and getStreamClient and are never
     * replaced afterwards.
     */
    private static OkHttpClient client;
    private static OkHttpClient streamClient;

    /** Protocol and TLS parameters of the last answer from the cloud, null before the first one */
    private static volatile String cloudConnection;

    /**
     * Creates an OkHttp client.
     *
     * IXMERO_HOSTS (system property, else environment variable) points fixed hosts at stand-ins:
     * a comma-separated list of host=host:port, e.g. "cloud.example.com=127.0.0.1:8091". Requests
     * to a listed host go to the given host and port, over plain http when that host is a loopback
     * address. Unset leaves every request as it is.
     *
     * @param useProxy false connects directly, true uses the system's proxy selector
     * @param followRedirects follows http and https redirects
     * @param retryOnConnectionFailure retries a request once a pooled connection fails
     * @param tls12Only with customTls, limits TLS to version 1.2
     * @param customTls uses the trust manager of {@link CertificateAuthorities} and
     *                  {@link CustomTrustAndTlsVersionSocketFactory}
     * @param connectTimeoutMillis connect timeout in ms
     * @param readTimeoutMillis read timeout in ms
     */
    public static OkHttpClient createClient(
            boolean useProxy,
            boolean followRedirects,
            boolean retryOnConnectionFailure,
            boolean tls12Only,
            boolean customTls,
            int connectTimeoutMillis,
            int readTimeoutMillis
    ) {
        // One flag drives both kinds of redirect: those within a scheme and those switching
        // between http and https.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .retryOnConnectionFailure(retryOnConnectionFailure);

        // Without NO_PROXY OkHttp asks the system's ProxySelector, which is what useProxy true
        // keeps.
        if (!useProxy)
            builder.proxy(Proxy.NO_PROXY);

        if (customTls) {
            X509TrustManager trustManager = CertificateAuthorities.createTrustManager();
            // When no trust manager can be made, or the factory throws, the builder keeps OkHttp's
            // default TLS setup and the client is still built.
            if (trustManager != null) {
                try {
                    builder.sslSocketFactory(new CustomTrustAndTlsVersionSocketFactory(
                            tls12Only ? CustomTrustAndTlsVersionSocketFactory.TlsVersion.TLS_1_2
                                    : CustomTrustAndTlsVersionSocketFactory.TlsVersion.TLS_1_3_AND_1_2,
                            trustManager), trustManager);
                } catch (Exception e) {
                    Log.error("Could not create TLS socket factory", e);
                }
            }
        }

        // The system property wins; the environment variable is only its default.
        String hostsSetting = System.getProperty("IXMERO_HOSTS", System.getenv("IXMERO_HOSTS"));
        if (hostsSetting != null && !hostsSetting.trim().isEmpty()) {
            Map<String, String> hosts = new HashMap<>();
            for (String entry : hostsSetting.split(",")) {
                int eq = entry.indexOf('=');
                if (eq > 0)
                    hosts.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
            Log.info("IXMERO_HOSTS: " + hosts);
            // The map is fixed when the client is built, so a later change of the setting only
            // affects clients created after it.
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                // The lookup is by exact host name; hosts that are not listed pass through
                // untouched.
                String target = hosts.get(request.url().host());
                if (target == null)
                    return chain.proceed(request);
                return chain.proceed(request.newBuilder().url(redirect(request.url(), target)).build());
            });
        }

        return builder.build();
    }

    /** Points the URL at target (host:port), over http when target is a loopback address. */
    private static HttpUrl redirect(HttpUrl url, String target) {
        int colon = target.lastIndexOf(':');
        String host = colon > 0 && !target.endsWith("]") ? target.substring(0, colon) : target;
        HttpUrl.Builder builder = url.newBuilder();
        try {
            // getByName may resolve the name through DNS; if that fails, the scheme stays as it
            // was and only host and port change.
            if (InetAddress.getByName(host).isLoopbackAddress())
                builder.scheme("http");
        } catch (IOException e) {
            Log.debug("Unknown stand-in host " + host);
        }
        builder.host(host);
        if (!host.equals(target))
            builder.port(Integer.parseInt(target.substring(colon + 1)));
        return builder.build();
    }

    private synchronized static OkHttpClient getClient() {
        if (client == null) {
            // Shared client: system proxy, redirects, retries, TLS 1.3 and 1.2 with the custom
            // trust, 10 s connect timeout and DATA_TIMEOUT_MILLIS read timeout.
            client = createClient(
                    true,
                    true,
                    true,
                    false,
                    true,
                    10_000,
                    DATA_TIMEOUT_MILLIS);
        }
        return client;
    }

    /** Client of the open-ended change streams: no read timeout. */
    private synchronized static OkHttpClient getStreamClient() {
        if (streamClient == null) {
            // newBuilder shares the connection pool and dispatcher of the shared client; in OkHttp
            // a read timeout of 0 means no timeout.
            streamClient = getClient().newBuilder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }
        return streamClient;
    }

    /**
     * GET, or a form POST of data when data is not null.
     *
     * @return the response body, also of an error answer; null when there is no connection or no
     *         body
     */
    public static String request(String url, Map<String, String> data, Map<String, String> headers) {
        Request.Builder builder = newRequest(url, headers);
        // Null data gives a GET; an empty map still gives a POST with an empty form.
        if (data != null)
            builder.post(formBody(data));
        return call(builder.build());
    }

    /**
     * Form POST of params.
     *
     * @return as {@link #request(String, Map, Map)}
     */
    public static String sendRequest(String url, Map<String, String> params, Map<String, String> headers) {
        // Unlike request, null params still send a POST, with an empty form.
        return call(newRequest(url, headers).post(formBody(params)).build());
    }

    /**
     * GET, or a POST of body as JSON when body is not null.
     *
     * @return as {@link #request(String, Map, Map)}
     */
    public static String send(String url, Object body, Map<String, String> headers) {
        // Choosing the method from the body keeps OkHttp's rule that a GET has no body and a POST
        // has one.
        return call(buildRequest(body == null ? "GET" : "POST", url, body, headers));
    }

    /**
     * Opens a streamed call on the cloud client. The caller closes the response.
     */
    public static Response execute(String method, String url, Object body, Map<String, String> headers) throws IOException {
        Response response = getStreamClient().newCall(buildRequest(method, url, body, headers)).execute();
        // The connection is recorded as soon as the headers arrive, before the caller reads the
        // stream.
        recordConnection(response);
        return response;
    }

    /**
     * Runs a call on the given client; body, when not null, goes as JSON. The caller closes the
     * response.
     */
    public static Response request(String method, String url, Object body, Map<String, String> headers,
                                   OkHttpClient client) throws IOException {
        // Unlike execute, this does not update cloudConnection. The method must fit the body:
        // OkHttp rejects a GET with a body and a POST without one.
        return client.newCall(buildRequest(method, url, body, headers)).execute();
    }

    /**
     * @return the body text, null if there is none or it cannot be read
     */
    public static String readBody(Response response) {
        ResponseBody body = response.body();
        if (body == null)
            return null;
        try {
            // string reads the whole body into memory and can be called only once per response.
            return body.string();
        } catch (IOException e) {
            Log.debug("Could not read response body: " + e);
            return null;
        }
    }

    /**
     * Cancels the queued calls of the client whose request tag equals tag, and with running also
     * those in progress. A null client is ignored.
     */
    public static void cancelCalls(OkHttpClient client, Integer tag, boolean running) {
        if (client == null)
            return;
        for (Call call : client.dispatcher().queuedCalls()) {
            // Tags are compared with equals, so an Integer tag matches by value.
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
        if (running) {
            for (Call call : client.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag()))
                    call.cancel();
            }
        }
    }

    /**
     * Protocol and TLS parameters of the last answer from the cloud, null before the first one.
     */
    public static String getCloudConnection() {
        return cloudConnection;
    }

    /**
     * How the cloud is reached: "direct connection", or the proxy the system selects.
     */
    public static String getConnectionDescription() {
        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector != null) {
                // Only the first proxy chosen for the cloud URL counts; an HTTP proxy, for
                // example, gives "HTTP proxy" followed by its address.
                List<Proxy> proxies = selector.select(URI.create(Constants.THIS_SERVER_CLOUD_URL));
                if (!proxies.isEmpty() && proxies.get(0).type() != Proxy.Type.DIRECT)
                    return proxies.get(0).type() + " proxy " + proxies.get(0).address();
            }
        } catch (Exception e) {
            Log.debug("Could not read the proxy settings: " + e);
        }
        return "direct connection";
    }

    /** A header whose value is null is left out, e.g. X-Auth-Token before the app holds a token. */
    private static Request.Builder newRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                if (header.getValue() != null)
                    builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    private static Request buildRequest(String method, String url, Object body, Map<String, String> headers) {
        return newRequest(url, headers)
                .method(method, body == null ? null : RequestBody.create(GlobalContext.gson.toJson(body), JSON))
                .build();
    }

    private static FormBody formBody(Map<String, String> params) {
        // A null params map gives an empty form.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet())
                form.add(param.getKey(), param.getValue());
        }
        return form.build();
    }

    /**
     * Logged at debug level only: a failed log upload must not produce new log entries to upload.
     */
    private static String call(Request request) {
        // try-with-resources closes the response after its body is read, on success and on error
        // alike.
        try (Response response = getClient().newCall(request).execute()) {
            recordConnection(response);
            // An error status is only logged, and its body is still returned to the caller.
            if (!response.isSuccessful())
                Log.debug("HTTP " + response.code() + " from " + request.url().host());
            String body = readBody(response);
            // An empty body is reported as null, the same as a failed call.
            return body == null || body.isEmpty() ? null : body;
        } catch (IOException e) {
            Log.debug("HTTP request to " + request.url().host() + " failed: " + e);
            return null;
        }
    }

    private static void recordConnection(Response response) {
        Handshake handshake = response.handshake();
        // Example result: "h2, TLSv1.3, TLS_AES_128_GCM_SHA256"; a plain http answer has no
        // handshake and gives only the protocol, e.g. "http/1.1".
        cloudConnection = response.protocol()
                + (handshake != null ? ", " + handshake.tlsVersion().javaName() + ", " + handshake.cipherSuite().javaName() : "");
    }
}

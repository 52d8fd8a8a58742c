/*
 * Small probes of the environment: whether a class is on the classpath, the host name and the HTTP
 * user agent. Each probe answers with a fallback instead of throwing.
 */
package eu.ixmero.utils;

import java.net.InetAddress;

public final class ClassChecker {

    /**
     * True when the class can be found; it is not initialised.
     */
    public static boolean isClassAvailable(final String className) {
        try {
            // Passing false keeps static initialisers from running. LinkageError covers a class
            // that is found but cannot be loaded.
            Class.forName(className, false, ClassChecker.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Fully qualified name of this machine, or "localhost" when it cannot be resolved.
     */
    public static String getHost() {
        try {
            // A failed reverse lookup can give the address text instead of a name. Any exception
            // gives "localhost".
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * The JVM's HTTP user agent: the http.agent property, else "Java/" and the Java version.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent", "Java/" + System.getProperty("java.version"));
    }
}

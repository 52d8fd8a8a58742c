package eu.ixmero;

import eu.ixmero.app.mc.MC;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

import standin.Console;

/**
 * Starts the back end once per test JVM as the host does (standin.Console), in an emptied working
 * folder, and records every back-end -> UI call.
 */
public final class TestApp {
    public static final List<String> uiCalls = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static synchronized void start(String appId, String... args) {
        // Only the first start in a JVM counts: its appId and args stay in force, and the
        // arguments of later calls are ignored.
        if (started) return;
        // No test reaches the hosts that the code names: unless a test points them at a stand-in,
        // they go to a closed port on this machine.
        if (System.getProperty("IXMERO_HOSTS") == null) {
            System.setProperty("IXMERO_HOSTS", hosts(9, 9, 9));
        }
        // Removes files an earlier run left in the working folder, so the back end starts with no
        // preferences, configs or trends.
        for (String f : new String[] {"app.pref", "configs", "configsBin", "resources", "trends"}) {
            FileUtils.deleteQuietly(new File(f));
        }
        // Each UI call is recorded as "method arg", and the callback is never invoked.
        Console.start(appId, args, (method, arg, callback) -> uiCalls.add(method + " " + arg));
        started = true;
    }

    /** The project folder (Maven's basedir); stand-in data lies under stubs/data. */
    public static final File BASE = new File(System.getProperty("basedir", ".")).getAbsoluteFile();

    /** Starts stub standin.NAME on a free loopback port with the given further arguments; returns the port. */
    public static int standIn(String name, String... args) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> all = new ArrayList<>();
        all.add(Integer.toString(port));
        all.addAll(Arrays.asList(args));
        Method main = Class.forName("standin." + name).getMethod("main", String[].class);
        main.invoke(null, (Object) all.toArray(new String[0]));
        return port;
    }

    /** IXMERO_HOSTS for the maker's cloud and hub cloud, the IC cloud and the OTS services on these ports. */
    public static String hosts(int cloud, int ic, int ots) {
        // Four names share the cloud port; each entry has the form name=loopback:port.
        return "acmeportal.example=127.0.0.1:" + cloud + ",portal.example=127.0.0.1:" + cloud
                + ",hubline.example=127.0.0.1:" + cloud + ",hub-cloud.example=127.0.0.1:" + cloud
                + ",www.climatixic.com=127.0.0.1:" + ic + ",ots-services.ochsner.com=127.0.0.1:" + ots;
    }

    public static String call(String method, String... args) {
        start("eu.ixmero.app");
        return MC.handle(method, String.join(MC.DELIMITER, args));
    }
}

package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.info.controllerinfo.ConnectionType;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J17: the controllers of the home config (stubs/data/configs) started on the PLC stand-in, listed
 * and reported; then one of them loses its PLC. The stand-in's MAC has no valid signature, so no
 * controller counts as available.
 */
class J17ControllersTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /**
     * Polls the status report up to 100 times, 100 ms apart, until it contains every given text.
     * It returns the last report either way, so the assertion can print it.
     */
    private static String status(String... contained) throws InterruptedException {
        String status = TestApp.call("controllers::connectionStatus", MC.TRUE);
        for (int i = 0; i < 100 && !Arrays.stream(contained).allMatch(status::contains); i++) {
            Thread.sleep(100);
            status = TestApp.call("controllers::connectionStatus", MC.TRUE);
        }
        return status;
    }

    @Test
    void controllersStartListAndReport() throws Exception {
        // Before any config is loaded, init answers with a message instead of "true".
        assertEquals("Configuration not loaded yet", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
        }
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("[\"plc-classic\",\"plc-generic\"]", TestApp.call("controllers::list"));
        assertEquals("Home controller", TestApp.call("controller::name", "plc-generic"));
        // An unknown uid gives `MC.NULL`, not an error.
        assertEquals(MC.NULL, TestApp.call("controller::name", "nope"));
        assertEquals("true", TestApp.call("controllers::showSettings"));
        // not paired: no controller is initialized
        assertEquals("{}", TestApp.call("controllers::initializedUrls"));

        assertEquals("true", TestApp.call("house::init"));
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        String boiler = "[N/A] Boiler controller\n        Connection: 127.0.0.1:" + plc + "\n        Type: Climatix JSON\n        MAC: 00:1A:2B:3C:4D:5E (KNOWN)";
        String home = "[N/A] Home controller\n        Connection: http://127.0.0.1:" + plc + "\n        Type: Climatix JSON v11+\n        MAC: 00:1A:2B:3C:4D:5E (KNOWN)";
        String status = status(boiler, home);
        assertTrue(status.contains(boiler) && status.contains(home), status);
        // Both MACs are known but have no valid signature, so 0 of the 2 controllers are
        // available.
        assertTrue(status.startsWith("Available controllers: 0 / 2\n"), status);
        assertEquals("false", TestApp.call("pollers::connectionProblem"));

        // the boiler's PLC stops answering
        int closed;
        // Binding port 0 gets a free ephemeral port. Closing the socket on leaving the try leaves
        // a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TestApp.call("controller::setPort", "plc-classic", Integer.toString(closed));
        boiler = "[N/A] Boiler controller\n        Connection: 127.0.0.1:" + closed + "\n        Type: Climatix JSON\n        MAC: 00:1A:2B:3C:4D:5E (NO_CONNECTION)";
        status = status(boiler);
        assertTrue(status.contains(boiler), status);
        assertEquals("true", TestApp.call("pollers::connectionProblem"));

        // a stored selection is taken up on reload
        TestApp.call("controller::setConnectionSelection", "plc-generic", "CLOUD");
        // Storing a selection alone leaves the live connection type at DIRECT. Only
        // `reloadConnectionType` applies the stored CLOUD.
        assertEquals(ConnectionType.DIRECT, ControllerRegistry.getController("plc-generic").getConnectionType());
        TestApp.call("controllers::reloadConnectionType");
        assertEquals(ConnectionType.CLOUD, ControllerRegistry.getController("plc-generic").getConnectionType());
    }
}

package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J24: the controllers of the house config read their MAC from the PLC stand-in (directly), and
 * the cloud stand-in's activation refuses the app: the MACs are dropped and it stays unpaired.
 */
class J24PairingTest {
    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
        }
        assertEquals("true", TestApp.call("controllers::init"));
    }

    @Test
    void fetchesMacsAndIsRefused() throws Exception {
        assertEquals("OK", TestApp.call("pairing::fetchController", "plc-classic"));
        assertEquals("OK", TestApp.call("pairing::fetchController", "plc-generic"));
        // Fetching all answers "true" only while every controller's fetch succeeds, as its "false"
        // at the end shows.
        assertEquals("true", TestApp.call("pairing::fetchAllControllers"));

        // the activation refuses the PLC: the MACs are dropped, so a second try has none to send
        assertEquals("WRONG_MAC", TestApp.call("pairing::reactivate", "false"));
        assertEquals("PAIRING_ERROR", TestApp.call("pairing::reactivate", "true"));
        // Neither controller is initialized after the refusal.
        assertEquals("{}", TestApp.call("controllers::initializedUrls"));

        TestApp.call("controller::setPassword", "plc-classic", "Wrong-pass1");
        assertEquals("UNAUTHORIZED", TestApp.call("pairing::fetchController", "plc-classic"));
        int closed;
        // A freshly bound and closed ephemeral port gives a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TestApp.call("controller::setPort", "plc-generic", Integer.toString(closed));
        assertEquals("UNREACHABLE", TestApp.call("pairing::fetchController", "plc-generic"));
        // The generic controller is unreachable and the classic one is refused, so fetching all
        // fails.
        assertEquals("false", TestApp.call("pairing::fetchAllControllers"));
    }
}

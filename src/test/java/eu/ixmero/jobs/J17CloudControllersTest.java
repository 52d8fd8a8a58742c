package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J17 through the maker's cloud: the house config's classic and generic controllers reached over
 * the hub-cloud relay (/2/ap/...) to the PLC stand-in, and the flat config's Modbus controller
 * (flat-modbus, registers seeded by stubs/data/registers.json) read through /2/data. Its push
 * listening and its writes need the auth token that only an activation gives, which the stand-in
 * refuses.
 */
class J17CloudControllersTest {
    private static int cloud;

    @BeforeAll
    static void start() throws Exception {
        int plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /**
     * Repeats the call up to 100 times, 100 ms apart (about 10 s), until it answers `expected`. It
     * returns the last reply even if none matched, so the caller's `assertEquals` shows the actual
     * value.
     */
    private static String await(String expected, String method, String... args) throws InterruptedException {
        String reply = TestApp.call(method, args);
        for (int i = 0; i < 100 && !expected.equals(reply); i++) {
            Thread.sleep(100);
            reply = TestApp.call(method, args);
        }
        return reply;
    }

    @Test
    void relaysToThePlcUpToTheLicenceCheck() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "CLOUD");
        }
        // Only the classic controller gets a well-formed H- hub id for now.
        TestApp.call("controller::setHubId", "plc-classic", "H-0000-0000-0001");
        // a hub id that is no H-/R- id is never asked for
        TestApp.call("controller::setHubId", "plc-generic", "hub-2");
        assertEquals("true", TestApp.call("controllers::init"));
        // The generic controller's id fails the H-/R- check, so the answer is UNREACHABLE at once,
        // with no wait.
        assertEquals("UNREACHABLE", TestApp.call("pairing::fetchController", "plc-generic"));
        // The relayed fetch is retried, because its first replies need not be OK yet.
        assertEquals("OK", await("OK", "pairing::fetchController", "plc-classic"));

        TestApp.call("controller::setHubId", "plc-generic", "R-0000-0000-0002");
        // Even with an R- hub id and the CLOUD selection, this controller does not count as using
        // the IC cloud.
        assertEquals("false", TestApp.call("controller::isCurrentlyIcCloud", "plc-generic"));
        assertEquals("true", TestApp.call("house::init"));
        assertEquals("true", TestApp.call("pollers::init"));
        assertEquals("true", TestApp.call("pollers::start"));

        // the MAC comes through the relay, its missing signature stops the polling
        assertEquals("true", await("true", "pollers::licensingProblem"));
        String status = TestApp.call("controllers::connectionStatus", MC.TRUE);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of matches, even at the very end. For example, "a X b X" gives three pieces,
        // which is two matches.
        assertEquals(2, status.split("Connection: Hubline Cloud", -1).length - 1, status);
        assertEquals(2, status.split("MAC: 00:1A:2B:3C:4D:5E \\(KNOWN\\)", -1).length - 1, status);
    }

    /** The stand-in's register values of the flat controller */
    private static String registers(String tags) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + cloud + "/2/data/H-0000-0000-0003/M1-S1/" + tags).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void readsModbusRegistersWithoutAToken() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-FLAT-0000-0000-0002"));
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("[\"flat-modbus\"]", TestApp.call("controllers::list"));
        assertEquals("true", TestApp.call("house::init"));
        assertEquals("true", TestApp.call("pollers::init"));
        // push listening is refused (no token) and retried; the controller stays usable meanwhile
        assertEquals("true", TestApp.call("pollers::start"));
        Thread.sleep(300);
        // The block runs on another thread and is stopped after 15 s, so a hanging item call fails
        // the test instead of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
            // an unknown binary state is read instead of toggled: C1 = 1
            TestApp.call("topologyItem::toggle", "flat-light");
            assertEquals("Active", await("Active", "topologyItem::stateText", "flat-light"));
            // the write needs a UUID token: it never reaches the cloud
            TestApp.call("topologyItem::setValue", "flat-setpoint", "23");
            Thread.sleep(300);
            // H1 still holds 21 rather than the 23 just written, which shows the write never
            // arrived. The second `registers` call only builds the failure message.
            assertTrue(registers("H1").contains("\"H1\":21"), registers("H1"));
            assertEquals("true", TestApp.call("pollers::stop"));
        });
    }
}

/*
 * Covers state update listeners, polling and the scan for unavailable devices on the home config's
 * controllers, reached directly. The tests share one app and run in a fixed order. Order 1
 * registers listeners, starts the pollers and then stops them. Order 2 runs the scan on that
 * state. Progress is followed through `TestApp.uiCalls`, the recorded UI calls, with `count`
 * giving how often a call was recorded and `await` waiting for that count.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.config.ConfigUtils;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J21 (state updates pushed to the UI), J22 (polling) and J23 (the scan for unavailable devices)
 * on the controllers of the home config (stubs/data/configs), reaching the PLC stand-in directly.
 * The stand-in's MAC has no valid signature: the pollers stay behind the licence check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J21J22J23PollingTest {
    private static final String HOME = "C-HOME-0000-0000-0001";

    @BeforeAll
    static void start() throws Exception {
        int plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
        }
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    private static long count(String uiCall) {
        // Counts exact matches only, so the delimiter and the change kind must match too.
        return TestApp.uiCalls.stream().filter(uiCall::equals).count();
    }

    /**
     * Waits up to 100 × 100 ms for at least `times` records. The assertion message lists all
     * recorded calls.
     */
    private static void await(String uiCall, long times) throws InterruptedException {
        for (int i = 0; i < 100 && count(uiCall) < times; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(uiCall) >= times, uiCall + " in " + TestApp.uiCalls);
    }

    @Test
    @Order(1)
    void licenceDevicesArePolledAndPushed() throws Exception {
        for (String uid : new String[] {"plc-classic-mac", "plc-generic-mac", "plc-generic-Signature", "home-outside-temp"}) {
            // Listeners are added before the pollers start, so the first cycle's updates are
            // recorded.
            assertEquals("true", TestApp.call("listeners::addStateUpdateListener", uid));
        }
        assertEquals("false", TestApp.call("listeners::addStateUpdateListener", "nope"));
        assertEquals("true", TestApp.call("pollers::init"));
        // Listening is started before polling.
        TestApp.call("pollers::startListening");
        assertEquals("true", TestApp.call("pollers::start"));

        await("pollers::notify all", 1);
        await("listeners::notifyStateUpdated plc-classic-mac" + MC.DELIMITER + "CHANGE", 1);
        await("listeners::notifyStateUpdated plc-generic-Signature" + MC.DELIMITER + "CHANGE", 1);
        await("pollers::notify plc-generic", 1);
        assertEquals("true", TestApp.call("pollers::licensingProblem"));
        assertEquals("false", TestApp.call("pollers::connectionProblem"));
        // The classic poller stays in auth mode, since it is not authenticated.
        assertEquals("true", TestApp.call("poller::authMode", "plc-classic"));
        // held back by the licence check
        assertEquals(0, count("listeners::notifyStateUpdated home-outside-temp" + MC.DELIMITER + "CHANGE"));

        // a removed listener hears no more of the next poll cycles
        assertEquals("true", TestApp.call("listeners::removeStateUpdateListener", "plc-classic-mac"));
        // Removing the same listener again answers "false".
        assertEquals("false", TestApp.call("listeners::removeStateUpdateListener", "plc-classic-mac"));
        // Clearing the record makes the counts below cover only the cycles after the removal.
        TestApp.uiCalls.clear();
        // Two ALWAYS updates mean at least two more cycles ran, and the removed listener heard
        // none of them.
        await("listeners::notifyStateUpdated plc-generic-mac" + MC.DELIMITER + "ALWAYS", 2);
        assertEquals(0, count("listeners::notifyStateUpdated plc-classic-mac" + MC.DELIMITER + "ALWAYS"));
        assertEquals("true", TestApp.call("pollers::stop"));
    }

    @Test
    @Order(2)
    void scanDisablesTheDevicesWithoutState() throws Exception {
        assertEquals("false", TestApp.call("pollers::hasStoredDisabledDevices", HOME));
        assertTrue(TestApp.call("house::visibleItemsInGroup", "screen-schedule").contains("schedule-heating"));
        // The scan runs synchronously here: when it returns, progress is `MC.NULL` and the result
        // is stored.
        assertEquals("true", TestApp.call("pollers::disableDevices"));
        assertEquals(MC.NULL, TestApp.call("pollers::disableDevicesProgress"));
        assertEquals("true", TestApp.call("pollers::hasStoredDisabledDevices", HOME));
        // the scan reads every visible device: only the scheduler, which has no state of its own, stays unknown
        Set<String> disabled = ConfigUtils.getDisabledTopologyItems(HOME);
        assertEquals(Collections.singleton("schedule-heating"), disabled);
        // The scan's reads send updates even for the outside temperature, which the pollers held
        // back.
        assertTrue(count("listeners::notifyStateUpdated home-outside-temp" + MC.DELIMITER + "CHANGE") > 0, TestApp.uiCalls.toString());
        assertFalse(TestApp.call("house::visibleItemsInGroup", "screen-schedule").contains("schedule-heating"));

        // Clearing the stored set is needed before another scan can be checked from a clean state.
        assertEquals("true", TestApp.call("pollers::clearDisabledDevices", HOME));
        assertEquals("false", TestApp.call("pollers::hasStoredDisabledDevices", HOME));
    }
}

/*
 * Checks the trends:: calls on two controllers. Each test first rebuilds the controllers and the
 * house from a cached config through build, so no test relies on the order of tests or on state
 * left by another. The demo tests read a fixed set of hourly items whose dates are shifted to now
 * when windows are applied. The last test starts the pollers on the house config and shows that a
 * sync stores nothing while the licensing problem holds.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.context.GlobalContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J28: the trends view through trends::*. The demo config's controller carries hourly demo trends
 * (2025-12-30 01:00 to 2026-01-01 00:00 UTC), shown as if the newest were now. The house config's
 * generic controller stores its trends in the MapDB file trends/<config>/plc-generic.iht; its trend
 * list is read from the PLC stand-in only past the licence check, so nothing reaches that store.
 */
class J28TrendsTest {
    private static final String HOME = "C-HOME-0000-0000-0001", DEMO = "C-DEMO-0000-0000-0003";
    private static final String WIDGET = "2f0b6c1e-0d4a-4c55-9e0c-000000000008", PUMP = "2f0b6c1e-0d4a-4c55-9e0c-000000000002",
            MODE = "2f0b6c1e-0d4a-4c55-9e0c-000000000003";
    private static final String OUTSIDE = "0064 1 0001", SETPOINT = "0064 2 0001";
    /**
     * FIRST and LAST are the dates of the oldest and newest demo items. LAST - FIRST = 169200000
     * ms = 47 hours, so there are 48 hourly items, from seq 1 at FIRST to seq 48 at LAST.
     */
    private static final long FIRST = 1767056400000L, LAST = 1767225600000L, HOUR = 3_600_000L;
    /**
     * The PLC server's port, which build sets into the generic controller.
     */
    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        assertEquals("true", TestApp.call("config::loadFromCloud", DEMO));
    }

    private static void build(String config) {
        TestApp.call("config::clearGC");
        assertEquals("true", TestApp.call("config::loadCached", config));
        TestApp.call("controller::setConnectionSelection", "plc-generic", "DIRECT");
        TestApp.call("controller::setPort", "plc-generic", Integer.toString(plc));
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    private static String ids(String... ids) {
        // Turns the ids into a JSON array, the form in which the trends calls take several
        // members.
        return MC.GSON.toJson(ids);
    }

    @Test
    void showsTheDemoTrends() {
        build(DEMO);
        assertEquals("true", TestApp.call("trends::sync", "plc-demo", ids(OUTSIDE, SETPOINT), "LAST_24_HOURS"));
        JsonArray day = JsonParser.parseString(TestApp.call("trends::items", "plc-demo", WIDGET, OUTSIDE, "LAST_24_HOURS")).getAsJsonArray();
        // the newest hour is the window's open end; values above the high limit 12 are left out
        assertEquals(LAST - 24 * HOUR, day.get(0).getAsJsonObject().get("date").getAsLong());
        assertEquals(LAST - HOUR, day.get(day.size() - 1).getAsJsonObject().get("date").getAsLong());
        // LAST_24_HOURS covers the 24 items from LAST - 24 h to LAST - 1 h, and 24 - 3 = 21 of
        // them remain.
        assertEquals(21, day.size());   // 24 hourly items, 3 of them above 12
        for (JsonElement item : day) {
            double value = item.getAsJsonObject().get("value").getAsDouble();
            // value * 10 must be whole within 1e-9, so 4.7 passes and 4.68 would not.
            assertTrue(value <= 12 && Math.abs(value * 10 - Math.round(value * 10)) < 1e-9, item.toString());  // precision 0.1
        }
        // LAST_HOUR holds only seq 47 at LAST - HOUR, because seq 48 at LAST falls on the open
        // end.
        assertEquals("[{\"seq\":47,\"date\":" + (LAST - HOUR) + ",\"state\":0,\"value\":19.5,\"status\":0.0}]",
                TestApp.call("trends::items", "plc-demo", WIDGET, SETPOINT, "LAST_HOUR"));
        // With MC.NULL as the interval, the dates span all items from FIRST to LAST, given in demo
        // time.
        assertEquals(Long.toString(FIRST), TestApp.call("trends::firstDate", "plc-demo", ids(OUTSIDE, SETPOINT), MC.NULL));
        assertEquals(Long.toString(LAST), TestApp.call("trends::lastDate", "plc-demo", ids(OUTSIDE, SETPOINT), MC.NULL));
        assertEquals("[]", TestApp.call("trends::alarms", "plc-demo", WIDGET, "LAST_24_HOURS"));
    }

    @Test
    void windowsNeighboursAndStates() {
        build(DEMO);
        // a window is moved by the time from the newest demo item to now
        long shift = System.currentTimeMillis() - LAST;
        // After the shift, this window is [FIRST + 1.5 h, FIRST + 3.5 h] in demo time. It holds
        // only the items at FIRST + 2 h and FIRST + 3 h, which the next two lines expect.
        String window = "[" + (FIRST + 3 * HOUR / 2 + shift) + "," + (FIRST + 7 * HOUR / 2 + shift) + "]";
        assertEquals(Long.toString(FIRST + 2 * HOUR), TestApp.call("trends::firstDate", "plc-demo", ids(OUTSIDE, SETPOINT), window));
        assertEquals(Long.toString(FIRST + 3 * HOUR), TestApp.call("trends::lastDate", "plc-demo", ids(OUTSIDE, SETPOINT), window));
        // nothing in the window: its start and end
        assertEquals(Long.toString(FIRST), TestApp.call("trends::firstDate", "plc-demo", ids(OUTSIDE), "[" + FIRST + "," + LAST + "]"));
        assertEquals(Long.toString(LAST), TestApp.call("trends::lastDate", "plc-demo", ids(OUTSIDE), "[" + FIRST + "," + LAST + "]"));
        // the nearest earlier item, with its unrounded value
        assertEquals("{\"seq\":2,\"date\":" + (FIRST + HOUR) + ",\"state\":0,\"value\":4.68,\"status\":0.0}",
                TestApp.call("trends::previousItem", "plc-demo", OUTSIDE, Long.toString(FIRST + HOUR + 1), MC.NULL));
        // No item lies before FIRST, the oldest one, so there is no earlier item.
        assertEquals(MC.NULL, TestApp.call("trends::previousItem", "plc-demo", OUTSIDE, Long.toString(FIRST), MC.NULL));
        // with neither a date nor an interval, the probe is the start of the last 24 hours
        assertEquals("{\"seq\":48,\"date\":" + LAST + ",\"state\":0,\"value\":5.71,\"status\":0.0}",
                TestApp.call("trends::previousItem", "plc-demo", OUTSIDE, MC.NULL, MC.NULL));
        // An unknown interval name makes sync answer false.
        assertEquals("false", TestApp.call("trends::sync", "plc-demo", ids(OUTSIDE), "NO_SUCH_INTERVAL"));
        // An unknown controller or widget gives an empty list, not an error.
        assertEquals("[]", TestApp.call("trends::items", "nothing", WIDGET, OUTSIDE, MC.NULL));
        assertEquals("[]", TestApp.call("trends::items", "plc-demo", "nothing", OUTSIDE, MC.NULL));

        assertTrue(TestApp.call("trends::stateInfoOfValue", PUMP, "true").contains("\"label\":\"On\""));
        assertTrue(TestApp.call("trends::stateInfoOfValue", PUMP, "0").contains("\"label\":\"Off\""));
        // A value with no state of its own gets a label that is the value itself.
        assertEquals("{\"label\":\"7\"}", TestApp.call("trends::stateInfoOfValue", PUMP, "7"));
        assertTrue(TestApp.call("trends::stateInfoOfValue", MODE, "2").contains("\"label\":\"Comfort\""));
    }

    @Test
    void thePlcControllersTrendsStayBehindTheLicenceCheck() throws Exception {
        build(HOME);
        // build has already created the generic controller's trend store under the folder named by
        // GlobalContext.getInstanceId().
        assertTrue(new File(GlobalContext.getInstanceId(), "trends/home000000000001/plc-generic.iht").isFile());
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        // Polls at most 50 times with 100 ms between, 5 s in all, for the pollers to report the
        // licensing problem.
        for (int i = 0; i < 50 && !"true".equals(TestApp.call("pollers::licensingProblem")); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", TestApp.call("pollers::licensingProblem"));
        // sync still answers true, and the one-second sleep gives any read time to land before the
        // store is checked.
        assertEquals("true", TestApp.call("trends::sync", "plc-generic", ids(OUTSIDE), "LAST_24_HOURS"));
        Thread.sleep(1000);
        assertEquals("[]", TestApp.call("trends::items", "plc-generic", "overview-trends", OUTSIDE, "LAST_24_HOURS"));
        assertEquals(MC.NULL, TestApp.call("trends::lastDate", "plc-generic", ids(OUTSIDE), MC.NULL));
        TestApp.call("pollers::stop");
    }
}

package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J33: one item of the house through topologyItem::*. The demo config's controller answers from its
 * demoValues (a product feature), so writes go through the devices' setters to it; the house config's
 * controllers are the PLC stand-in, whose unsigned MAC keeps the licence check in force, so a write
 * never reaches it.
 */
class J33ItemTest {
    /**
     * Cloud ids of the two projects; start fetches both once, and each test rebuilds from one of
     * them with config::loadCached.
     */
    private static final String HOME = "C-HOME-0000-0000-0001", DEMO = "C-DEMO-0000-0000-0003";
    // uids of stubs/data/configs/demo000000000003.json
    private static final String SETPOINT = "2f0b6c1e-0d4a-4c55-9e0c-000000000001", PUMP = "2f0b6c1e-0d4a-4c55-9e0c-000000000002",
            MODE = "2f0b6c1e-0d4a-4c55-9e0c-000000000003", NAME = "2f0b6c1e-0d4a-4c55-9e0c-000000000004",
            TIME = "2f0b6c1e-0d4a-4c55-9e0c-000000000005", HTML = "2f0b6c1e-0d4a-4c55-9e0c-000000000006",
            CLOCK = "2f0b6c1e-0d4a-4c55-9e0c-000000000007", PRESETS = "2f0b6c1e-0d4a-4c55-9e0c-000000000009";
    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        // Both configs are fetched once for the whole class; a false here fails every test, since
        // build only loads from the cache.
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        assertEquals("true", TestApp.call("config::loadFromCloud", DEMO));
    }

    /**
     * Clears the global context so nothing from an earlier test's house survives, then loads the
     * config, wires the PLC controllers and initializes controllers before the house.
     */
    private static void build(String config) {
        TestApp.call("config::clearGC");
        assertEquals("true", TestApp.call("config::loadCached", config));
        // Both uids are set whatever the config holds; the results are not checked, so a config
        // without one of these controllers still builds.
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
        }
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    /**
     * Calls reply once, then up to 50 more times with 100 ms between calls, so it gives up after
     * about 5 s; it returns the last reply even if it never matched, so the caller's assertEquals
     * shows the value actually seen.
     */
    private static String await(String expected, Supplier<String> reply) throws InterruptedException {
        String last = reply.get();
        for (int i = 0; i < 50 && !expected.equals(last); i++) {
            Thread.sleep(100);
            last = reply.get();
        }
        return last;
    }

    private static String stateText(String uid) {
        return TestApp.call("topologyItem::stateText", uid);
    }

    /** The value the PLC stand-in holds for a generic member, read past the app. */
    private static String plcValue(String oa) throws Exception {
        // oa goes into the query as it is, so callers pass it URL-encoded ('=' as %3D); the reply
        // body is JSON keyed by the decoded member id.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + plc + "/jsongen.html?FN=Read&OA=" + oa + "&PIN=7659"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("JSON:SBTAdmin!".getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void writesGoThroughTheDevicesSettersInDemoMode() throws Exception {
        build(DEMO);
        assertEquals("true", TestApp.call("controller::demoAvailable", "plc-demo"));
        assertEquals("Room setpoint", TestApp.call("topologyItem::name", SETPOINT));
        assertEquals("°C", TestApp.call("topologyItem::unit", SETPOINT));
        // No value has been read yet, so the state text is N/A.
        assertEquals("N/A", stateText(SETPOINT));

        TestApp.call("topologyItem::setValue", SETPOINT, "22.25");
        assertEquals("22.3 °C", await("22.3 °C", () -> stateText(SETPOINT)));   // read precision 0.1
        TestApp.call("topologyItem::setValue", SETPOINT, "35.5");                // above the limit 35: dropped
        TestApp.call("topologyItem::toggle", PUMP);                              // unknown: reads it (demo value 0)
        assertEquals("Off", await("Off", () -> stateText(PUMP)));
        TestApp.call("topologyItem::toggle", PUMP);
        assertEquals("On", await("On", () -> stateText(PUMP)));
        // Position 2 of the mode states is the one labelled Comfort.
        TestApp.call("topologyItem::setStatePosition", MODE, "2");
        assertEquals("Comfort", await("Comfort", () -> stateText(MODE)));
        TestApp.call("topologyItem::setValue", NAME, "Demo house");
        assertEquals("Demo house", await("Demo house", () -> stateText(NAME)));
        // Time of day in milliseconds: (7 * 60 + 45) * 60000 = 27,900,000, that is 07:45.
        TestApp.call("topologyItem::setTime", TIME, Long.toString((7 * 60 + 45) * 60_000L));
        // The 35.5 write above was dropped, so the setpoint still shows the earlier 22.3 °C.
        assertEquals("22.3 °C", stateText(SETPOINT));

        // what the demo controller now holds: the written texts, the time packed as hour + minute << 8
        Map<String, String> demo = ((DelegatingController) ControllerRegistry.getController("plc-demo")).getInfo().getDemoValues();
        // The demo value keeps the text as written, 22.25, not the 22.3 shown after rounding to
        // the read precision.
        assertEquals("22.25", demo.get("ZAACAAAAAQA="));
        assertEquals("2", demo.get("ZQABAAAAAQA="));
        // 07:45 packs as 7 + (45 << 8) = 7 + 11520 = 11527.
        assertEquals(Integer.toString(7 + (45 << 8)), demo.get("aAABAAAAAQA="));
    }

    @Test
    void htmlClockAndPresetsInDemoMode() throws Exception {
        build(DEMO);
        // placeholders of unknown devices show "?"
        assertEquals("<p>Setpoint: N/A</p><p>Pump: N/A</p><p>Boiler: ?</p>", TestApp.call("topologyItem::html", HTML));
        // One boolean per preset, true only while the devices hold that preset's values.
        assertEquals("[false]", TestApp.call("topologyItem::presets", PRESETS));
        TestApp.call("topologyItem::applyPreset", PRESETS, "0");
        assertEquals("[true]", await("[true]", () -> TestApp.call("topologyItem::presets", PRESETS)));
        // Preset 0 set the setpoint to 17.0 °C and the pump to Off; the unknown boiler keeps its
        // "?".
        assertEquals("<p>Setpoint: 17.0 °C</p><p>Pump: Off</p><p>Boiler: ?</p>", TestApp.call("topologyItem::html", HTML));
        TestApp.call("topologyItem::toggle", PUMP);
        // Toggling the pump moves it away from the preset's Off, so preset 0 no longer matches.
        assertEquals("[false]", await("[false]", () -> TestApp.call("topologyItem::presets", PRESETS)));

        // the controller's clock: written as its six parts; the clock widget then runs (in demo
        // mode on this machine's time)
        assertEquals("-1", TestApp.call("topologyItem::elapsedTime", CLOCK));
        TestApp.call("topologyItem::setDateTime", "plc-demo-DateTimeRead", "1781524800000");   // 2026-06-15 12:00 UTC
        Map<String, String> demo = ((DelegatingController) ControllerRegistry.getController("plc-demo")).getInfo().getDemoValues();
        // Year, month and day land in separate demo values as plain decimal text.
        assertEquals("2026", demo.get("EAABAAAABAA="));
        assertEquals("6", demo.get("EAABAAAABQA="));
        assertEquals("15", demo.get("EAABAAAABgA="));
        String clock = TestApp.call("topologyItem::elapsedTime", CLOCK);
        // The clock widget starts after the write, so this polls like await until the value leaves
        // -1, for at most about 5 s.
        for (int i = 0; i < 50 && clock.equals("-1"); i++) {
            Thread.sleep(100);
            clock = TestApp.call("topologyItem::elapsedTime", CLOCK);
        }
        // The widget runs on this machine's time, so the elapsed time is checked within 5 s of the
        // local clock; the failure message shows the value.
        assertTrue(Math.abs(Long.parseLong(clock) - System.currentTimeMillis()) < 5000, clock);
    }

    @Test
    void aWriteToThePlcIsRefusedBehindTheLicenceCheck() throws Exception {
        build(HOME);
        // The pollers must run for the licence check to report its problem, which the writes below
        // then depend on.
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        assertEquals("true", await("true", () -> TestApp.call("pollers::licensingProblem")));

        // a toggle of an unknown binary reads it first, with the request that passes the check
        TestApp.call("topologyItem::toggle", "home-pump");
        // The first toggle only reads the unknown pump, which the PLC holds as 1 and shows as On.
        assertEquals("On", await("On", () -> stateText("home-pump")));
        TestApp.call("topologyItem::toggle", "home-pump");
        TestApp.call("topologyItem::setValue", "home-room-setpoint", "22.5");
        TestApp.call("topologyItem::setStatePosition", "home-mode", "2");
        // No change is expected, so there is nothing to poll for; a fixed 1.5 s wait gives the
        // refused writes time to come back.
        Thread.sleep(1500);
        // the writes are handed back cancelled: neither the devices nor the PLC changed
        assertEquals("On", stateText("home-pump"));
        assertEquals("N/A", stateText("home-room-setpoint"));
        // The PLC still holds its values: pump 1, setpoint 21.0, mode 1.
        assertTrue(plcValue("agABAAAAAQA%3D").contains("\"agABAAAAAQA=\":1"));
        assertTrue(plcValue("ZAACAAAAAQA%3D").contains("\"ZAACAAAAAQA=\":21.0"));
        assertTrue(plcValue("ZQABAAAAAQA%3D").contains("\"ZQABAAAAAQA=\":1"));
        TestApp.call("pollers::stop");
    }

    @Test
    void schemaSchedulerAndErrors() throws Exception {
        build(HOME);
        // the schema: texts from the devices' states, the pump stays while its state is unknown
        TestApp.call("topologyItem::loadSvg", "overview-schema");
        String svg = TestApp.call("topologyItem::svgString", "overview-schema");
        assertTrue(svg.contains(">N/A</text>") && svg.contains(">Pump N/A</text>") && svg.contains("id=\"pump\""), svg);
        // The point (55, 50) lies on the pump element of the schema and gives its device uid; (5,
        // 5) hits no element and gives MC.NULL.
        assertEquals("home-pump", TestApp.call("topologyItem::actionTarget", "overview-schema", "55", "50"));
        assertEquals(MC.NULL, TestApp.call("topologyItem::actionTarget", "overview-schema", "5", "5"));
        // topologyItem::svg renders the schema at the requested size and answers with Base64 of
        // the image, which ImageIO decodes as PNG.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(TestApp.call("topologyItem::svg", "overview-schema", "400", "200"))));
        assertEquals(400, png.getWidth());
        assertEquals(200, png.getHeight());
        assertNotEquals(MC.NULL, TestApp.call("topologyItem::scale", "overview-schema"));
        TestApp.call("topologyItem::unloadSvg", "overview-schema");
        // After unloadSvg the schema text is gone, so svgString answers MC.NULL.
        assertEquals(MC.NULL, TestApp.call("topologyItem::svgString", "overview-schema"));
        // placeholders of non-uuid uids are not bound
        assertEquals("<p>Outside: [[home-outside-temp]]</p><p>Mode: [[home-mode]]</p>", TestApp.call("topologyItem::html", "overview-html"));

        // a day takes at most six events; its events come back as given, the last one's mode
        // carries over to the next day
        assertEquals("false", TestApp.call("topologyItem::setDayEvents", "schedule-heating", "1", "[[1,0],[2,0],[3,0],[4,0],[5,0],[6,0],[7,0]]"));
        // The seven events of day 1 were refused above; here day 0 takes two, at 25,200,000 ms
        // (07:00) and 79,200,000 ms (22:00).
        assertEquals("true", TestApp.call("topologyItem::setDayEvents", "schedule-heating", "0", "[[25200000,0],[79200000,1]]"));
        assertEquals("[[25200000,0],[79200000,1]]", TestApp.call("topologyItem::dayEvents", "schedule-heating", "0"));
        // Day 1's mode is the mode 1 of day 0's 22:00 event, labelled Eco in this config.
        assertTrue(TestApp.call("topologyItem::dayMode", "schedule-heating", "1").contains("\"label\":\"Eco\""));
        assertEquals("false", TestApp.call("topologyItem::allDaysEmpty", "schedule-heating"));

        // Failures come back as text starting with __MC_Error__ rather than as an exception: an
        // unknown uid, a numeric write to a binary device and a states request on it.
        assertTrue(TestApp.call("topologyItem::name", "nothing").startsWith("__MC_Error__"));
        assertTrue(TestApp.call("topologyItem::setValue", "home-pump", "1").startsWith("__MC_Error__"));
        assertTrue(TestApp.call("topologyItem::states", "home-pump").startsWith("__MC_Error__"));
    }
}

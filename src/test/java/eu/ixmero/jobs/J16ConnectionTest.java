/*
 * Checks the per-controller connection overrides on the home config and how running controllers
 * take them up. A local PLC server and a Cloud server are started in @BeforeAll. The tests run in
 * @Order: the first leaves plc-classic with an out-of-range port and no connection selection. The
 * second sets DIRECT and the real PLC port before starting the controllers, the house and the
 * pollers. The status helper polls controllers::connectionStatus because the pollers work on their
 * own threads.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.info.controllerinfo.ConnectionType;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * J16: the connection settings of the controllers of the home config (stubs/data/configs): stored
 * over the config's values, and taken up by the controllers that reach the PLC stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J16ConnectionTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        // The PLC server answers from plc.json; its port is kept in plc for the port overrides.
        plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
    }

    @Test
    @Order(1)
    void settingsAreStoredOverTheConfig() {
        TestApp.call("controller::setHost", "plc-classic", "localhost");
        assertEquals("localhost", TestApp.call("controller::host", "plc-classic"));
        TestApp.call("controller::setHost", "plc-classic", MC.NULL);
        // MC.NULL drops the host override, so the config's host comes back.
        assertEquals("127.0.0.1", TestApp.call("controller::host", "plc-classic"));

        TestApp.call("controller::setPassword", "plc-classic", "Other-pass1");
        assertEquals("Other-pass1", TestApp.call("controller::password", "plc-classic"));
        // The override is per controller: plc-generic keeps the password from the config.
        assertEquals("SBTAdmin!", TestApp.call("controller::password", "plc-generic"));
        TestApp.call("controller::setPassword", "plc-classic", "SBTAdmin!");
        // Setting the config's own value back leaves plc-classic with the same password as
        // plc-generic.
        assertEquals("SBTAdmin!", TestApp.call("controller::password", "plc-classic"));

        // a port that is no number is refused and changes nothing; one out of range drops the override
        TestApp.call("controller::setPort", "plc-classic", Integer.toString(plc));
        // The refusal comes back as the MC error string built from the exception class and
        // message, and the earlier port override stays.
        assertEquals("__MC_Error__java.lang.Exception__:__Invalid port 80a", TestApp.call("controller::setPort", "plc-classic", "80a"));
        assertEquals(Integer.toString(plc), TestApp.call("controller::port", "plc-classic"));
        TestApp.call("controller::setPort", "plc-classic", "65536");
        // 65536 is one past the largest TCP port, so the override is dropped and the config's
        // port, 8090, comes back rather than the previous override.
        assertEquals("8090", TestApp.call("controller::port", "plc-classic"));

        assertEquals(MC.NULL, TestApp.call("controller::connectionSelection", "plc-classic"));
        TestApp.call("controller::setConnectionSelection", "plc-classic", "DIRECT");
        assertEquals("DIRECT", TestApp.call("controller::connectionSelection", "plc-classic"));
        TestApp.call("controller::setConnectionSelection", "plc-classic", "direct");
        // The value is matched case-sensitively: lowercase direct is not taken and clears the
        // selection to MC.NULL.
        assertEquals(MC.NULL, TestApp.call("controller::connectionSelection", "plc-classic"));
    }

    /**
     * Polls up to 100 times at 100 ms until the status holds the text exactly count times. It
     * answers the last status even when the count was never reached, so the caller's assertion can
     * show it.
     */
    private static String status(String contained, int count) throws InterruptedException {
        String status = TestApp.call("controllers::connectionStatus", MC.TRUE);
        for (int i = 0; i < 100 && StringUtils.countMatches(status, contained) != count; i++) {
            Thread.sleep(100);
            status = TestApp.call("controllers::connectionStatus", MC.TRUE);
        }
        return status;
    }

    @Test
    @Order(2)
    void controllersTakeUpTheSettings() throws Exception {
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
        }
        assertEquals("true", TestApp.call("controllers::init"));
        Controller classic = ControllerRegistry.getController("plc-classic");
        // Choosing the type by hand turns off automatic selection for the controller.
        assertEquals(ConnectionType.DIRECT, classic.getConnectionType());
        assertFalse(classic.isAutoConnectionType());
        // changed after the start: the controllers are reloaded
        TestApp.call("controller::setPort", "plc-classic", Integer.toString(plc));
        TestApp.call("controller::setPort", "plc-generic", Integer.toString(plc));
        // A port set after init reloads the controllers: the Controller fetched before the change
        // now carries the new port in its model name.
        assertEquals("http://127.0.0.1:" + plc, classic.getModelName());

        assertEquals("true", TestApp.call("house::init"));
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        // Both controllers reach the PLC with the right password, so the known-MAC text appears
        // twice.
        String status = status("MAC: 00:1A:2B:3C:4D:5E (KNOWN)", 2);
        assertEquals(2, StringUtils.countMatches(status, "MAC: 00:1A:2B:3C:4D:5E (KNOWN)"), status);

        // a wrong password: the PLC refuses the MAC read
        TestApp.call("controller::setPassword", "plc-generic", "Wrong-pass1");
        // Only plc-generic now has a wrong password, so one controller reports the unauthorized
        // state and the pollers report a connection problem.
        status = status("(UNAUTHORIZED)", 1);
        assertEquals(1, StringUtils.countMatches(status, "(UNAUTHORIZED)"), status);
        assertEquals("true", TestApp.call("pollers::connectionProblem"));

        TestApp.call("controller::setAutomaticConnectionType", "plc-classic", MC.TRUE);
        assertTrue(classic.isAutoConnectionType());
        assertEquals("true", TestApp.call("controller::enabled", "plc-classic"));
        // Skipping disables plc-classic, so enabled answers false afterwards.
        TestApp.call("controller::skip", "plc-classic");
        assertEquals("false", TestApp.call("controller::enabled", "plc-classic"));
        // authMode answers false for the skipped controller and true for plc-generic, whose MAC
        // read the PLC refused.
        assertEquals("false", TestApp.call("poller::authMode", "plc-classic"));
        assertEquals("true", TestApp.call("poller::authMode", "plc-generic"));
    }
}

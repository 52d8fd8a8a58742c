/*
 * Logs into the OTS server from TestApp.standIn and checks the login state, the stored user and
 * the config list that login fills. Every test starts logged out through loggedOut, so the order
 * of tests does not matter.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.config.ConfigUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J31: OTS login through ots::*, on the OTS stand-in (user demo@example.com / demo1234 with the
 * plant C-TEST-0000-0001).
 */
class J31OtsTest {
    private static final String USER = "demo@example.com";
    /**
     * config::list maps each config id to its label, and this is the one plant the server gives
     * the user.
     */
    private static final String PLANT = "{\"C-TEST-0000-0001\":\"Test plant\"}";

    @BeforeAll
    static void startOts() throws Exception {
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(9, 9, TestApp.standIn("Ots")));
        TestApp.start("eu.ixmero.app");
    }

    @BeforeEach
    void loggedOut() {
        TestApp.call("ots::logout");
    }

    @Test
    void logsInAndOut() {
        // A wrong password answers false and leaves the app logged out.
        assertEquals("false", TestApp.call("ots::login", USER, "wrong"));
        assertEquals("false", TestApp.call("ots::isLoggedIn"));

        assertEquals("true", TestApp.call("ots::login", USER, "demo1234"));
        assertEquals("true", TestApp.call("ots::isLoggedIn"));
        assertEquals(USER, TestApp.call("ots::user"));
        // Login fills config::list with the user's plants.
        assertEquals(PLANT, TestApp.call("config::list"));
        // stored under the key the config download reads
        assertEquals("5a0c6f42-3b7e-4d1a-9c55-2f8e1b7d4a61", ConfigUtils.getOtsSiteId("C-TEST-0000-0001"));

        TestApp.call("ots::logout");
        assertEquals("false", TestApp.call("ots::isLoggedIn"));
        assertEquals(MC.NULL, TestApp.call("ots::user"));
        // Logout empties the config list.
        assertEquals("{}", TestApp.call("config::list"));
    }

    @Test
    void onlyARefusedLoginDropsCredentialsAndConfigs() {
        assertEquals("true", TestApp.call("ots::login", USER, "demo1234"));
        TestApp.call("config::setLabel", "C-TEST-0000-0001", "My plant");
        // Two extra configs are added beside the plant to show which ones a later login keeps.
        ConfigUtils.addConfigId("C-DEMO-OCHS-NER1");
        ConfigUtils.addConfigId("C-AAAA-BBBB-CCCC");

        // no arguments: the stored login; a plant's label set by the user stays, other configs go
        assertEquals("true", TestApp.call("ots::login", MC.NULL, MC.NULL));
        // C-AAAA-BBBB-CCCC is dropped while C-DEMO-OCHS-NER1 and the plant stay, and the plant
        // keeps the label set above.
        assertEquals("{\"C-DEMO-OCHS-NER1\":null,\"C-TEST-0000-0001\":\"My plant\"}", TestApp.call("config::list"));

        // failed without an answer from OTS: credentials and configs stay
        assertEquals("false", TestApp.call("ots::login", USER, MC.NULL));
        // The user is still stored after that failure.
        assertEquals(USER, TestApp.call("ots::user"));
        assertEquals("{\"C-DEMO-OCHS-NER1\":null,\"C-TEST-0000-0001\":\"My plant\"}", TestApp.call("config::list"));

        // refused (HTTP 401): logged out, only the demo config stays
        assertEquals("false", TestApp.call("ots::login", USER, "wrong"));
        assertEquals("false", TestApp.call("ots::isLoggedIn"));
        // The refused login drops the plant as well as the stored user.
        assertEquals("{\"C-DEMO-OCHS-NER1\":null}", TestApp.call("config::list"));
    }
}

/*
 * Loads the house config from a local Cloud server once for the class, in @BeforeAll, then checks
 * the answers of config::* and info::* on that config. Arrays come back as JSON text and are
 * compared as whole strings, so their order is part of what is checked.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J12: the content of a loaded config (stubs/data/configs/home000000000001.json).
 */
class J12ConfigContentTest {

    @BeforeAll
    static void load() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
    }

    @Test
    void answersTheLoadedConfig() {
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\",\"screen-service\"]", TestApp.call("config::fixedScreens"));
        assertEquals("[\"plc-classic\",\"plc-generic\"]", TestApp.call("config::controllers"));
        // the cloud stand-in gives the config no features
        assertEquals("false", TestApp.call("config::isDevelopment"));
        assertTrue(TestApp.call("config::additionalSettings").contains("\"uid\":\"setting-manual\""));

        assertEquals("Pump", TestApp.call("info::name", "home-pump"));
        // An unknown uid answers the text N/A, not MC.NULL.
        assertEquals("N/A", TestApp.call("info::name", "no-such-uid"));
        // children answers the uids under the given screen as a JSON array.
        assertEquals("[\"service-plant-name\"]", TestApp.call("info::children", "screen-service"));
        // A controller's password is answered from the loaded config.
        assertEquals("SBTAdmin!", TestApp.call("info::password", "plc-classic"));
        // only controllers have a password
        assertEquals(MC.NULL, TestApp.call("info::password", "screen-home"));
    }
}

/*
 * Loads the house config and then the flat config from a local Cloud server and checks the EULA
 * answers for each. The order matters: acceptance is recorded on the house config before the flat
 * config becomes the active one. The flat config has no EULA, so it answers false on both EULA
 * questions.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J13: the EULA of the house config (docs/eula.pdf, cached with the config's resources); the flat
 * config has none.
 */
class J13EulaTest {

    @BeforeAll
    static void start() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void asksUntilAccepted() {
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        assertEquals("true", TestApp.call("config::hasEula"));
        assertEquals("Licence agreement of the stand-in house", TestApp.call("config::eulaDescription"));
        assertEquals("docs/eula.pdf", TestApp.call("config::eulaResource"));
        assertEquals("true", TestApp.call("config::needsEulaAccepted"));
        // Acceptance is recorded for the active config, after which needsEulaAccepted answers
        // false.
        TestApp.call("config::setEulaAccepted");
        assertEquals("false", TestApp.call("config::needsEulaAccepted"));

        assertEquals("true", TestApp.call("config::loadFromCloud", "C-FLAT-0000-0000-0002"));
        assertEquals("false", TestApp.call("config::hasEula"));
        assertEquals("false", TestApp.call("config::needsEulaAccepted"));
        assertEquals(MC.NULL, TestApp.call("config::eulaResource"));
    }
}

/*
 * Drives the config::* calls over configs stored on disk, with a local Cloud server registered
 * before the app starts. Both tests share one app and the configs/ directory. Each test first
 * loads the configs it uses from the server.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J10: list, label, select and remove the configs stored on disk. Both configs come from the cloud
 * stand-in (stubs/data/configs), which config::loadFromCloud stores under configs/.
 */
class J10ConfigsTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    private static final String FLAT = "C-FLAT-0000-0000-0002";

    @BeforeAll
    static void start() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void listsLabelsSelectsAndRemoves() {
        assertEquals("true", TestApp.call("config::loadFromCloud", FLAT));
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        // Labels start unset, so the list maps each id to null, here in id order.
        assertEquals("{\"C-FLAT-0000-0000-0002\":null,\"C-HOME-0000-0000-0001\":null}", TestApp.call("config::list"));

        // sorted by label, not by id
        TestApp.call("config::setLabel", HOME, "A house");
        TestApp.call("config::setLabel", FLAT, "B flat");
        // With labels set, the order follows the labels: the house comes first even though its id
        // sorts after the flat's.
        assertEquals("{\"C-HOME-0000-0000-0001\":\"A house\",\"C-FLAT-0000-0000-0002\":\"B flat\"}", TestApp.call("config::list"));
        assertEquals("B flat", TestApp.call("config::label", FLAT));

        TestApp.call("config::setLastConfigId", FLAT);
        // The last id is answered in its on-disk form, the file name under configs/, not as the id
        // that was given. An MC.NULL argument clears it.
        assertEquals("flat000000000002", TestApp.call("config::lastConfigId"));
        TestApp.call("config::setLastConfigId", MC.NULL);
        assertEquals(MC.NULL, TestApp.call("config::lastConfigId"));

        assertEquals("false", TestApp.call("config::initialized", FLAT));
        TestApp.call("config::setInitialized", FLAT, MC.TRUE);
        assertEquals("true", TestApp.call("config::initialized", FLAT));

        assertTrue(new File("configs/flat000000000002").isFile());
        // Removing a config deletes its files in configs/ and configsBin/ and drops its label and
        // initialized flag, so the later initialized query answers false.
        TestApp.call("config::remove", FLAT);
        assertFalse(new File("configs/flat000000000002").exists());
        assertFalse(new File("configsBin/flat000000000002").exists());
        assertEquals("{\"C-HOME-0000-0000-0001\":\"A house\"}", TestApp.call("config::list"));
        assertEquals("false", TestApp.call("config::initialized", FLAT));
        // an id without a stored config
        assertEquals("false", TestApp.call("config::loadCached", FLAT));
    }

    @Test
    void clearAndPurgeUnloadTheConfig() {
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        TestApp.call("config::setLastConfigId", HOME);
        // clearGC unloads the active config but keeps its file, so loadCached can activate it
        // again.
        TestApp.call("config::clearGC");
        assertEquals("false", TestApp.call("gc::hasConfig"));
        assertTrue(new File("configs/home000000000001").isFile());

        assertEquals("true", TestApp.call("config::loadCached", HOME));
        assertEquals(HOME, TestApp.call("gc::configId"));
        // purge goes further than clearGC: it also drops the last config id, the stored file and
        // the list entry.
        TestApp.call("config::purge");
        assertEquals("false", TestApp.call("gc::hasConfig"));
        assertEquals(MC.NULL, TestApp.call("config::lastConfigId"));
        assertFalse(new File("configs/home000000000001").exists());
        assertFalse(TestApp.call("config::list").contains(HOME));
    }
}

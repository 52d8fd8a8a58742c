/*
 * Loads the house config once from the Cloud server, then checks that the resources:: calls serve
 * its files from the local cache. A path that the config lacks gives MC.NULL or false from every
 * call.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J26: resources of the house config in the resource cache on disk (resources/home000000000001/),
 * filled from the cloud stand-in's stubs/data/resources when the config was loaded.
 */
class J26ResourcesTest {

    @BeforeAll
    static void load() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
    }

    @Test
    void servesCachedResources() throws Exception {
        File svg = new File(TestApp.BASE, "stubs/data/resources/schemas/plant.svg");
        assertEquals("schemas/plant.svg", TestApp.call("resources::path", "schemas/plant.svg"));
        // The served text equals the file under stubs/data, so the cache holds an exact copy.
        assertEquals(Files.readString(svg.toPath()), TestApp.call("resources::get", "schemas/plant.svg"));
        File cached = new File(TestApp.call("resources::getFile", "schemas/plant.svg"));
        // Cached files lie directly in resources/home000000000001, with no subfolder for schemas/.
        assertEquals(new File("resources/home000000000001").getAbsoluteFile(), cached.getParentFile());
        assertTrue(cached.isFile());
        // openFile answers true for the cached PDF, while the missing path at the end answers
        // false.
        assertEquals("true", TestApp.call("resources::openFile", "docs/eula.pdf"));

        assertEquals(MC.NULL, TestApp.call("resources::get", "schemas/missing.svg"));
        assertEquals(MC.NULL, TestApp.call("resources::getFile", "schemas/missing.svg"));
        assertEquals(MC.NULL, TestApp.call("resources::path", "schemas/missing.svg"));
        assertEquals("false", TestApp.call("resources::openFile", "schemas/missing.svg"));
    }
}

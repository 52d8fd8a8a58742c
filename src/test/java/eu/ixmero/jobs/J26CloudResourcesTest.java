/*
 * Runs a Cloud server over a writable copy named cloud-data, so the test can add, change and
 * delete served files between calls. The house config is loaded once and the copy is then edited.
 * config::update brings the edits into the local cache only after the config's own modified time
 * moves. The cache state asserted at the end comes from both update calls.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J26: resources that reach the cloud stand-in (a copy of stubs/data in cloud-data/) after the
 * house config was loaded are fetched into the cache on disk with the next config::update, and
 * resources::get / getFile then serve them; changed ones are fetched again, removed ones leave the
 * cache.
 */
class J26CloudResourcesTest {
    /**
     * The cloud-data folder in the working directory, through which the served files are edited.
     */
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        data = new File("cloud-data");
        // Deleting it first drops edits left by an earlier run, so the copy starts out equal to
        // stubs/data.
        FileUtils.deleteQuietly(data);
        FileUtils.copyDirectory(new File(TestApp.BASE, "stubs/data/resources"), new File(data, "resources"));
        FileUtils.copyFile(new File(TestApp.BASE, "stubs/data/configs/home000000000001.json"), new File(data, "configs/home000000000001.json"));
        int cloud = TestApp.standIn("Cloud", data.getAbsolutePath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /** Writes a served file with a modified time a minute later than now */
    private static void serve(String path, String text) throws Exception {
        File file = new File(data, path);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        // Dating the file 60000 ms ahead makes it newer than the copy fetched at load time.
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
    }

    @Test
    void fetchesWhatTheCacheLacks() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        // The text is read before serve overwrites it, so it is the version that was fetched at
        // load time.
        String plant = FileUtils.readFileToString(new File(data, "resources/schemas/plant.svg"), StandardCharsets.UTF_8);
        assertEquals(plant, TestApp.call("resources::get", "schemas/plant.svg"));

        serve("resources/icons/extra.svg", "<svg id=\"extra\"/>");
        serve("resources/schemas/plant.svg", "<svg id=\"plant2\"/>");
        assertTrue(new File(data, "resources/docs/eula.pdf").delete());
        // The new icon is on the server but not yet in the cache, so resources::get answers
        // MC.NULL.
        assertEquals(MC.NULL, TestApp.call("resources::get", "icons/extra.svg"));
        // resources follow the config: nothing is fetched while it is unchanged
        assertEquals("false", TestApp.call("config::update"));
        assertEquals(MC.NULL, TestApp.call("resources::get", "icons/extra.svg"));

        File config = new File(data, "configs/home000000000001.json");
        // Moving the config's own modified time 60000 ms ahead is what makes the next update
        // answer true and fetch resources.
        Files.setLastModifiedTime(config.toPath(), FileTime.fromMillis(config.lastModified() + 60_000));
        assertEquals("true", TestApp.call("config::update"));
        assertEquals("<svg id=\"extra\"/>", TestApp.call("resources::get", "icons/extra.svg"));
        File cached = new File(TestApp.call("resources::getFile", "icons/extra.svg"));
        // The parent is resources/home000000000001 itself, so the icons/ part of the path is not
        // kept as a subfolder.
        assertEquals(new File("resources/home000000000001").getAbsoluteFile(), cached.getParentFile());
        assertEquals("<svg id=\"extra\"/>", FileUtils.readFileToString(cached, StandardCharsets.UTF_8));
        assertEquals("<svg id=\"plant2\"/>", TestApp.call("resources::get", "schemas/plant.svg"));
        // The PDF deleted on the server is gone from the cache as well, for both get and getFile.
        assertEquals(MC.NULL, TestApp.call("resources::get", "docs/eula.pdf"));
        assertEquals(MC.NULL, TestApp.call("resources::getFile", "docs/eula.pdf"));
    }
}

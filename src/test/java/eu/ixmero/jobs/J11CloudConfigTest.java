/*
 * Checks loading and updating of the house config from a local Cloud server. The server's
 * directory, cloud-data/, is recreated from the shipped copy so every run starts from the same
 * file. The change helper edits that served copy and moves its modified time 60 seconds later,
 * which makes the app see an update. The test then steps through update, downloadUpdate and
 * applyStoredUpdate in a fixed order, each step relying on the state the previous one left.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J11: config::loadFromCloud fetches, stores and activates the house config from the cloud
 * stand-in, which serves a copy in cloud-data/; when the copy changes (a newer modified time),
 * config::update applies it, config::downloadUpdate only stores it and config::applyStoredUpdate
 * activates what is stored.
 */
class J11CloudConfigTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    private static final String EULA = "Licence agreement of the stand-in house";
    private static File config;

    @BeforeAll
    static void start() throws Exception {
        File data = new File("cloud-data");
        // Deleting first drops any copy a previous run edited, so the first load sees the shipped
        // EULA text.
        FileUtils.deleteQuietly(data);
        config = new File(data, "configs/home000000000001.json");
        FileUtils.copyFile(new File(TestApp.BASE, "stubs/data/configs/home000000000001.json"), config);
        int cloud = TestApp.standIn("Cloud", data.getAbsolutePath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /** Rewrites the served config with another EULA description and a later modified time */
    private static void change(String eula) throws Exception {
        String text = FileUtils.readFileToString(config, StandardCharsets.UTF_8);
        // The regex replaces the first eulaDescription value, a run of characters other than a
        // quote, so the new text must not itself contain a quote.
        FileUtils.writeStringToFile(config, text.replaceFirst("\"eulaDescription\": \"[^\"]*\"", "\"eulaDescription\": \"" + eula + "\""), StandardCharsets.UTF_8);
        // Adding 60,000 ms to the current modified time makes the served copy newer than the
        // stored one, even when the rewrite lands within the same second as the previous write.
        java.nio.file.Files.setLastModifiedTime(config.toPath(), FileTime.fromMillis(config.lastModified() + 60_000));
    }

    @Test
    void loadsUpdatesAndRefuses() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        assertEquals(HOME, TestApp.call("gc::configId"));
        assertTrue(new File("configs/home000000000001").isFile());
        // Right after loading, the served copy is not newer, so update answers false.
        assertEquals("false", TestApp.call("config::update"));

        // downloaded and stored, active only once applied
        change("Second edition");
        assertEquals("true", TestApp.call("config::downloadUpdate"));
        // The downloaded copy is stored but not yet active, so the description is still the
        // original one.
        assertEquals(EULA, TestApp.call("config::eulaDescription"));
        assertEquals("true", TestApp.call("config::applyStoredUpdate"));
        assertEquals("Second edition", TestApp.call("config::eulaDescription"));
        // A second apply finds nothing newer than the active config, so it answers false, and
        // update likewise finds no newer copy.
        assertEquals("false", TestApp.call("config::applyStoredUpdate"));
        assertEquals("false", TestApp.call("config::update"));

        change("Third edition");
        assertEquals("true", TestApp.call("config::update"));
        assertEquals("Third edition", TestApp.call("config::eulaDescription"));
        // the stored copy is the one activated again from disk
        TestApp.call("config::clearGC");
        // Loading from disk after clearGC gives the third edition, which shows that update also
        // wrote the new copy to configs/.
        assertEquals("true", TestApp.call("config::loadCached", HOME));
        assertEquals("Third edition", TestApp.call("config::eulaDescription"));

        // a malformed id leaves the active config; an id the cloud does not know clears it
        assertEquals("Invalid Config ID", TestApp.call("config::loadFromCloud", "home"));
        assertEquals(HOME, TestApp.call("gc::configId"));
        // An unknown id answers an error text and clears the active config, so hasConfig and
        // update answer false, while the stored house config stays listed.
        assertEquals("Unknown config C-NONE-0000-0000-0009", TestApp.call("config::loadFromCloud", "C-NONE-0000-0000-0009"));
        assertEquals("false", TestApp.call("gc::hasConfig"));
        assertEquals("false", TestApp.call("config::update"));
        assertEquals("{\"C-HOME-0000-0000-0001\":null}", TestApp.call("config::list"));
    }
}

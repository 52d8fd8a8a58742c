/*
 * Runs gc::stableUpdate against a local Cloud server that answers from a versions.json the tests
 * rewrite between calls. @BeforeAll first loads SystemUtils while os.name reads as Windows. It
 * then starts the server and sets IXMERO_HOSTS before TestApp.start. The stable helper writes the
 * file with a chosen stable entry, so each test writes it before calling.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J6: the update check gc::stableUpdate asks the cloud stand-in for the versions of this app
 * (GET /2/version/ixmero/app/windows/all) and answers the status only when its stable version is
 * newer than 3.4.2 and already released. Version names the platform from commons-lang3's
 * SystemUtils and asks only for windows (the desktop is an app; mac is a studio platform); on any
 * other system it asks nothing and answers false. So SystemUtils is loaded here while os.name reads as the Windows runner's, and os.name is
 * set back at once (the JDK's network classes read it too).
 */
class J06UpdateTest {
    private static File versions;

    @BeforeAll
    static void start() throws Exception {
        // SystemUtils reads os.name once, when the class loads, so the property must name Windows
        // exactly when the assertion first touches the class. If SystemUtils was loaded earlier,
        // the assertion fails with its message.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        assertTrue(SystemUtils.IS_OS_WINDOWS, "SystemUtils was loaded before this test");
        System.setProperty("os.name", os);

        // the stand-in reads versions.json at each request; the tests write it
        File data = Files.createTempDirectory("j06").toFile();
        versions = new File(data, "versions.json");
        // TestApp.standIn answers the port of the started server. TestApp.hosts builds the host
        // setting from that port, and the setting must be in place before TestApp.start.
        int port = TestApp.standIn("Cloud", data.getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(port, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /**
     * Writes versions.json with the given stable id, name and release date in milliseconds,
     * keeping a fixed latest entry. Only the stable entry then decides the answer. The id goes in
     * as a bare JSON number and the name as a quoted string.
     */
    private static void stable(String id, String name, long date) throws Exception {
        FileUtils.writeStringToFile(versions, "{\"ixmero/app/windows\": {"
                + "\"stable\": {\"id\": " + id + ", \"name\": \"" + name + "\", \"date\": " + date + "},"
                + "\"latest\": {\"id\": 30600, \"name\": \"3.6.0\", \"date\": 1710000000000}}}", StandardCharsets.UTF_8);
    }

    @Test
    void answersANewerStableVersion() throws Exception {
        // shipped data: stable 3.4.2 is this version; only beta and latest 3.5.0 are newer
        FileUtils.copyFile(new File(TestApp.BASE, "stubs/data/versions.json"), versions);
        // With the shipped data the stable version is not newer, so the answer is false even
        // though newer beta and latest entries exist.
        assertEquals(MC.FALSE, TestApp.call("gc::stableUpdate"));

        stable("30500", "3.5.0", 1710000000000L);
        String reply = TestApp.call("gc::stableUpdate");
        // The reply is the cloud's JSON, checked only for its stable entry and its success flag
        // rather than in full.
        assertTrue(reply.contains("\"stable\":{\"id\":30500,\"name\":\"3.5.0\""), reply);
        assertTrue(reply.contains("\"success\":true"), reply);
    }

    @Test
    void noNewerStableVersionWhenUnreleasedOrRefused() throws Exception {
        // dated a day ahead: not released yet
        stable("30500", "3.5.0", System.currentTimeMillis() + 86_400_000L);
        // A date one day (86,400,000 ms) after now counts as not yet released, so the answer is
        // false although 3.5.0 is newer.
        assertEquals(MC.FALSE, TestApp.call("gc::stableUpdate"));
        // no versions for this app: the stand-in answers 404 {success:false}
        FileUtils.writeStringToFile(versions, "{}", StandardCharsets.UTF_8);
        assertEquals(MC.FALSE, TestApp.call("gc::stableUpdate"));
    }
}

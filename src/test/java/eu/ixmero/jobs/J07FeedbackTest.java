package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J7: gc::feedback and gc::feedbackWithReply post to the cloud stand-in's /2/feedback with the auth
 * token GlobalContext holds (none before an activation). Before each, the log records queued by
 * CloudLogs' uploading appender (registered by Windows.init) go to /2/logs/{token}, the token being
 * the auth token or else the active config's id; without either they stay queued.
 */
class J07FeedbackTest {
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(port, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    /** The stand-in's answer to GET /2/logs/{token}: how many records it keeps for the token */
    private static String logs(String token) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/2/logs/" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void sendsFeedbackAndTheLogs() throws Exception {
        // no config, no token: the feedback goes without X-Auth-Token, the logs wait for a token
        assertEquals(MC.TRUE, TestApp.call("gc::feedback", "The heating is noisy"));
        assertTrue(logs("home000000000001").contains("\"count\":0"));

        assertEquals(MC.TRUE, TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        assertEquals(MC.TRUE, TestApp.call("gc::feedbackWithReply", "Anna", "anna@example.org", "+420 123", "Please call back"));
        String logs = logs("home000000000001");
        assertTrue(!logs.contains("\"count\":0") && logs.contains("\"success\":true"), logs);
    }
}

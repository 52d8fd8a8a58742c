/*
 * Checks the feedback calls against a local Cloud server serving stubs/data, registered through
 * IXMERO_HOSTS before the app starts. The one test first posts with no config loaded. It then
 * loads a config from the server before posting a feedback with a reply, so the later post goes
 * out with that config in place.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J7: gc::feedback and gc::feedbackWithReply post to the cloud stand-in's /2/feedback with the auth
 * token GlobalContext holds (none before an activation), and answer what the cloud answers. Before
 * each, the log records queued by CloudLogs' uploading appender (registered by Windows.init) go to
 * /2/logs/{token}, the token being the auth token or else the active config's id.
 */
class J07FeedbackTest {

    @BeforeAll
    static void start() throws Exception {
        int port = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(port, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void answersWhatTheCloudAnswers() throws Exception {
        // no config, no token: the feedback goes without X-Auth-Token
        assertEquals(MC.TRUE, TestApp.call("gc::feedback", "The heating is noisy"));
        // the cloud refuses a feedback without a message
        assertEquals(MC.FALSE, TestApp.call("gc::feedback", MC.NULL));

        // After this load, the log upload has a token, the config's id, since no activation has
        // given an auth token.
        assertEquals(MC.TRUE, TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        // The four arguments are a name, an email address, a phone number and the message. The
        // call answers true when the cloud accepts the post.
        assertEquals(MC.TRUE, TestApp.call("gc::feedbackWithReply", "Anna", "anna@example.org", "+420 123", "Please call back"));
    }
}

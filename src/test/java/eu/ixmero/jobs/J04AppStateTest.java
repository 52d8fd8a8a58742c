/*
 * Checks the gc::* answers about the running app, the ready flag, and the release of UI calls that
 * were held until start-up ended. All three tests share one app, started once in @BeforeAll. An
 * MC.call is made before TestApp.start, so one UI call exists from before the start. The third
 * test waits for that call, then sets GlobalContext.uiReady to false to hold calls again.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;
import eu.ixmero.context.GlobalContext;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J4: the app state flags of gc::*. A back-end -> UI call made before the UI start-up is finished
 * waits, and reaches the UI's invoker (here the console's, which replaces the runner's native
 * mcCall) once gc::setUiStartupFinished has run.
 */
class J04AppStateTest {
    @BeforeAll
    static void start() {
        // Made before the app starts, so the third test can check that a call this early is still
        // delivered. In uiCalls it appears as the key and the argument joined by a space.
        MC.call("pollers::notify", "all");
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void answersTheAppState() throws Exception {
        assertEquals("3.4.2", TestApp.call("gc::version"));
        assertEquals(MC.FALSE, TestApp.call("gc::isDebug"));
        assertEquals(MC.TRUE, TestApp.call("gc::notificationPermission"));
        assertEquals(MC.TRUE, TestApp.call("gc::requestNotificationPermission"));
        assertTrue(TestApp.call("gc::userAgent").startsWith("Java/"));
        assertEquals(MC.FALSE, TestApp.call("gc::hasConfig"));
        assertEquals(MC.NULL, TestApp.call("gc::configId"));

        // The file name matches the id as in the other tests: the leading C and the dashes are
        // dropped and the letters lowercased, so C-DEMO-0000-0001 becomes demo00000001, which
        // loadCached then finds.
        FileUtils.writeStringToFile(new File("configs/demo00000001"), "{\"version\":5}", StandardCharsets.UTF_8);
        assertEquals(MC.TRUE, TestApp.call("config::loadCached", "C-DEMO-0000-0001"));
        assertEquals(MC.TRUE, TestApp.call("gc::hasConfig"));
        assertEquals("C-DEMO-0000-0001", TestApp.call("gc::configId"));
    }

    @Test
    void onlyTrueSetsReady() {
        assertEquals(MC.FALSE, TestApp.call("gc::ready"));
        TestApp.call("gc::setReady", MC.TRUE);
        assertEquals(MC.TRUE, TestApp.call("gc::ready"));
        // Any string other than MC.TRUE, here "yes", turns the flag off rather than leaving it as
        // it was.
        TestApp.call("gc::setReady", "yes");
        assertEquals(MC.FALSE, TestApp.call("gc::ready"));
    }

    @Test
    void releasesUiCallsMadeBeforeTheStartUpFinished() throws Exception {
        // made before TestApp.start: it reached the console's invoker, not the runner's mcCall
        for (int i = 0; i < 100 && !TestApp.uiCalls.contains("pollers::notify all"); i++)
            Thread.sleep(100);
        assertTrue(TestApp.uiCalls.contains("pollers::notify all"), TestApp.uiCalls.toString());

        // as before the UI start-up is finished, with the invoker in place: only the flag holds it
        GlobalContext.uiReady = false;
        // Sent while the flag is false, so the call must stay out of uiCalls until
        // gc::setUiStartupFinished runs. The 300 ms sleep gives a delivery that skipped the wait
        // time to show up.
        MC.call("pollers::notify", "1");
        Thread.sleep(300);
        assertFalse(TestApp.uiCalls.contains("pollers::notify 1"));
        TestApp.call("gc::setUiStartupFinished");
        // Delivery happens off the test thread, so this polls up to 100 times at 100 ms, about ten
        // seconds, before asserting.
        for (int i = 0; i < 100 && !TestApp.uiCalls.contains("pollers::notify 1"); i++)
            Thread.sleep(100);
        assertTrue(TestApp.uiCalls.contains("pollers::notify 1"), TestApp.uiCalls.toString());
    }
}

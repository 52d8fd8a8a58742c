/*
 * Exercises the desktop services behind gc::* through TestApp.call: a clipboard round trip, and
 * the answers of the open calls when nothing can be opened.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * J5: the desktop delegates that Windows.init sets in GlobalContext. The AWT clipboard needs a
 * display (README's test command runs under xvfb-run). Opening a link or a file answers false when
 * the desktop cannot do it; gc::openPlatformAppSettings runs the stop hook, which the desktop never
 * sets: the failure is logged and the call answers null.
 */
class J05DesktopTest {
    @Test
    void setsAndReadsTheClipboard() {
        // The degree sign is non-ASCII, so the round trip also covers character handling.
        TestApp.call("gc::setClipboard", "Kotel 1: 45 °C");
        assertEquals("Kotel 1: 45 °C", TestApp.call("gc::clipboard"));
    }

    @Test
    void answersFalseWhereNothingOpens() {
        // The space in the host makes the link unusable and the file does not exist, so both calls
        // answer false.
        assertEquals(MC.FALSE, TestApp.call("gc::openUrl", "http://no host/"));
        assertEquals(MC.FALSE, TestApp.call("gc::openFile", new File("missing.pdf").getAbsolutePath()));
        assertEquals(MC.NULL, TestApp.call("gc::openPlatformAppSettings"));
    }
}

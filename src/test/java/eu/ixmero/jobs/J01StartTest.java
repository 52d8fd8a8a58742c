/*
 * Checks the bridge without a command line: cli calls answer as for an empty one, and an unknown
 * call or a throwing handler gives a marker reply. Relies on TestApp.start being the first start
 * in the JVM, with no arguments.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import org.junit.jupiter.api.Test;

/**
 * J1: started without arguments, as the console starts it by default, Windows.init runs no
 * AppBootstrap: no command line is stored, and cli::* answers as for an empty one. A call the
 * bridge cannot serve is answered with a marker, and the bridge goes on working.
 */
class J01StartTest {
    @Test
    void startsWithoutACommandLine() {
        TestApp.start("eu.ixmero.app");
        assertEquals("3.4.2", TestApp.call("gc::version"));
        assertEquals("[]", TestApp.call("cli::args"));
        assertEquals(MC.FALSE, TestApp.call("cli::hasOption", "v"));
    }

    @Test
    void answersMistakesWithMarkers() {
        assertEquals("__MC_Not_Implemented__", TestApp.call("gc::noSuchCall"));
        // no config is loaded, so there is no info to look in: the handler throws
        assertTrue(TestApp.call("info::name", "1").startsWith("__MC_Error__java.lang.NullPointerException__:__"));
        // Answered again after the error, so the failed call left the bridge working.
        assertEquals("3.4.2", TestApp.call("gc::version"));
    }
}

/*
 * Checks that the start arguments reach cli::args and cli::hasOption. It holds only when this is
 * the first start of the back end in the JVM.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import org.junit.jupiter.api.Test;

/**
 * J1: started with arguments besides -v, Windows.init runs AppBootstrap, which stores the parsed
 * command line in GlobalContext; cli::* answers from it. Parsing stops at the first argument that
 * is not a known option: it and all after it are arguments, options or not.
 */
class J01StartArgsTest {
    @Test
    void answersTheArgumentsItWasStartedWith() {
        TestApp.start("eu.ixmero.app", "-v", "first", "-x");
        // -v is taken as an option, so parsing stops at "first" and "-x" stays an argument.
        assertEquals("[\"first\",\"-x\"]", TestApp.call("cli::args"));
        assertEquals(MC.TRUE, TestApp.call("cli::hasOption", "v"));
        assertEquals(MC.TRUE, TestApp.call("cli::hasOption", "verbose"));
        assertEquals(MC.FALSE, TestApp.call("cli::hasOption", "x"));
    }
}

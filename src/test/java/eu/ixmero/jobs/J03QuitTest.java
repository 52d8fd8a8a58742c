/*
 * Runs the console host in a child JVM, feeds it three calls on standard input, and checks that it
 * exits with status 0 after answering only the first.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * J3: lifecycle::exit ends the JVM with status 0 at once, so the console runs no further input. It
 * runs in a child JVM: the console (standin.Console) on this test's classpath.
 */
class J03QuitTest {
    @Test
    void exitEndsTheProgram() throws Exception {
        // Builds the child's classpath from this JVM's classpath, adding the URLs of the test's
        // class loader when it is a URLClassLoader.
        String cp = System.getProperty("java.class.path");
        // the JUnit console launcher loads the classes through a class loader of its own
        if (getClass().getClassLoader() instanceof URLClassLoader)
            for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs())
                cp += File.pathSeparator + new File(url.toURI());
        // The child runs in its own folder, quit, so the files it writes stay apart from the
        // tests' working folder.
        File home = new File("quit");
        home.mkdirs();
        Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", cp, "standin.Console")
                .directory(home).redirectErrorStream(true).start();
        // Closing stdin ends the console's input after the three lines.
        console.getOutputStream().write("gc::version\nlifecycle::exit\ngc::version\n".getBytes(StandardCharsets.UTF_8));
        console.getOutputStream().close();
        String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(console.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, console.exitValue(), out);
        // There is only one answer line, because the gc::version after lifecycle::exit is never
        // answered.
        assertEquals("-> 3.4.2", Arrays.stream(out.split("\n")).filter(l -> l.startsWith("->")).collect(Collectors.joining("\n")), out);
    }
}

/*
 * Attaches a log4j appender to the eu.ixmero logger, sends one UI log call per level, and compares
 * the levels and messages the appender saw.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * J2: log::info, warn, error and wtf reach the app's log ("eu.ixmero") at INFO, WARN, ERROR and
 * FATAL; log::debug is dropped, as LogMC says.
 */
class J02LogTest {
    @Test
    void uiMessagesReachTheLog() {
        TestApp.start("eu.ixmero.app");
        List<String> seen = new CopyOnWriteArrayList<>();
        Logger.getLogger("eu.ixmero").addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Only events whose message starts with "UI " are kept, so other log output of the
                // app does not disturb the comparison.
                if (event.getRenderedMessage().startsWith("UI "))
                    seen.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        for (String level : new String[] {"debug", "info", "warn", "error", "wtf"})
            TestApp.call("log::" + level, "UI " + level);
        // debug is absent and wtf appears as FATAL; the list order is the order of the calls.
        assertEquals(List.of("INFO UI info", "WARN UI warn", "ERROR UI error", "FATAL UI wtf"), seen);
    }
}

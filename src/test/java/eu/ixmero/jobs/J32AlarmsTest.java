/*
 * Starts the pollers on the house config with both controllers pointed at the PLC server, then
 * reads the alarm calls once the pollers report the licensing problem. An appender on the
 * eu.ixmero logger collects every exception logged during the run, and the second test checks
 * these for null pointer failures. Both tests share the pollers started once in start.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J32: the alarms of the house config's controllers through alarms::*. Both reach the PLC stand-in,
 * whose unsigned MAC keeps the licence check in force: the alarm counts are never read, so the
 * lists stay empty and the count unknown. The classic (firmware 10) controller has no alarm history.
 */
class J32AlarmsTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    /** Every log event that carries an exception. */
    private static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        int plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        // The appender is added after TestApp.start, so it sees only what is logged from then on.
        Logger.getLogger("eu.ixmero").addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Only events that carry an exception are kept, and plain messages are ignored.
                if (event.getThrowableInformation() != null) thrown.add(event.getThrowableInformation().getThrowable());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                // The answer is false because append reads only the throwable, never a formatted
                // message.
                return false;
            }
        });
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        // Both controllers get a DIRECT connection to the PLC server's port before
        // controllers::init runs.
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
        }
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
    }

    @Test
    void listsHistoryCountResetAndSettings() throws Exception {
        // Waits at most 50 × 100 ms, 5 s in all, for the licensing problem.
        for (int i = 0; i < 50 && !"true".equals(TestApp.call("pollers::licensingProblem")); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", TestApp.call("pollers::licensingProblem"));
        assertEquals("[]", TestApp.call("alarms::list", "plc-generic"));
        assertEquals("[]", TestApp.call("alarms::history", "plc-generic"));
        assertEquals("[]", TestApp.call("alarms::list", "plc-classic"));
        assertEquals("[]", TestApp.call("alarms::history", "plc-classic"));
        // the sum over the controllers' alarm managers, unknown while theirs are
        assertEquals("N/A", TestApp.call("topologyItem::stateText", "alarms"));
        // With no alarms read, reset is not offered, and calling reset answers MC.NULL.
        assertEquals("false", TestApp.call("alarms::canReset", "plc-generic"));
        assertEquals(MC.NULL, TestApp.call("alarms::reset", "plc-generic"));
        // the config's alarm settings
        assertEquals("true", TestApp.call("alarms::showNotifications"));
        assertEquals("true", TestApp.call("alarms::showCloudNotifications"));
        // An unknown controller id gives an error answer, unlike the empty lists above.
        assertTrue(TestApp.call("alarms::list", "nothing").startsWith("__MC_Error__"));
    }

    @Test
    void theClassicAlarmListBuildsNoGenericAlarm() throws Exception {
        // house::init refreshes the visibility of every alarm slot; a classic slot has none of the
        // devices that the generic alarm update reads (its timer runs 1.5 s later)
        Thread.sleep(2500);
        // Any logged exception other than a NullPointerException is allowed, and each one found
        // fails with its own text.
        for (Throwable t : thrown) {
            assertTrue(!(t instanceof NullPointerException), t.toString());
        }
    }
}

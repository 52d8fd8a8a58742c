package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J18 (the PLC clock) and J19 (the PLC password) on the controllers of the home config
 * (stubs/data/configs), reaching the PLC stand-in directly. The stand-in's MAC has no valid
 * signature, so the pollers leave the controllers unauthenticated: the clock is not read and neither
 * clock nor password is written.
 */
class J18J19ClockPasswordTest {
    private static final String HOME = "C-HOME-0000-0000-0001";

    @BeforeAll
    static void start() throws Exception {
        int plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        for (String uid : new String[] {"plc-classic", "plc-generic"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setPort", uid, Integer.toString(plc));
        }
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    private static long time(String uid) {
        // The controller's time is returned as a decimal count of milliseconds.
        return Long.parseLong(TestApp.call("controller::time", uid));
    }

    @Test
    void clockStaysUnreadBehindTheLicenceCheck() throws Exception {
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        // Waits up to 50 × 100 ms (5 s) for the licence check to fail.
        for (int i = 0; i < 50 && !"true".equals(TestApp.call("pollers::licensingProblem")); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", TestApp.call("pollers::licensingProblem"));
        // the clock members are not read: the system time stands in, and nothing is written
        long now = System.currentTimeMillis();
        // A value within 5 s of this machine's clock shows that the system time stood in.
        assertTrue(Math.abs(time("plc-classic") - now) < 5000);
        // 86 400 000 ms is one day, so this tries to set the clock a day back.
        assertEquals("false", TestApp.call("controller::setTime", "plc-classic", Long.toString(now - 86_400_000L)));
        assertEquals("false", TestApp.call("controller::setTime", "nope", Long.toString(now)));
    }

    @Test
    void passwordRuleAndChangeBehindTheLicenceCheck() {
        // 8 to 15 characters, a lower and an upper case letter, and a digit or a special character
        assertEquals("true", TestApp.call("controller::isValidPassword", "Abcdefg1"));
        assertEquals("true", TestApp.call("controller::isValidPassword", "Abcdefghijklm!n"));
        // Rejected in order: 7 characters, 16 characters, no upper case, no lower case, and
        // finally no digit or special character.
        assertEquals("false", TestApp.call("controller::isValidPassword", "Abcdef1"));
        assertEquals("false", TestApp.call("controller::isValidPassword", "Abcdefghijklmn1!"));
        assertEquals("false", TestApp.call("controller::isValidPassword", "abcdefg1"));
        assertEquals("false", TestApp.call("controller::isValidPassword", "ABCDEFG1"));
        assertEquals("false", TestApp.call("controller::isValidPassword", "Abcdefgh"));

        // the controller is not authenticated: nothing is changed
        assertEquals("false", TestApp.call("controller::changePassword", "plc-generic", "NewPass123"));
        // The stored password is still the configured one after the refused change.
        assertEquals("SBTAdmin!", TestApp.call("controller::password", "plc-generic"));
    }
}

package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One handler of each of the 21 MC classes answers, with the house config loaded. lifecycle::exit
 * would end the JVM, so LifecycleMC is only checked to be registered.
 */
class J00McClassesTest {

    @BeforeAll
    static void load() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        // Has no effect when another test has already started the app in this JVM.
        TestApp.start("eu.ixmero.app");
    }

    private static String answer(String method, String... args) {
        String reply = TestApp.call(method, args);
        // A reply starting with either marker fails the test, with the call and reply in the
        // message; other replies are returned for further checks.
        assertTrue(!reply.startsWith("__MC_Not_Implemented__") && !reply.startsWith("__MC_Error__"), method + " -> " + reply);
        return reply;
    }

    @Test
    void everyClassAnswers() throws Exception {
        assertEquals(MC.NULL, answer("log::info", "hello"));                               // LogMC
        // handlers is a private static map keyed by call name, so it is read by reflection with a
        // null instance instead of calling lifecycle::exit.
        Field handlers = MC.class.getDeclaredField("handlers");                            // LifecycleMC
        handlers.setAccessible(true);
        assertTrue(((Map<?, ?>) handlers.get(null)).containsKey("lifecycle::exit"));
        assertEquals("3.4.2", answer("gc::version"));                                      // GCMC
        assertEquals("[]", answer("cli::args"));                                           // CliMC
        assertEquals("true", answer("config::loadFromCloud", "C-HOME-0000-0000-0001"));   // ConfigMC
        assertEquals("Home", answer("info::name", "screen-home"));                         // InfoMC
        assertEquals("ixmero", answer("customer::id"));                                    // CustomerMC
        assertEquals("IXMERO", answer("brand::name"));                                     // BrandMC
        assertEquals("true", answer("controllers::init"));                                 // ControllersMC
        assertEquals("false", answer("pollers::connectionProblem"));                       // PollersMC
        assertEquals("true", answer("house::init"));                                       // HouseMC
        // Only checks that no marker comes back; the reply is not compared.
        answer("listeners::addStateUpdateListener", "home-pump");                          // ListenersMC
        assertEquals("LIGHT", answer("theme::baseStyle"));                                 // ThemeMC
        assertEquals("Pump", answer("topologyItem::name", "home-pump"));                   // TopologyItemMC
        assertEquals("docs/eula.pdf", answer("resources::path", "docs/eula.pdf"));         // ResourcesMC
        answer("pairing::reactivate", MC.FALSE);                                           // PairingMC
        assertEquals("en", answer("translations::configLanguage"));                        // TranslationsMC
        assertTrue(answer("trends::stateInfoOfValue", "home-pump", "1").contains("\"label\":\"On\""));  // TrendsMC
        answer("alarms::showNotifications");                                               // AlarmsMC
        // A prefix of 24 means 24 leading one bits, which gives three full octets of 255 and a
        // zero octet.
        assertEquals("255.255.255.0", answer("hubs::cidrPrefixToNetmask", "192.168.1.10", "24"));  // HubMC
        assertEquals("false", answer("ots::isLoggedIn"));                                  // OtsMC
    }
}

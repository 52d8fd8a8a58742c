/*
 * Starts a hub server in this JVM through standin.Hub.main and drives the hubs:: calls against it.
 * hub() appends the address and the admin login to every call, so each test passes only the call's
 * own arguments. Settings written by one call are read back by the next status call, so order
 * matters within a test.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J30: hub device setup through hubs::*. HubMC reaches the hub at http://{address}:8080, so the
 * hub stand-in must listen on 127.0.0.1:8080.
 */
class J30HubTest {
    private static final String HUB = "127.0.0.1";

    @BeforeAll
    static void startHub() {
        // assertDoesNotThrow turns a failure to start the server into a test failure that carries
        // the message below.
        assertDoesNotThrow(() -> standin.Hub.main(new String[] {"8080"}),
                "the hub stand-in needs port 8080 (HubMC uses address + \":8080\"); is it taken?");
        TestApp.start("eu.ixmero.app");
    }

    private static String hub(String method, String... args) {
        // The array has three more slots than args, so address, user and password go last, after
        // the call's own arguments.
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = HUB;
        all[args.length + 1] = "admin";
        all[args.length + 2] = "HubAdmin1";
        return TestApp.call(method, all);
    }

    @Test
    void setsUpTheHub() {
        // nothing on desktop sets GlobalContext's hub info supplier: no hubs are found
        assertEquals("[]", TestApp.call("hubs::list"));
        assertTrue(hub("hubs::checkAuth").contains("\"success\":true"));
        assertEquals("{\"success\":false,\"message\":\"Connection problem\",\"error\":\"401\"}",
                TestApp.call("hubs::checkAuth", HUB, "admin", "wrong"));

        assertTrue(hub("hubs::activateEthWanStaticIp",
                "{\"ipAddress\":\"192.168.1.70\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.1.1\"}")
                .contains("\"success\":true"));
        assertTrue(hub("hubs::ethWanStatus").contains("\"mode\":\"static\",\"ipAddress\":\"192.168.1.70\""));
        assertTrue(hub("hubs::activateEthWanDhcp").contains("\"success\":true"));
        // Switching to DHCP replaces the static setting, as the next status shows.
        assertTrue(hub("hubs::ethWanStatus").contains("\"mode\":\"dhcp\""));

        assertTrue(hub("hubs::wifiScan").contains("\"ssid\":\"HomeNet\""));
        assertTrue(hub("hubs::connectToWifi", "{\"ssid\":\"HomeNet\",\"password\":\"home-wifi-1\"}").contains("\"success\":true"));
        assertTrue(hub("hubs::wifiWanStatus").contains("\"ssid\":\"HomeNet\""));
        assertTrue(hub("hubs::disconnectFromWifi").contains("\"success\":true"));
        assertTrue(hub("hubs::changeWifiPassword", "NewWifi-02").contains("\"success\":true"));
    }

    @Test
    void invalidStaticSettingsAreRefusedBeforeTheHub() {
        String before = hub("hubs::wifiWanStatus");
        // An octet of 300 is out of range, so the address is refused.
        assertEquals("{\"success\":false,\"message\":\"Validation problem\",\"error\":\"Invalid IP address or netmask\"}",
                hub("hubs::activateWifiWanStaticIp", "{\"ipAddress\":\"192.168.2.300\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.2.1\"}"));
        // The gateway must lie in the network that the address and netmask define.
        assertTrue(hub("hubs::activateWifiWanStaticIp", "{\"ipAddress\":\"192.168.2.70\",\"netmask\":\"255.255.255.0\",\"gateway\":\"10.0.0.1\"}")
                .contains("Gateway is not in the network"));
        // A DNS server with only three parts is not a valid address.
        assertTrue(hub("hubs::activateWifiWanStaticIp", "{\"ipAddress\":\"192.168.2.70\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.2.1\",\"dns\":\"1.1.1\"}")
                .contains("Invalid DNS server"));
        // The unchanged status shows that none of the refused settings reached the hub.
        assertEquals(before, hub("hubs::wifiWanStatus"));
    }

    @Test
    void netmaskFromPrefixOrMask() {
        assertEquals("255.255.255.0", TestApp.call("hubs::cidrPrefixToNetmask", "192.168.1.70", "24"));
        // The prefix may come with or without a slash: 20 gives 8 + 8 + 4 one bits, so the third
        // octet is 240.
        assertEquals("255.255.240.0", TestApp.call("hubs::cidrPrefixToNetmask", "192.168.1.70", "/20"));
        // A value already in dotted form is returned as it is.
        assertEquals("255.255.0.0", TestApp.call("hubs::cidrPrefixToNetmask", "192.168.1.70", "255.255.0.0"));
        // An invalid address gives MC.NULL even with a valid prefix.
        assertEquals(MC.NULL, TestApp.call("hubs::cidrPrefixToNetmask", "192.168.1.300", "24"));
    }

    @Test
    void hubPasswordRule() {
        // The cases accept a mix of upper and lower case with a digit or a symbol. They refuse a
        // single case only, no digit or symbol, 7 characters and 16 characters.
        assertEquals("true", TestApp.call("hubs::isValidPassword", "HubAdmin1"));
        assertEquals("true", TestApp.call("hubs::isValidPassword", "Hub-Admin"));
        assertEquals("false", TestApp.call("hubs::isValidPassword", "hubadmin1"));
        assertEquals("false", TestApp.call("hubs::isValidPassword", "HUBADMIN1"));
        assertEquals("false", TestApp.call("hubs::isValidPassword", "HubAdmin"));
        assertEquals("false", TestApp.call("hubs::isValidPassword", "HubAdm1"));
        assertEquals("false", TestApp.call("hubs::isValidPassword", "HubAdmin1234567x"));
    }
}

/*
 * Checks role login and the screens it unlocks on the house config, loaded from a local Cloud
 * server. controllers::init and house::init run in @BeforeAll so that house::visibleFixedScreens
 * has a house to answer from. Login alone does not change the visible screens: each login or
 * logout is followed by config::reloadAuthorization before the screens are read.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J14: the roles of the house config (User / user1, Service / service1); the screen "Service" is
 * for the Service role only.
 */
class J14RolesTest {

    @BeforeAll
    static void load() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        TestApp.call("controllers::init");
        TestApp.call("house::init");
    }

    @Test
    void logsInWithTheRightPasswordOnly() {
        // Each role entry holds its uid, its name, the logged-in flag and a fourth flag that stays
        // true throughout.
        assertEquals("[[\"role-user\",\"User\",false,true],[\"role-service\",\"Service\",false,true]]", TestApp.call("config::roles"));
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\"]", TestApp.call("house::visibleFixedScreens"));

        assertEquals("false", TestApp.call("config::roleLogin", "role-service", "wrong"));
        // A failed login leaves the role logged out.
        assertEquals("false", TestApp.call("config::isRoleLoggedIn", "role-service"));
        // the password is trimmed
        assertEquals("true", TestApp.call("config::roleLogin", "role-service", " service1 "));
        assertEquals("true", TestApp.call("config::isRoleLoggedIn", "role-service"));
        // Only the third element of the service entry changes after the login.
        assertEquals("[[\"role-user\",\"User\",false,true],[\"role-service\",\"Service\",true,true]]", TestApp.call("config::roles"));
        TestApp.call("config::reloadAuthorization");
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\",\"screen-service\"]", TestApp.call("house::visibleFixedScreens"));

        TestApp.call("config::roleLogout", "role-service");
        assertEquals("false", TestApp.call("config::isRoleLoggedIn", "role-service"));
        TestApp.call("config::reloadAuthorization");
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\"]", TestApp.call("house::visibleFixedScreens"));

        // the User role may not see the Service screen
        assertEquals("true", TestApp.call("config::roleLogin", "role-user", "user1"));
        TestApp.call("config::reloadAuthorization");
        // The user login succeeds, but the list stays at three screens because the service screen
        // is for the Service role only.
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\"]", TestApp.call("house::visibleFixedScreens"));
        // An unknown role uid answers false rather than an error.
        assertEquals("false", TestApp.call("config::isRoleLoggedIn", "no-such-role"));
    }
}

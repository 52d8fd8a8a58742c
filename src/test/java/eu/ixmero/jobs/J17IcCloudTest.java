package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.controller.climatix.MemberErrorCode;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J17: a classic and a generic controller of the home config (stubs/data/configs) reached through
 * the Siemens IC cloud stand-in, which relays to the PLC stand-in. The classic one names its IC
 * site (access code from the site list), the generic one its access code.
 */
class J17IcCloudTest {
    private static final String HOME = "C-HOME-0000-0000-0001";
    /**
     * SITE and ACCESS fill the single site entry written into ic.json, so they decide which site
     * id and access code are known.
     */
    private static final String SITE = "5a0c6f42-3b7e-4d1a-9c55-2f8e1b7d4a61", ACCESS = "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9";
    /**
     * Member addresses read by `classic` and `generic` respectively, left exactly as they stand.
     */
    private static final String MAC = "ACIAAAABAAA-", GMAC = "IgABAAAAAAA=";

    @BeforeAll
    static void start() throws Exception {
        int plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath());
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath(), "http://127.0.0.1:" + plc);
        File ic = new File("ic.json");
        // The JSON is written with single quotes and turned into double quotes afterwards, which
        // avoids escaping inside the Java string.
        FileUtils.writeStringToFile(ic, ("{'plc':{'url':'http://127.0.0.1:" + plc + "','user':'JSON','password':'SBTAdmin!'},"
                + "'users':[{'user':'demo@example.com','password':'demo1234','sites':[{'Name':'Test plant','Type':'Climatix',"
                + "'SerialNr':'000000000001','SiteId':'" + SITE + "','access':'" + ACCESS + "'}]}]}").replace('\'', '"'), StandardCharsets.UTF_8);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, TestApp.standIn("IcCloud", ic.getPath()), 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void controllersReachThePlcThroughTheIcCloud() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        assertEquals("true", TestApp.call("controllers::init"));
        // Before a cloud type is set, the classic controller does not count as IC cloud.
        assertEquals("false", TestApp.call("controller::isCurrentlyIcCloud", "plc-classic"));
        TestApp.call("controller::setCloudType", "plc-classic", "SIEMENS");
        TestApp.call("controller::setCloudType", "plc-generic", "SIEMENS");
        assertEquals("true", TestApp.call("controller::isCurrentlyIcCloud", "plc-classic"));
        assertEquals("true", TestApp.call("controller::isCurrentlyIcCloud", "plc-generic"));

        assertEquals("true", TestApp.call("house::init"));
        TestApp.call("pollers::init");
        TestApp.call("pollers::start");
        // both MACs come through the IC cloud; they carry no signature
        String status = TestApp.call("controllers::connectionStatus", "true");
        // Polls up to about 10 s until both controllers report the MAC, because the pollers read
        // it asynchronously.
        for (int i = 0; i < 100 && StringUtils.countMatches(status, "MAC: 00:1A:2B:3C:4D:5E (KNOWN)") < 2; i++) {
            Thread.sleep(100);
            status = TestApp.call("controllers::connectionStatus", "true");
        }
        assertEquals(2, StringUtils.countMatches(status, "MAC: 00:1A:2B:3C:4D:5E (KNOWN)"), status);
        assertEquals(2, StringUtils.countMatches(status, "Connection: Siemens IC Cloud"), status);
        // A MAC without a signature is a licensing problem, even when it comes through the IC
        // cloud.
        assertEquals("true", TestApp.call("pollers::licensingProblem"));
        TestApp.call("pollers::stop");

        // back to the maker's cloud, and a direct selection, leave the IC cloud
        TestApp.call("controller::setCloudType", "plc-classic", "IXMERO");
        assertEquals("false", TestApp.call("controller::isCurrentlyIcCloud", "plc-classic"));
        // Unlike `setCloudType`, a connection selection needs `reloadConnectionType` before
        // `isCurrentlyIcCloud` changes.
        TestApp.call("controller::setConnectionSelection", "plc-generic", "DIRECT");
        TestApp.call("controllers::reloadConnectionType");
        assertEquals("false", TestApp.call("controller::isCurrentlyIcCloud", "plc-generic"));
    }

    /**
     * Builds one controller entry with a trailing comma, so entries can be joined directly. A null
     * site or access code is formatted by %s as the bare word null, which becomes JSON null. For
     * example, site null gives "siemensIcCloudSiteId":null.
     */
    private static String ic(String uid, int firmware, String password, String site, String access) {
        return String.format("{'class':'ClimatixJSONControllerInfo','uid':'%s','name':'%s','pin':'7659','firmwareVersion':%d,"
                + "'siemensIcCloudUsername':'demo@example.com','siemensIcCloudPassword':'%s','siemensIcCloudSiteId':%s,'siemensIcCloudAccessCode':%s},",
                uid, uid, firmware, password, site == null ? null : "'" + site + "'", access == null ? null : "'" + access + "'");
    }

    /** The MAC, read as the poller reads it while the controller is unauthenticated: special */
    private static MemberErrorCode classic(String uid) {
        // The classic controller takes the `action2` read, whose result reports a
        // `MemberErrorCode` state.
        eu.ixmero.action2.ReadAction read = new eu.ixmero.action2.ReadAction(MAC);
        read.setSpecial(true);
        ControllerRegistry.getController(uid).executeRequest(read);
        // `awaitResult` waits for the request to finish, so the returned state is final.
        return read.awaitResult().getState();
    }

    private static ErrorCode generic(String uid) {
        // The generic controller takes the `action` read, whose result reports an `ErrorCode`
        // instead.
        eu.ixmero.action.ReadAction read = new eu.ixmero.action.ReadAction(GMAC);
        read.setSpecial(true);
        ControllerRegistry.getController(uid).executeRequest(read);
        return read.awaitResult().getError();
    }

    @Test
    void refusedLoginsAndUnknownSitesFailTheBatch() throws Exception {
        // Entries with firmware 10 are read with `classic` and those with firmware 11 with
        // `generic`. The last entry's "}," becomes "}" so the children array ends in valid JSON.
        String config = ("{'version':5,'controllers':{'class':'DeviceGroupInfo','name':'Controllers','children':["
                + ic("pass", 10, "wrong-pass", null, ACCESS) + ic("passG", 11, "wrong-pass", null, ACCESS)
                + ic("code", 10, "demo1234", null, "00000000-0000-0000-0000-000000000000")
                + ic("siteG", 11, "demo1234", "00000000-0000-0000-0000-000000000000", null).replace("},", "}") + "]}}").replace('\'', '"');
        // The file name is the digits of the id that is loaded next.
        FileUtils.writeStringToFile(new File(GlobalContext.getInstanceId(), "configs/0000000000000017"), config, StandardCharsets.UTF_8);
        assertEquals("true", TestApp.call("config::loadCached", "C-0000-0000-0000-0017"));
        assertEquals("true", TestApp.call("controllers::init"));
        for (String uid : new String[] {"pass", "passG", "code", "siteG"}) {
            // All four controllers are switched to the IC cloud before any read, so each read goes
            // through its login.
            TestApp.call("controller::setCloudType", uid, "SIEMENS");
        }

        // the IC cloud refuses the login (HTTP 401): unauthorized, not a timeout
        assertEquals(MemberErrorCode.UNAUTHORIZED, classic("pass"));
        assertEquals(ErrorCode.UNAUTHORIZED, generic("passG"));
        // logged in, but the access code is not one of the user's sites (HTTP 403)
        assertEquals(MemberErrorCode.UNAUTHORIZED, classic("code"));
        // a site id that the site list lacks gives no access code
        assertEquals(ErrorCode.TIMEOUT, generic("siteG"));
    }
}

/*
 * Loads the demo config and its controllers once, then exports two members into a Desktop folder
 * under a user.home redirected to user-home. The spreadsheet is read back with the ODF toolkit and
 * the text as raw bytes. Export file names carry the from and to days, so file rebuilds them to
 * find what was written.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.odftoolkit.simple.SpreadsheetDocument;
import org.odftoolkit.simple.table.Table;

/**
 * J29: trends exported to the Desktop folder of the user's home (here a folder of the test) from
 * the demo config's demo trends: trends::odsExport as a spreadsheet with an hours and a minutes
 * sheet, trends::csvExport as tab-separated UTF-16 text. The window is moved as for the view, so
 * the last 24 hours give the demo items of 2025-12-31 00:00 to 2026-01-01 00:00 UTC.
 */
class J29TrendsExportTest {
    private static final String DEMO = "C-DEMO-0000-0000-0003";
    private static final String IDS = "[\"0064 1 0001\",\"006A 1 0001\"]";
    private static final long HOUR = 3_600_000L;
    private static File desktop;

    @BeforeAll
    static void start() throws Exception {
        File home = new File("user-home").getAbsoluteFile();
        FileUtils.deleteQuietly(home);
        // user.home is set before TestApp.start, so the app takes its Desktop folder from this
        // path.
        System.setProperty("user.home", home.getPath());
        desktop = new File(home, "Desktop");
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", DEMO));
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    /**
     * Builds the expected name from the days of from and to, printed with Joda in the default time
     * zone. It matches only if the export formats the days the same way.
     */
    private static File file(long from, long to, String extension) {
        return new File(desktop, "Homebase - Demo controller - " + DateTimeFormat.forPattern("yyyy-MM-dd").print(from) + " - "
                + DateTimeFormat.forPattern("yyyy-MM-dd").print(to) + extension);
    }

    @Test
    void exportsOdsAndText() throws Exception {
        long to = System.currentTimeMillis(), from = to - 24 * HOUR;
        assertEquals("true", TestApp.call("trends::odsExport", "plc-demo", IDS, Long.toString(from), Long.toString(to)));
        SpreadsheetDocument ods = SpreadsheetDocument.loadDocument(file(from, to, ".ods"));
        assertEquals(2, ods.getSheetCount());
        Table hours = ods.getSheetByIndex(0);
        assertEquals("Demo controller - hours", hours.getTableName());
        assertEquals("Demo controller - minutes", ods.getSheetByIndex(1).getTableName());
        assertEquals("Outside temperature", hours.getCellByPosition(1, 0).getStringValue());
        assertEquals("Pump", hours.getCellByPosition(2, 0).getStringValue());
        // a row for each of the 24 hours with values, stamped with its own hour
        assertEquals(5.71, hours.getCellByPosition(1, 1).getDoubleValue(), 1e-9);
        assertEquals(Boolean.TRUE, hours.getCellByPosition(2, 1).getBooleanValue());
        assertEquals("2025-12-31T00:00:00", hours.getCellByPosition(0, 1).getDisplayText());
        assertEquals("2025-12-31T23:00:00", hours.getCellByPosition(0, 24).getDisplayText());
        // Row 25 is empty: there are 24 data rows under one header row.
        assertEquals("", hours.getCellByPosition(0, 25).getDisplayText());

        assertEquals("true", TestApp.call("trends::csvExport", "plc-demo", IDS, Long.toString(from), Long.toString(to)));
        byte[] bytes = Files.readAllBytes(file(from, to, ".txt").toPath());
        // The bytes FF FE are the UTF-16 little-endian byte order mark, and the text after them is
        // decoded with CRLF line ends.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFE, bytes[1]);
        List<String> lines = List.of(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE).split("\r\n"));
        assertEquals("Date Excel\tDate Unix\tMember address\tMember label\tSequence\tState\tValue\tStatus", lines.get(0));
        // The Unix date is in seconds, not ms: 1767139200 s is the oldest hour of the window, with
        // seq 24.
        assertEquals("46022.0\t1767139200\t0064 1 0001\tOutside temperature\t24\t0\t5.71\t0.0", lines.get(1));
        // Each hour gives one line per member in the order of IDS, so both lines share the same
        // date and sequence.
        assertEquals("46022.0\t1767139200\t006A 1 0001\tPump\t24\t0\ttrue\t0.0", lines.get(2));
        // 1 header line + 2 members × 24 hours = 49 lines.
        assertEquals(1 + 2 * 24, lines.size());
    }

    @Test
    void anEmptyWindowGivesNoSpreadsheet() {
        // to lies 1000 days back, long before any demo item even after the shift.
        long to = System.currentTimeMillis() - 1000 * 24 * HOUR, from = to - 24 * HOUR;
        // odsExport answers false and writes no file, while csvExport below still writes one.
        assertEquals("false", TestApp.call("trends::odsExport", "plc-demo", IDS, Long.toString(from), Long.toString(to)));
        assertFalse(file(from, to, ".ods").exists());
        assertEquals("true", TestApp.call("trends::csvExport", "plc-demo", IDS, Long.toString(from), Long.toString(to)));
        assertTrue(file(from, to, ".txt").length() > 0);
        // A from that is not a number makes the call answer an __MC_Error__ string.
        assertTrue(TestApp.call("trends::csvExport", "plc-demo", IDS, "yesterday", Long.toString(to)).startsWith("__MC_Error__"));
    }
}

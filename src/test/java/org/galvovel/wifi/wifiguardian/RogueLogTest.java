/*
 * Checks the rogue-log line written after an inspection whose result is critical: the Portal
 * answers 301, FreeCafe is the only open network, and the GPS fix is simulated. With a LogServer
 * running, the line must reach it. Without one, the line must wait in rogue_log.txt. A later start
 * with a server must post it, empty rogue_log.txt and leave its text in already_sent.txt.
 */
package org.galvovel.wifi.wifiguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LogServer;
import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class RogueLogTest {

    /**
     * The line after its timestamp: the quoted SSID and BSSID of the current link (not of the
     * inspected network), the GPS fix and the result.
     */
    static final String LINE_END = ",\"HomeNet\",02:00:00:00:00:aa,35.68,139.76,critical";

    private Portal portal;
    /**
     * Saved so tearDown can restore it, because TimeZone.setDefault changes the whole JVM.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        portal = new Portal("301");
        // Local time in the afternoon, where a 12-hour clock would differ.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - LocalTime.now(ZoneOffset.UTC).getHour())));
        Start.wifi("FreeCafe:OPEN:-50");
    }

    @After
    public void tearDown() {
        portal.stop();
        TimeZone.setDefault(timeZone);
    }

    private static String now() {
        // Builds year/month/day/hour:minute with a 24-hour hour: 14 in the afternoon set up above,
        // where a 12-hour field would give 2.
        Calendar cal = Calendar.getInstance();
        return String.format("%d/%02d/%02d/%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /** Inspects with a GPS fix of 35.68,139.76 and returns the times before and after. */
    private static String[] inspectAt35_68_139_76() throws Exception {
        // Times are taken before and after because the minute can change during the inspection,
        // and assertLogged accepts either one.
        String before = now();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button).performClick();
        Thread scan = activity.th;
        // A second tap while the scan runs starts no second scan, so no second line.
        activity.findViewById(R.id.button).performClick();
        assertSame(scan, activity.th);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        // simulateLocation delivers the fix to the registered listeners; idling the looper runs
        // the work this posts, and join then waits for the scan thread to write the line.
        shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        activity.th.join();
        return new String[] { before, now() };
    }

    private static void assertLogged(String[] times, String line) {
        assertTrue(line, line.equals(times[0] + LINE_END) || line.equals(times[1] + LINE_END));
    }

    private static String read(String name) throws Exception {
        // Files.readString throws when the file is missing, so reading already_sent.txt also
        // checks that it exists.
        return Files.readString(new File(Environment.getExternalStorageDirectory(), "WiFiGuardian/" + name).toPath());
    }

    @Test
    public void criticalResultReachesTheLogServer() throws Exception {
        LogServer server = new LogServer();
        try {
            String[] times = inspectAt35_68_139_76();
            // Exactly one line, which also shows that the second tap logged nothing.
            assertEquals(1, server.lines.size());
            assertLogged(times, server.lines.get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unsentLineWaitsAndIsResentAtTheNextStart() throws Exception {
        // No server is running, so the post fails and the line goes to rogue_log.txt; trim removes
        // the whitespace around the line, such as its line end, before comparing.
        String[] times = inspectAt35_68_139_76();
        String waiting = read("rogue_log.txt");
        assertLogged(times, waiting.trim());

        // Starting again with no server leaves the waiting line in place and creates an empty
        // already_sent.txt.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(waiting, read("rogue_log.txt"));
        assertEquals("", read("already_sent.txt"));

        LogServer server = new LogServer();
        try {
            // With a server running, the next start posts the waiting line and moves its text from
            // rogue_log.txt to already_sent.txt.
            Robolectric.setupActivity(MainActivity.class);
            assertEquals(waiting.trim(), server.lines.get(0));
            assertEquals("", read("rogue_log.txt"));
            assertEquals(waiting, read("already_sent.txt"));
        } finally {
            server.stop();
        }
    }
}

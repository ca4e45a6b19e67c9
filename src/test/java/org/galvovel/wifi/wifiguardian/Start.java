/*
 * Runs MainActivity under Robolectric as a small program driven by system properties. It prints
 * the tab and link label before and after pressing Inspection, any dialog shown, each listed
 * network with its icon's resource name, and every line the LogServer received. Its static helpers
 * are shared with the other tests: wifi prepares the WiFi manager's scan results and current link,
 * and inspect presses Inspection and waits until the results are shown.
 */
package org.galvovel.wifi.wifiguardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.LogServer;
import stubs.Portal;

/**
 * The start: runs the app under Robolectric with the stand-ins in stubs/, presses Inspection and
 * prints what the screen shows. System properties: aps (SSID:security:dBm, comma-separated,
 * security OPEN, WEP, WPA or WPA2), portal (meta, js, plain, 301, 302 or off) and qualifiers
 * (ja-rJP for the Japanese screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The default scan: two open networks and one with WPA2.
     */
    static final String APS = "FreeCafe:OPEN:-50,Station:OPEN:-60,Home:WPA2:-40";

    /** Gives the WiFi stand-in the scan of aps and a link to HomeNet. */
    static WifiManager wifi(String aps) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        List<ScanResult> scan = new ArrayList<>();
        // Example: "Home:WPA2:-40" becomes SSID Home, capabilities "[WPA2-PSK-CCMP][ESS]" and
        // level -40, while OPEN gives just "[ESS]". A missing field or a level that isn't an
        // integer throws.
        for (String ap : aps.split(",")) {
            String[] field = ap.split(":");
            ScanResult result = new ScanResult();
            result.SSID = field[0];
            // The BSSID ends in the entry's index after a 0, so the first scan result is ...:00,
            // the second ...:01.
            result.BSSID = "02:00:00:00:00:0" + scan.size();
            result.capabilities = field[1].equals("OPEN") ? "[ESS]" : "[" + field[1] + "-PSK-CCMP][ESS]";
            result.level = Integer.parseInt(field[2]);
            scan.add(result);
        }
        shadowOf(wifi).setScanResults(scan);
        // The reported link is HomeNet with BSSID ...:aa at -50 dBm, with the supplicant in the
        // COMPLETED state.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("02:00:00:00:00:aa");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /** Presses Inspection and waits until the results are on the screen. */
    static void inspect(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        // Order matters: join waits for the scan thread, and only then does idling the main looper
        // run the updates it posted.
        activity.th.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // Without the portal property the portal answers 302; "off" starts no portal at all.
        String mode = System.getProperty("portal", "302");
        Portal portal = mode.equals("off") ? null : new Portal(mode);
        // A LogServer always runs here, so log lines are posted instead of being kept in a file.
        LogServer logServer = new LogServer();
        try {
            // The qualifiers are set before the activity is built, so it starts in that language.
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "en-rUS"));
            wifi(System.getProperty("aps", APS));
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            TextView label = activity.findViewById(R.id.textView5);
            System.out.println("Tab " + MainActivity.tabHost.getCurrentTabTag() + ": " + label.getText());

            inspect(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            ListView list = activity.findViewById(R.id.listview);
            // The adapter is null when no network was listed, so the condition checks it on every
            // pass.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Profile profile = (Profile)list.getAdapter().getItem(i);
                // getResourceEntryName prints the icon's name, such as low or error, in place of
                // its numeric id.
                System.out.println(profile.getName() + ": " + activity.getResources().getResourceEntryName(profile.getIcon()));
            }
            System.out.println("Tab " + MainActivity.tabHost.getCurrentTabTag() + ": " + label.getText());
            for (String line : logServer.lines) {
                System.out.println("Log server received: " + line);
            }
        } finally {
            // Both servers are stopped in finally, so their ports are freed even when the run
            // fails.
            logServer.stop();
            if (portal != null) {
                portal.stop();
            }
        }
    }
}

/*
 * Builds MainActivity under Robolectric and checks what its tabs, labels, dialogs and result list
 * show. In each test Start.wifi gives the WiFi manager its scan results and current link before
 * the activity is built, since the label checked right after setup already names that link.
 * Start.inspect presses Inspection and waits for the scan thread and the main looper, so the list
 * and dialog checks after it see the final state. A Portal in meta mode runs around every test,
 * started in @Before and stopped in @After.
 */
package org.galvovel.wifi.wifiguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Quoted SSID, a line break, then the BSSID in parentheses, matching the HomeNet link and
     * BSSID that Start.wifi reports.
     */
    static final String LINK = "\"HomeNet\"\n(02:00:00:00:00:aa)";

    private Portal portal;

    @Before
    public void startPortal() throws Exception {
        // Every test gets a fresh server on ports 80 and 443; stopping it after each test frees
        // the ports for the next.
        portal = new Portal("meta");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Passing null as convertView makes the adapter inflate a new row. The icon is compared by the
     * resource id its drawable was created from, and the expected text doubles as the failure
     * message.
     */
    private static void assertRow(ListAdapter adapter, int position, String text, int icon) {
        View row = adapter.getView(position, null, null);
        assertEquals(text, ((TextView)row.findViewById(R.id.textName)).getText().toString());
        assertEquals(text, icon, shadowOf(((ImageView)row.findViewById(R.id.imageThumbnail)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startShowsTopTabAndCurrentLinkInTheLocaleLanguage() {
        // APS gives two open networks, FreeCafe and Station, and Home with WPA2.
        Start.wifi(Start.APS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("first", MainActivity.tabHost.getCurrentTabTag());
        assertEquals("Inspection", text(activity, R.id.button));
        assertEquals("Currently connecting to\n" + LINK, text(activity, R.id.textView5));

        // english is static and keeps the value from the previous setup; clearing it shows whether
        // the next start sets it again.
        MainActivity.english = false;
        // With Japanese and Japan as the region, the button and label switch to the Japanese
        // strings, and the link is placed in the middle of the sentence.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("検証開始", text(activity, R.id.button));
        assertEquals("現在は\n" + LINK + "\nに接続しています", text(activity, R.id.textView5));

        // Japanese without Japan is not Locale.JAPAN.
        MainActivity.english = false;
        RuntimeEnvironment.setQualifiers("ja");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Inspection", text(activity, R.id.button));
        // english came back true, so the flag is set by the activity when the locale is not
        // Japanese for Japan.
        assertTrue(MainActivity.english);
    }

    @Test
    public void helpShowsSixRisksEachWithItsIcon() {
        Start.wifi(Start.APS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.help).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Risk of WiFi", shadowOf(dialog).getTitle().toString());
        ListAdapter rows = ((ListView)shadowOf(dialog).getView()).getAdapter();
        // Six rows in a fixed order: critical, high, medium and low, then error and automatic.
        assertEquals(6, rows.getCount());
        assertRow(rows, 0, "Eavesdropped", R.drawable.critical);
        assertRow(rows, 1, "Unencrypted Portal Site", R.drawable.high);
        assertRow(rows, 2, "Untrusted Encrypted Portal Site", R.drawable.medium);
        assertRow(rows, 3, "Be careful", R.drawable.low);
        assertRow(rows, 4, "Unable to inspect(by radio interference)", R.drawable.error);
        assertRow(rows, 5, "Cannnot verify automatically", R.drawable.automatic);
    }

    @Test
    public void inspectionListsOpenStrongNetworksWithTheirResult() throws Exception {
        // Far is open but at -90 dBm, and Old is strong but uses WEP; neither appears in the
        // expected list, and neither does Home with WPA2.
        WifiManager wifi = Start.wifi(Start.APS + ",Far:OPEN:-90,Old:WEP:-40");
        // Keeping the controller allows destroy to be called later in this test.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        Start.inspect(activity);

        assertEquals("second", MainActivity.tabHost.getCurrentTabTag());
        assertEquals("Inspection", text(activity, R.id.button));
        ListAdapter rows = ((ListView)activity.findViewById(R.id.listview)).getAdapter();
        // With the portal in meta mode, both remaining open networks get the low icon.
        assertEquals(2, rows.getCount());
        assertRow(rows, 0, "FreeCafe", R.drawable.low);
        assertRow(rows, 1, "Station", R.drawable.low);

        // The probes leave no saved networks, and closing the app stops the GPS updates.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        LocationManager gps = activity.getSystemService(LocationManager.class);
        // Exactly one location listener is registered while the activity runs.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        app.destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    /** WiFi that is off or still turning on: it gives no list of configured networks. */
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerWithoutConfigurations extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Robolectric applies this shadow only to the test that names it in @Config.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerWithoutConfigurations.class)
    public void withoutConfiguredNetworksTheNetworkIsListedAsErrorAndCanStillBeJoined() throws Exception {
        WifiManager wifi = Start.wifi("FreeCafe:OPEN:-50");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Start.inspect(activity);

        ListView list = activity.findViewById(R.id.listview);
        // Without configured networks the network still appears, with the error icon.
        assertRow(list.getAdapter(), 0, "FreeCafe", R.drawable.error);
        // Clicks position 0 with id 0; no row view is needed for the click listener to run.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the Yes button finish before the enabled
        // network is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The last enabled network id resolves to a configuration holding the SSID in quotes, the
        // form WifiConfiguration uses.
        assertEquals("\"FreeCafe\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
    }

    @Test
    public void tappingAListedNetworkAndYesJoinsIt() throws Exception {
        WifiManager wifi = Start.wifi("FreeCafe:OPEN:-50");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Start.inspect(activity);

        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The question is built from the SSID of the tapped row.
        assertEquals("Do you connect to FreeCafe ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The pair holds the network id passed to enableNetwork and the flag passed with it; the
        // flag must be true.
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        assertTrue(enabled.second);
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(enabled.first);
        assertEquals("\"FreeCafe\"", joined.SSID);
        // The label still shows the link reported by the WiFi manager, which joining did not
        // change.
        assertEquals("Currently connecting to\n" + LINK, text(activity, R.id.textView5));
    }

    @Test
    public void noOpenNetworkShowsTheResultDialog() throws Exception {
        // Home is not open and Far is too weak, so there is nothing to list.
        Start.wifi("Home:WPA2:-40,Far:OPEN:-90");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Start.inspect(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.result), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.text), shadowOf(dialog).getMessage().toString());
        // No adapter is set on the list, and the first tab stays in front.
        assertNull(((ListView)activity.findViewById(R.id.listview)).getAdapter());
        assertEquals("first", MainActivity.tabHost.getCurrentTabTag());
    }
}

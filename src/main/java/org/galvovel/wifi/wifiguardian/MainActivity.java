/*
 * Finds open WiFi networks, joins each one in turn, probes it, and shows a risk icon for each
 * network, with optional GPS tagging and log upload. onCreate picks a Japanese or English layout,
 * builds three tabs and wires the inspect and help buttons. The inspect button starts run() on its
 * own thread using a second MainActivity instance, so the two objects share only static fields
 * such as wifi, aplist, size, context, latitude and longitude. run() scans, fills aplist with
 * SSIDs and status codes, then posts UI work that fills the LIST tab and lets the user join a
 * listed network. Findings are sent as comma-separated records through PostLog, and LogPost,
 * called at start-up, passes each line of a log file on external storage to PostLog.
 */
package org.galvovel.wifi.wifiguardian;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity also serves as the Runnable for the scan thread and as the LocationListener
 * registered with lmanager.
 */
public class MainActivity extends TabActivity implements Runnable,LocationListener{

    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Shared by the activity and the scan instance; it is set in onCreate before any inspect tap
     * can start run().
     */
    static WifiManager wifi;
    /**
     * Row 0 holds the open SSIDs found by run() and row 1 holds each one's status code as a string
     * from "0" to "5". The result list maps each code to an icon, and an entry still holding ""
     * falls to the error icon.
     */
    static String aplist[][];
    /**
     * Holds the profile built last, either for a probe in run() or for a join from the result
     * dialog; each of these overwrites it.
     */
    static WifiConfiguration wco = null;
    /**
     * run() checks this before each access point and leaves the probe loop once it is false.
     */
    private boolean running = true;
    /**
     * Assigned only in the inspect click handler, so location requests depend on a tap having
     * happened.
     */
    static LocationManager lmanager;
    /**
     * Holds GPS fixes as text and stays null until the first fix; log records then carry the word
     * null in that column through string concatenation.
     */
    static String latitude;
    static String longitude;
    /**
     * Location updates are requested on an inspect tap only while this is true; onCreate sets it
     * to true.
     */
    static boolean gpsok = true;
    /**
     * su, info, rssi, SSID and BSSID describe the connection read three seconds after joining a
     * probed network.
     */
    private SupplicantState su;
    WifiInfo info;
    static String SSID;
    static String BSSID;
    private static final String TAG = MainActivity.class.getSimpleName();
    int rssi;
    /**
     * Set to the displayed activity in onCreate. The scan instance made with new never runs
     * onCreate, so its list adapter and dialogs use this field rather than itself.
     */
    static Context context;
    /**
     * True for any locale other than exactly Japan; it switches every label and message to
     * English.
     */
    static boolean english = false;
    Thread th = null;
    static Button btn;
    static NotificationCompat.Builder builder;
    static NotificationManagerCompat manager;
    /**
     * Set to 0 after an https or 200 result, to 1 after cri, high or httpss, and to 2 after er2;
     * an auto result leaves it unchanged.
     */
    static int rogueflag = 0;
    /**
     * tx5 and connect both point at textView5, the label showing the current SSID and BSSID.
     */
    static TextView tx5;
    /**
     * The probe for the network just joined; each verify branch sets it back to null once the
     * result is taken.
     */
    HTTPGetTask ht = null;
    String connectLog;

    static LinearLayout linear;
    ImageButton iButton;
    static ListView listView;
    /**
     * Holds the SSID of the row last tapped in the result list. The Yes handler reads it at click
     * time, so it joins the most recently chosen row.
     */
    static String item;
    /**
     * The number of distinct open SSIDs from the last scan; the result list loops over this many
     * aplist columns.
     */
    static int size = 0;

    /**
     * A no-argument Handler binds to the thread that creates it. The scan instance is created
     * inside onCreate on the main thread, so runnables posted here run on the main thread.
     */
    Handler mhand = new Handler();

    Calendar cal = Calendar.getInstance();
    /**
     * Help dialog labels, reassigned on every help tap. CustomAdapter picks an icon by which of
     * these fields a row's text is.
     */
    static String critical,high,medium,low,er,auto;
    /**
     * Read after each probe to choose the status code. This class only gives it its initial null;
     * the values tested are https, cri, high, httpss, 200, auto and er2.
     */
    public static String verify = null;

    static TextView connect;
    static TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Locale locale = Locale.getDefault();
        // Locale.equals compares both language and country, so only ja_JP gets the Japanese
        // layout; plain ja and every other locale get the English one.
        if (Locale.JAPAN.equals(locale)) {
            setContentView(R.layout.activity_main);
        }
        else {
            setContentView(R.layout.english_layout);
            english = true;
        }

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() has to run before addTab when the TabHost is obtained through findViewById.
        tabHost.setup();
        // The tabs first, second and third hold the start page, the result list and help. run()
        // switches to second when its results are ready.
        TabHost.TabSpec Tab1 = tabHost.newTabSpec("first");
        Tab1.setIndicator("TOP");
        Tab1.setContent(R.id.tab1);
        tabHost.addTab(Tab1);
        TabHost.TabSpec Tab2 = tabHost.newTabSpec("second");

        Tab2.setIndicator("LIST");
        Tab2.setContent(R.id.tab2);
        tabHost.addTab(Tab2);

        TabHost.TabSpec Tab3 = tabHost.newTabSpec("third");

        Tab3.setIndicator("HELP");
        Tab3.setContent(R.id.tab3);
        tabHost.addTab(Tab3);
        tabHost.setCurrentTabByTag("first");

        // Stored log lines go to PostLog at every start, before any new inspection can add to the
        // log.
        LogPost();

        wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        MainActivity.context = this;

        tx5 = (TextView)findViewById(R.id.textView5);
        // The label is filled only when WiFi is already on; otherwise it keeps its layout text
        // until a scan ends.
        if(wifi.isWifiEnabled()) {
            WifiInfo wi = wifi.getConnectionInfo();
            if (wi != null) {
                String currentSSID = wi.getSSID();
                String currentBSSID = wi.getBSSID();
                if (english) {
                    // getSSID can return the name wrapped in double quotes, and it is shown
                    // exactly as returned.
                    tx5.setText("Currently connecting to" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")");
                } else {
                    tx5.setText("現在は" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")" + String.format("%n") + "に接続しています");
                }
            }
        }

        GifView gifView = (GifView)findViewById(R.id.gifView);
        gifView.setGif(R.drawable.droid2);
        gifView.play();

        iButton = (ImageButton)findViewById(R.id.help);
        btn = (Button)findViewById(R.id.button);
        linear = (LinearLayout)findViewById(R.id.tab2);
        listView = (ListView)findViewById(R.id.listview);
        connect = (TextView)findViewById(R.id.textView5);
        gpsok = true;

        // This separate instance is the Runnable. Its instance fields (rssi, su, info, ht, cal,
        // mhand, running) belong to it alone, and only static fields link it to this activity.
        final MainActivity scanTask = new MainActivity();

        builder = new NotificationCompat.Builder(getApplicationContext());
        manager = NotificationManagerCompat.from(getApplicationContext());

        btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while a scan is still running is ignored, so that only one thread
                    // fills aplist and size at a time.
                    if (th != null && th.isAlive()) {
                        return;
                    }
                    Button b = (Button)v;

                    lmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if (english) {
                        b.setText("Now inspecting");
                    } else {
                        b.setText("検証中");
                    }
                    // WiFi is switched on before the thread starts, but setWifiEnabled returns
                    // before the radio is actually up.
                    if (!wifi.isWifiEnabled()) {
                        wifi.setWifiEnabled(true);
                    }
                    if (gpsok) {
                        requestLocationUpdates();
                    }
                    // Otherwise the click starts a new thread running the scan and probe.
                    th = new Thread(scanTask);
                    th.start();
                    Log.d("TEST", "START");
                }
            });

            iButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The six labels are set in the same order as the icons critical, high,
                    // medium, low, error and automatic that CustomAdapter attaches to them.
                    if(english) {
                        critical = "Eavesdropped";
                        high = "Unencrypted Portal Site";
                        medium = "Untrusted Encrypted Portal Site";
                        low = "Be careful";
                        er = "Unable to inspect(by radio interference)";
                        auto = "Cannnot verify automatically";
                    }
                    else{
                        critical = "盗聴されています";
                        high = "ポータルサイトが暗号化されていません";
                        medium = "ポータルサイトの暗号化が信頼できません";
                        low = "一応注意しておくべきです";
                        er = "電波干渉などにより検証できませんでした";
                        auto = "自動で検証できません";
                    }


                    ArrayList<Item> itemList = new ArrayList<Item>();

                    Item item = new Item(); // 1行目
                    item.setStringItem(critical);
                    itemList.add(item);

                    item = new Item(); // 2行目
                    item.setStringItem(high);
                    itemList.add(item);

                    item = new Item(); // 3行目
                    item.setStringItem(medium);
                    itemList.add(item);

                    item = new Item(); // 4行目
                    item.setStringItem(low);
                    itemList.add(item);

                    item = new Item(); // 5行目
                    item.setStringItem(er);
                    itemList.add(item);

                    item = new Item(); // 6行目
                    item.setStringItem(auto);
                    itemList.add(item);

                    // Resource 0 is passed because getView inflates help_layout itself and never
                    // uses the resource id.
                    CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, itemList);

                    // A new ListView made only for the dialog; it shadows the static result list
                    // of the same name.
                    ListView listView = new ListView(context);
                    listView.setAdapter(adapter);

                    // The dialog uses the static context, which holds the activity set in
                    // onCreate.
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setView(listView)
                            .create();

                    if(english){
                        dialog.setTitle("Risk of WiFi");
                    }
                    else{
                        dialog.setTitle("危険性");
                    }
                    dialog.show();
                }


            });
        }

    @Override
         protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
            // Stores the button text under the key button, for example the in-progress label while
            // a scan runs.
            savedInstanceState.putString("button",String.valueOf(btn.getText()));
        }

    @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
            Log.d("TEST","onrestoreinstancestate");
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GPS updates asked for by Inspection stop with the activity.
        if (lmanager != null) {
            lmanager.removeUpdates(this);
        }
    }




    @Override
    public void onProviderEnabled(String provider) {
        // Providerが有効になった時
        Log.d("TEST", "Provider enabled");
        // GPSが有効になった場合、requestLocationUpdates()を実行することで
        // 再度onLocationChanged()を実行させる
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("TEST", "Provider disabled");
    }

    /**
     * Each fix replaces both strings; run() reads them when it builds a log record.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("TEST", "Location changed");
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
    }

    /**
     * Only logs the change, except that NETWORK_PROVIDER becoming AVAILABLE makes it request GPS
     * updates again.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String message;
        Log.d("TEST", "Status changed");
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                message = provider + "が圏外になっていて取得できません。";
                Log.d("TEST", message);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                message = "一時的に" + provider + "が利用できません。もしかしたらすぐに利用できるようになるかもです。";
                Log.d("TEST", message);
                break;
            case LocationProvider.AVAILABLE:
                if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    message = provider + "が利用可能になりました。";
                    Log.d("TEST", message);
                    requestLocationUpdates();
                }
                break;
        }
    }

    /**
     * Registers for GPS fixes, then fills latitude and longitude from the last known fix so a
     * record written before the first callback can already carry a position. lmanager must be
     * non-null; with GPS off it only logs.
     */
    private void requestLocationUpdates() {

        boolean isGPSEnabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            // Asks for a fix at most every 10000 ms and only after at least 5 m of movement; a
            // phone that stays still gets few callbacks after the first.
            lmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, this);
            // GPS_PROVIDER：Providerを指定
            Location location = lmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // 最後に取得したデータをlocationに入れる
            if (location != null) {
                // locationがnullではないとき（初回取得時にはnullになっている？）
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
        } else {
            // GPSが有効になっていない場合
            String message = "GPSが無効になっています。";
            Log.d("TEST", message);
        }
    }


    /**
     * Scans, keeps the strong open networks, and for each one joins it, waits, probes it and
     * records a status code, then hands the results to the main thread. Each network that is added
     * costs at least 3 s of sleep, and one that gets probed costs 1 s more, so this must run off
     * the main thread.
     */
    public void run(){

        // openap keeps scan order for the list; already exists only for the duplicate check.
        List<String> openap = new ArrayList<>();
        List<String> already = new ArrayList<>();

        try{

            Log.d("TEST","SCAN");

            // startScan only asks for a scan. getScanResults returns the latest results the system
            // holds, which can come from an earlier scan.
            wifi.startScan();
            List<ScanResult> result = wifi.getScanResults();
            for(ScanResult ap : result){
                // The quotes are stripped so the name can be wrapped in quotes again for
                // WifiConfiguration.SSID.
                String resultSSID = ap.SSID.replace("\"","");
                String capabilities = ap.capabilities;

                // -81 dBm is the cutoff both here and after joining: an access point at -75
                // passes, and one at -85 is skipped.
                if(ap.level >= -81){
                    // The test works on substrings, so "[WPA2-PSK-CCMP][ESS]" counts as protected
                    // and "[ESS]" as open; the WPA test also matches every WPA2 entry.
                    if(!(capabilities.contains("WPA2")||capabilities.contains("WPA")||capabilities.contains("WEP"))){
                        // Two open access points both named Cafe, at -60 and -70, give a single
                        // Cafe entry because only the name is stored.
                        if(already.indexOf(resultSSID) == -1){
                            openap.add(resultSSID);
                            already.add(resultSSID);
                        }
                    }
                }

            }
        }catch(NullPointerException e){
        }
        // A null scan list makes the loop throw inside the try, where the exception is swallowed.
        // openap stays empty, and size 0 leads to the no-result branch.
        size = openap.size();
        if(size != 0) {

            // Row 1 starts as "" so that any entry the loop never reaches, once running is false,
            // shows the error icon.
            aplist = new String[2][size];
            int j;
            for (j = 0; j < size; j++) {
                aplist[0][j] = openap.get(j);
                aplist[1][j] = "";
            }

            for (j = 0; j < size; j++) {

                Log.d("TEST", aplist[0][j]);

                if (!running) break;

                // Key management NONE makes this an open profile, which matches how the network
                // was chosen from the scan.
                wco = new WifiConfiguration();
                // The surrounding quotes mark the SSID as a plain name rather than hex digits.
                wco.SSID = "\"" + aplist[0][j] + "\"";
                wco.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wco.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wco.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wco.allowedAuthAlgorithms.clear();
                wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                // The new profile's id is needed both to enable the network and to remove it after
                // the probe.
                int netId = wifi.addNetwork(wco);
                wifi.saveConfiguration();
                wifi.updateNetwork(wco);

                // addNetwork returns -1 on failure, and the entry is marked "4" without trying to
                // connect.
                if (netId != -1) {
                    List<WifiConfiguration> lstWifiConfig = wifi.getConfiguredNetworks();

                    // Every configured network is first enabled without disabling the others.
                    // enableNetwork(netId, true) then disables all the rest, so the device can
                    // only associate with the access point under test.
                    // The list is null while WiFi is off or still turning on.
                    if (lstWifiConfig != null) for (WifiConfiguration config : lstWifiConfig)
                        wifi.enableNetwork(config.networkId, false);

                    wifi.enableNetwork(netId, true);
                    // The result of saveConfiguration is not checked; the sleep below follows
                    // either way.
                    wifi.saveConfiguration();

                    try {
                        // Three seconds is all the time given to associate. A slower join shows up
                        // as a state other than COMPLETED and is marked 4.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    info = wifi.getConnectionInfo();

                    // The list is used only as a sign that WiFi is still on; when it is null, info
                    // is not read and the entry is marked 4.
                    List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                    if (list != null) {

                        rssi = info.getRssi();
                        su = info.getSupplicantState();
                        BSSID = info.getBSSID();
                        SSID = info.getSSID();

                        // A joined network whose signal has dropped below the cutoff, say to -84
                        // dBm, gets 4 without a probe.
                        if (rssi < -81) {
                            aplist[1][j] = "4";
                        } else {

                            // Only a completed association is probed; any other supplicant state,
                            // such as still associating, is marked 4.
                            if (su == SupplicantState.COMPLETED) {

                                // verify is read right after StartThread returns, and every branch
                                // below sets ht back to null.
                                ht = new HTTPGetTask();
                                ht.StartThread();

                                // The time is taken after the probe starts, so the record shows
                                // when the result was read.
                                cal = Calendar.getInstance();

                                if (ht != null) {
                                    // The mapping is https to 0 (low icon), cri to 1 (critical),
                                    // high and 200 to 2 (high), httpss to 3 (medium), er2 to 4
                                    // (error) and auto to 5 (automatic). Any other verify value
                                    // leaves "" and shows the error icon. Only cri, high, httpss
                                    // and 200 send a log record.
                                    if (verify == "https"){//httpsの場合
                                        ht = null;
                                        rogueflag = 0;
                                        aplist[1][j] = "0";
                                    }

                                    else if(verify == "cri"){
                                        // Calendar.MONTH is zero-based, hence the +1.
                                        // The year already has four digits, so %02d leaves it
                                        // unchanged.
                                        String time = String.format("%02d", cal.get(Calendar.YEAR)) + "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", cal.get(Calendar.DATE)) + "/" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
                                        // A record reads time,SSID,BSSID,latitude,longitude,level
                                        // followed by a line break. For example, hour 9 and minute
                                        // 7 are written as 09:07.
                                        LogWrite(time +"," + SSID + "," + BSSID + "," + latitude + "," + longitude + ",critical" + String.format("%n"));
                                        ht = null;
                                        rogueflag = 1;
                                        aplist[1][j] = "1";
                                    }

                                    else if(verify == "high"){
                                        String time = String.format("%02d", cal.get(Calendar.YEAR)) + "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", cal.get(Calendar.DATE)) + "/" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
                                        LogWrite(time +"," + SSID + "," + BSSID + "," + latitude + "," + longitude + ",high" + String.format("%n"));
                                        ht = null;
                                        rogueflag = 1;
                                        aplist[1][j] = "2";
                                    }

                                    else if(verify == "httpss"){
                                        String time = String.format("%02d", cal.get(Calendar.YEAR)) + "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", cal.get(Calendar.DATE)) + "/" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
                                        LogWrite(time + "," + SSID + "," + BSSID + "," + latitude + "," + longitude + ",medium" + String.format("%n"));
                                        ht = null;
                                        rogueflag = 1;
                                        aplist[1][j] = "3";
                                    }

                                    else if(verify == "200"){
                                        String time = String.format("%02d", cal.get(Calendar.YEAR)) + "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", cal.get(Calendar.DATE)) + "/" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
                                        // Code 200 shares status 2 with high, but it logs
                                        // high(code200) and sets rogueflag to 0 instead of 1.
                                        LogWrite(time +"," + SSID + "," + BSSID + "," + latitude + "," + longitude + ",high(code200)" + String.format("%n"));
                                        ht = null;
                                        rogueflag = 0;
                                        aplist[1][j] = "2";
                                    }

                                    else if(verify == "auto"){//自動検知できない場合
                                        ht = null;
                                        aplist[1][j] = "5";
                                    }

                                    else if(verify == "er2") {//電波干渉の場合
                                        ht = null;
                                        rogueflag = 2;
                                        aplist[1][j] = "4";
                                    }
                                }

                                try {
                                    // A one-second pause after a probe, before the profile is
                                    // removed.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                aplist[1][j] = "4";
                            }
                        }
                    } else {
                        aplist[1][j] = "4";
                    }
                    // The test configuration is removed once its probe is done, so inspections
                    // leave no saved networks behind.
                    wifi.removeNetwork(netId);
                    wifi.saveConfiguration();
                } else {
                    aplist[1][j] = "4";
                }
            }

            // Every saved network is enabled again without disabling the others, which undoes the
            // exclusive enable used while probing so the device can rejoin its usual networks.
            List<WifiConfiguration> l = wifi.getConfiguredNetworks();
            if (l != null) for (WifiConfiguration config : l) wifi.enableNetwork(config.networkId, false);

            // Posted to the main thread because the list, button and tabs may only be changed
            // there.
            runOnUiThread(new Runnable(){

                public void run(){

                    List<Profile> profiles = new ArrayList<>();

                    // For example, aplist[1] holding "1", "4" and "" gives a critical row followed
                    // by two error rows.
                    for(int i = 0;i < size;i++){
                        switch(aplist[1][i]) {
                            case "0" : profiles.add(new Profile(aplist[0][i],R.drawable.low));break;
                            case "1" : profiles.add(new Profile(aplist[0][i],R.drawable.critical));break;
                            case "2" : profiles.add(new Profile(aplist[0][i],R.drawable.high));break;
                            case "3" : profiles.add(new Profile(aplist[0][i],R.drawable.medium));break;
                            case "4" : profiles.add(new Profile(aplist[0][i],R.drawable.error));break;
                            case "5" : profiles.add(new Profile(aplist[0][i],R.drawable.automatic));break;
                            default :profiles.add(new Profile(aplist[0][i],R.drawable.error));break;
                        }
                    }

                    ProfileAdapter adapter = new ProfileAdapter(context,0,profiles);

                    listView.setAdapter(adapter);

                    // Tapping a row asks whether to join that SSID.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Profile pro = (Profile)parent.getItemAtPosition(position);
                            item = pro.getName();

                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);

                            if(english) {
                                alertDlg.setTitle("connect to public WiFi");
                                alertDlg.setMessage("Do you connect to " + item + " ?");
                            }
                            else{
                                alertDlg.setTitle("WiFiに接続");
                                alertDlg.setMessage(item + "に接続しますか？");
                            }

                            alertDlg.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Builds the same open profile as a probe, but this
                                            // one is not removed after joining.
                                            wco = new WifiConfiguration();
                                            wco.SSID = "\""+item+"\"";
                                            wco.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                            wco.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                            wco.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                            wco.allowedAuthAlgorithms.clear();
                                            wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                            wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                                            int netID = wifi.addNetwork(wco);
                                            wifi.saveConfiguration();
                                            wifi.updateNetwork(wco);

                                            // The same netID != -1 rule as the scan loop applies. On
                                            // failure nothing is enabled, but the label below is
                                            // still refreshed.
                                            if (netID != -1) {
                                                List<WifiConfiguration> lwc = wifi.getConfiguredNetworks();
                                                if (lwc != null) for (WifiConfiguration config : lwc) wifi.enableNetwork(config.networkId,false);

                                                wifi.enableNetwork(netID, true);
                                                wifi.saveConfiguration();
                                            }


                                            // The label is read as soon as enableNetwork returns,
                                            // so it can still show the earlier connection.
                                            if (wifi.getConnectionInfo() != null) {
                                                String currentSSID = wifi.getConnectionInfo().getSSID();
                                                String currentBSSID = wifi.getConnectionInfo().getBSSID();
                                                if (english) {
                                                    tx5.setText("Currently connecting to" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")");
                                                } else {
                                                    tx5.setText("現在は" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")" + String.format("%n") + "に接続しています");
                                                }
                                            }

                                            dialog.cancel();
                                        }
                                    }
                            );
                            alertDlg.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelが選択された時の処理
                                            dialog.cancel();
                                        }
                                    }
                            );
                            // ダイアログの作成
                            AlertDialog alertDialog = alertDlg.create();
                            alertDialog.show();
                        }
                    });

                    // Selecting a row with keys builds the same Yes/No dialog builder as a tap,
                    // with the same join steps.
                    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Profile pro = (Profile)parent.getItemAtPosition(position);
                            item = pro.getName();

                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);

                            if(english) {
                                alertDlg.setTitle("connect to public WiFi");
                                alertDlg.setMessage("Do you connect to " + item + " ?");
                            }
                            else{
                                alertDlg.setTitle("WiFiに接続");
                                alertDlg.setMessage(item + "に接続しますか？");
                            }

                            alertDlg.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            wco = new WifiConfiguration();
                                            wco.SSID = "\""+item+"\"";
                                            wco.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                            wco.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                            wco.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                            wco.allowedAuthAlgorithms.clear();
                                            wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                            wco.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                            wco.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                                            int netID = wifi.addNetwork(wco);
                                            wifi.saveConfiguration();
                                            wifi.updateNetwork(wco);

                                            if (netID != -1) {
                                                List<WifiConfiguration> lwc = wifi.getConfiguredNetworks();
                                                if (lwc != null) for (WifiConfiguration config : lwc) wifi.enableNetwork(config.networkId,false);
                                                wifi.enableNetwork(netID, true);
                                                wifi.saveConfiguration();
                                            }


                                            if (wifi.getConnectionInfo() != null) {
                                                String currentSSID = wifi.getConnectionInfo().getSSID();
                                                String currentBSSID = wifi.getConnectionInfo().getBSSID();
                                                if (english) {
                                                    tx5.setText("Currently connecting to" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")");
                                                } else {
                                                    tx5.setText("現在は" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")" + String.format("%n") + "に接続しています");
                                                }
                                            }

                                            dialog.cancel();
                                        }
                                    }
                            );
                            alertDlg.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelが選択された時の処理
                                            dialog.cancel();
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // The button goes back to its start label only after all results are in the
                    // list, which tells the user the scan has ended.
                    if (english){
                        btn.setText("Inspection");
                    }else{
                        btn.setText("検証開始");
                    }
                    // Switches to the LIST tab so the results are in view when the scan ends.
                    tabHost.setCurrentTabByTag("second");
                    // getConnectionInfo is called once for the check and again for each field.
                    if (wifi.getConnectionInfo() != null) {
                        String currentSSID = wifi.getConnectionInfo().getSSID();
                        String currentBSSID = wifi.getConnectionInfo().getBSSID();
                        if (english) {
                            tx5.setText("Currently connecting to" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")");
                        } else {
                            tx5.setText("現在は" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")" + String.format("%n") + "に接続しています");
                        }
                    }
                }
            });

        }else{

            // No open network passed the filter, so the button is reset, then the label and a
            // result dialog follow.
            runOnUiThread(new Runnable(){
                public void run(){
                    if (english){
                        btn.setText("Inspection");
                    }else{
                        btn.setText("検証開始");
                    }
                }
            });

            // Refreshes the connection label and shows a one-button dialog built from the result
            // and text string resources.
            mhand.post(new Runnable() {
                @Override
                public void run() {
                    if (wifi.getConnectionInfo() != null) {
                        String currentSSID = wifi.getConnectionInfo().getSSID();
                        String currentBSSID = wifi.getConnectionInfo().getBSSID();
                        if (english) {
                            tx5.setText("Currently connecting to" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")");
                        } else {
                            tx5.setText("現在は" + String.format("%n") + currentSSID + String.format("%n") + "(" + currentBSSID + ")" + String.format("%n") + "に接続しています");
                        }
                    }

                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);

                    alertDlg.setTitle(R.string.result);
                    alertDlg.setMessage(R.string.text);

                    alertDlg.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    );

                    AlertDialog alertDialog = alertDlg.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * The same file name that LogPost builds into its path by hand.
     */
    public static final String Filename = "rogue_log.txt";

    /**
     * Reads rogue_log.txt line by line and hands each line to a new PostLog. It then rewrites
     * rogue_log.txt with the lines whose finish flag was false and appends the rest to
     * already_sent.txt. Nothing happens when the log file does not exist.
     */
    public static void LogPost(){

        // Both files sit in a WiFiGuardian folder at the root of external storage.
        String file = Environment.getExternalStorageDirectory() + "/WiFiGuardian/rogue_log.txt";
        File f = new File(file);
        String file1 = Environment.getExternalStorageDirectory() + "/WiFiGuardian/already_sent.txt";
        File f1 = new File(file1);
        if(f.exists()){
            try
            {
                FileInputStream fiStream = new FileInputStream(f);
                InputStreamReader isr = new InputStreamReader( fiStream , "UTF-8");
                BufferedReader br = new BufferedReader( isr );
                String line;
                // yet collects lines still to send and ok collects lines reported finished; each
                // line keeps a platform line break.
                String yet = "";
                String ok = "";
                while ((line = br.readLine() ) != null )
                {
                    fileread = true;
                    PostLog plog = new PostLog();
                    plog.execute(line);
                    // finish is read right after execute returns for that line.
                    if(!plog.finish){
                        yet = yet + line + String.format("%n");
                    }else {
                        ok = ok + line + String.format("%n");
                    }

                }

                BufferedWriter writer = null;
                // mkdir creates only the WiFiGuardian folder itself, not any missing parent
                // folders.
                f.getParentFile().mkdir();
                try {
                    // Opening with false truncates the file, so afterwards it holds exactly the
                    // lines in yet, or nothing if every line finished.
                    FileOutputStream out = new FileOutputStream(f,false);

                    OutputStreamWriter osw = new OutputStreamWriter(out);

                    writer = new BufferedWriter(osw);
                }catch(IOException e){

                }

                try {
                    writer.write(yet);
                    writer.flush();
                    writer.close();
                }catch(IOException e){
                    e.printStackTrace();

                }



                BufferedWriter writer1 = null;
                f1.getParentFile().mkdir();
                try {
                    // Opening with true appends, so already_sent.txt keeps growing across starts.
                    FileOutputStream out = new FileOutputStream(f1,true);

                    OutputStreamWriter osw = new OutputStreamWriter(out);

                    writer1 = new BufferedWriter(osw);
                }catch(IOException e){

                }

                try {
                    writer1.write(ok);
                    writer1.flush();
                    writer1.close();
                }catch(IOException e){
                    e.printStackTrace();

                }
                // Any exception in the block, including one from the writers, goes to the outer
                // catch, which prints it.
                br.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Set to true by LogPost for each line it reads and to false by LogWrite.
     */
    public static boolean fileread = false;

    /**
     * Hands the record to a new PostLog; nothing in this class appends it to rogue_log.txt.
     */
    public void LogWrite(String filewrite){

        fileread = false;
        PostLog plog = new PostLog();
        plog.execute(filewrite);
    }

    /**
     * One row of the help list, holding a label and an image id; only the label is set in this
     * class.
     */
    public class Item{

        public void setStringItem(String stringItem) {
            this.stringItem = stringItem;
        }

        public String getStringItem(){
            return stringItem;
        }

        public void setPicItem(int picItem){
            this.picItem = picItem;
        }

        public int getPicItem(){
            return picItem;
        }

        private int picItem;

        private String stringItem;
    }

    /**
     * Shows help rows inflated from help_layout, with the text in textName and the icon in
     * imageThumbnail.
     */
    public class CustomAdapter extends ArrayAdapter<Item>{

        private LayoutInflater inflater;

        public CustomAdapter(Context context,int resource,List<Item> objects){
            super(context,resource,objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);

            // Recycled rows are reused, so the text and icon are set again on every call.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.help_layout,null);
            }

            TextView stringTextView = (TextView)convertView.findViewById(R.id.textName);
            stringTextView.setText(item.getStringItem());

            // The icon follows which label field the row's text is, so each of the six labels gets
            // its own icon.
            if(item.getStringItem() == critical){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.critical);
            }
            else if(item.getStringItem() == high){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.high);
            }
            else if(item.getStringItem() == medium){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.medium);
            }
            else if(item.getStringItem() == low){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.low);
            }
            else if(item.getStringItem() == auto){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.automatic);
            }
            else if(item.getStringItem() == er){
                ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(R.drawable.error);
            }
            return convertView;
        }
    }
}

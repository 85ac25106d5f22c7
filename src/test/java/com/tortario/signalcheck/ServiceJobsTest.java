/*
 * Robolectric tests that run the monitoring service against canned radio readings and check what
 * it produces. They cover notification text and icons, alert notifications on connection changes,
 * the update broadcast and the diagnostics text, the home-screen widget, site and trail rows in
 * the database, modem answer parsing and the power broadcast receivers. Each test resets the test
 * database, grants the app's permissions and marks the disclosure as accepted. It then starts the
 * service through AppHost and feeds properties files through Readings, idling the main looper so
 * that posted work has run before the asserts read the results.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class ServiceJobsTest {
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so that row counts and stored state do not carry over from an
        // earlier test.
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the disclosure already accepted, AppHost.launch opens the main screen instead of
        // the disclosure screen; StartTest shows the first-run path.
        prefs().edit().putBoolean("disclosure", true).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    /**
     * Feeds one stub readings file and then drains the main looper, so the service's update pass
     * and anything it posted are finished when the caller asserts.
     */
    private void play(String file) throws Exception {
        new Readings("stubs/readings/" + file).feed(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow returns null when no notification with that id is posted, and the alert test
     * relies on this to prove that nothing fired.
     */
    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of throwing, so an absent
     * title fails the equality assert with a readable message.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * getIdentifier returns 0 for an unknown name, which is why the icon checks below first assert
     * a non-zero id before comparing it with the posted icon.
     */
    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    @Test
    public void statusIconsShowTheReadingsWithTheIconsNamedAtRunTime() throws Exception {
        prefs().edit().putBoolean("status_icon1X_enabled", true).putBoolean("use_stale_workaround", true).commit();
        AppHost.launch();
        AppHost.startService();
        // Starting the service creates the notification channels; the 5G-found channel must sit in
        // the alerts group.
        assertNotNull(notifications.getNotificationChannel("01_scpMain"));
        assertEquals("02_alerts", notifications.getNotificationChannel("19_5gFound").getGroup());
        // Each row holds a style value, then the drawable expected on the main (LTE band 25)
        // notification, then the drawable expected on the 1X notification, for the same cdma-lte
        // readings.
        String[][] styles = {{"type", "t_lte25", "t_1xrtt"}, {"dbm", "dbm95", "dbm75"},
                {"typedbm", "icon_td_lte25", "icon_td_1xrtt"}, {"bars", "icon_bars_lte", "icon_bars_1xrtt"}};
        for (String[] style : styles) {
            // Both preferences get the same style, so the main and the 1X notification switch
            // together, and the same readings are replayed once per style.
            prefs().edit().putString("status_icon_style", style[0]).putString("status_icon1X_style", style[0]).commit();
            play("cdma-lte.properties");
            Notification main = posted(R.integer.notif_main);
            assertEquals("LTE (Sprint B25)", text(main, Notification.EXTRA_TITLE));
            // This is a regular expression, so the dot after E matches any single character; the
            // fields are separated by two spaces, including a trailing pair.
            assertTrue(text(main, Notification.EXTRA_TEXT).matches("1X: -75  E.: -80  LTE: -95  "));
            assertTrue(drawable(style[1]) != 0);
            // The style is the assert message, so a failure names the style whose icon did not
            // match.
            assertEquals(style[0], drawable(style[1]), main.getSmallIcon().getResId());
            Notification cdma = posted(R.integer.notif_1x);
            assertEquals("1xRTT (Verizon)", text(cdma, Notification.EXTRA_TITLE));
            assertTrue(text(cdma, Notification.EXTRA_TEXT).startsWith("1X: -75  S: 4183  N: 5  B: 1234"));
            assertTrue(drawable(style[2]) != 0);
            assertEquals(style[0], drawable(style[2]), cdma.getSmallIcon().getResId());
        }
    }

    @Test
    public void alertsFireOnceOnTheirTransitionsAndReset() throws Exception {
        // Enables a band alert for "lte25" and a custom LTE alert on the text "B25", both of which
        // the cdma-lte readings must trigger.
        prefs().edit().putStringSet("alertchan_made_lteband", new HashSet<>(Arrays.asList("lte25")))
                .putString("alertchan_made_ltecustom", "B25").commit();
        AppHost.startService();
        // Traces the transitions: no signal gives lost; cdma-lte gives band and custom found;
        // cdma800 gives LTE lost and 800 found; cdma-lte again gives 800 lost; nr gives 5G found;
        // cdma-lte again gives 5G lost.
        play("nosignal.properties");
        assertEquals("Mobile Connection Lost", text(posted(R.integer.notif_alert_nosignal), Notification.EXTRA_TITLE));
        play("cdma-lte.properties");
        assertEquals("LTE Band 25 Connection Found", text(posted(R.integer.notif_alert_lteband), Notification.EXTRA_TITLE));
        assertEquals("LTE Custom Alert: \"B25\"", text(posted(R.integer.notif_alert_ltecustom), Notification.EXTRA_TITLE));
        play("cdma800.properties");
        assertEquals("LTE Connection Lost", text(posted(R.integer.notif_alert_ltelost), Notification.EXTRA_TITLE));
        assertEquals("Sprint 1X 800 Connection Found", text(posted(R.integer.notif_alert_800found), Notification.EXTRA_TITLE));
        // Clears the posted notifications so the next asserts see only what the following pass
        // posts, not leftovers from earlier passes.
        notifications.cancelAll();
        play("cdma-lte.properties");
        assertEquals("Sprint 1X 800 Connection Lost", text(posted(R.integer.notif_alert_800lost), Notification.EXTRA_TITLE));
        // The band alert posts again after LTE was lost in between, which shows that it resets on
        // loss instead of firing only once per run.
        assertNotNull(posted(R.integer.notif_alert_lteband));
        play("nr.properties");
        assertEquals("5G Connection Found", text(posted(R.integer.notif_alert_5gfound), Notification.EXTRA_TITLE));
        // The nr readings also count as a loss of LTE, so the LTE-lost alert is posted in the same
        // pass as 5G found.
        assertNotNull(posted(R.integer.notif_alert_ltelost));
        notifications.cancelAll();
        play("cdma-lte.properties");
        assertEquals("5G Connection Lost", text(posted(R.integer.notif_alert_5glost), Notification.EXTRA_TITLE));

        // the same readings again post no alert
        notifications.cancelAll();
        prefs().edit().putBoolean("use_stale_workaround", true).commit();
        play("cdma-lte.properties");
        // Covers every alert id used above, so a duplicate of any transition alert would fail
        // here.
        for (int id : new int[]{R.integer.notif_alert_nosignal, R.integer.notif_alert_lteband, R.integer.notif_alert_ltecustom,
                R.integer.notif_alert_ltelost, R.integer.notif_alert_800found, R.integer.notif_alert_800lost,
                R.integer.notif_alert_5gfound, R.integer.notif_alert_5glost}) {
            assertNull(posted(id));
        }
    }

    @Test
    public void aStartCommandReplacesTheListenerAndAnLteOnlyPassNeedsNoServiceStateFirst() throws Exception {
        prefs().edit().putBoolean("use_stale_workaround", true).commit();
        SignalCheckService service = AppHost.startService();
        // A second start command on the same service; the single broadcast counted at the end
        // shows that only one listener answers afterwards.
        service.onStartCommand(null, 0, 2);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength lte = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build();
        // the radio's first report: an LTE signal, before any service state
        shadowOf(telephony).setSignalStrength(lte);
        assertNotNull(service.diagnosticsText);

        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(inService);
        // A one-element array lets the anonymous receiver change the count, because a local
        // captured by an inner class must be effectively final.
        int[] passes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passes[0]++;
            }
        }, new IntentFilter("com.tortario.signalcheck.UPDATED"));
        // Once service state exists, one signal report must produce exactly one update broadcast;
        // two would mean the replaced listener still reacts.
        shadowOf(telephony).setSignalStrength(lte);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, passes[0]);
    }

    @Test
    public void diagnosticsCountTheRegisteredCellsOfThisPass() throws Exception {
        prefs().edit().putBoolean("use_stale_workaround", true).commit();
        SignalCheckService service = AppHost.startService();
        Readings readings = new Readings("stubs/readings/wcdma.properties");
        Properties nr = new Readings("stubs/readings/nr.properties").values;
        // Copies every nr.* key into the wcdma readings, so one feed reports WCDMA and NR cells
        // together.
        nr.stringPropertyNames().stream().filter(key -> key.startsWith("nr.")).forEach(key -> readings.values.setProperty(key, nr.getProperty(key)));
        readings.feed(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cells = new ArrayList<>(telephony.getAllCellInfo());
        // Adds a registered GSM cell next to the fed ones, so the diagnostics must report one
        // registered GSM cell.
        cells.add(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(11001).setCid(4001).setMcc("310").setMnc("260").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build()).build());
        // Two passes with the same cells check that the registered count is per pass: a count
        // carried over would read [2R] instead of [1R].
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(telephony).setAllCellInfo(cells);
            shadowOf(telephony).setCallbackCellInfos(cells);
            // Re-sending the current signal strength triggers another update pass without changing
            // any reading.
            shadowOf(telephony).setSignalStrength(telephony.getSignalStrength());
        }
        // The diagnostics text is the assert message, so a failure prints the whole text.
        assertTrue(service.diagnosticsText, service.diagnosticsText.contains("\nE-NR: [NR OK][1R]\n"));
        assertTrue(service.diagnosticsText, service.diagnosticsText.contains("\nE-GSM: [SSGsm OK][1R]\n"));
    }

    @Test
    public void widgetShowsTheReadingsAndTheServiceOffMark() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before the service starts, so the service's first update must reach
        // it.
        int widget = widgets.createWidget(SignalCheckWidgetProvider.class, R.layout.widgetgray_layout);
        SignalCheckService service = AppHost.startService();
        play("cdma-lte.properties");
        View view = widgets.getViewFor(widget);
        // The title shows the band as "LTE 25"; the first value is the 1X reading and the second
        // is labelled LTE.
        assertEquals("LTE 25", ((TextView) view.findViewById(R.id.widgetTitle)).getText().toString());
        assertEquals("-75", ((TextView) view.findViewById(R.id.widget1)).getText().toString());
        assertEquals("LTE:", ((TextView) view.findViewById(R.id.widget2Label)).getText().toString());
        assertEquals("-95", ((TextView) view.findViewById(R.id.widget2)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.widgetServiceOff).getVisibility());
        // A click on the widget root must start the main activity.
        view.findViewById(R.id.sc_widget).performClick();
        assertEquals(SignalCheckActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // After the service is destroyed the widget must show its service-off mark, which was
        // hidden while the service ran.
        service.onDestroy();
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.widgetServiceOff).getVisibility());
    }

    @Test
    public void siteAndTrailLoggingWriteRowsWithTheDeviceFix() throws Exception {
        prefs().edit().putBoolean("log_sites", true).putBoolean("log_trails", true).commit();
        AppHost.startService();
        // the device fix comes from the location service
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location service is created and started by hand so that it listens to the shadow
        // location manager before the fix is simulated.
        Robolectric.buildService(SignalCheckLocService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.71284569);
        fix.setLongitude(-74.00601234);
        fix.setAccuracy(8.5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Two cdma-lte feeds at -95 and then -85 dBm must still give one LTE site row, which keeps
        // the stronger -85; wcdma then adds the GSM row.
        play("cdma-lte.properties");
        Readings nearer = new Readings("stubs/readings/cdma-lte.properties");
        nearer.values.setProperty("lte.rsrp", "-85");
        nearer.feed(app);
        play("wcdma.properties");

        SiteLogger logger = new SiteLogger(app);
        assertEquals(1, logger.countRows("sites_cdma"));
        assertEquals(1, logger.countRows("sites_gsm"));
        assertEquals(1, logger.countRows("sites_lte"));
        try (Cursor row = SiteDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT strongest_rsrp, last_device_latitude, last_device_longitude, gci, pci, tac FROM sites_lte", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(-85, row.getInt(0));
            // The stored coordinates are the fix rounded to six decimals: 40.71284569 becomes
            // 40.712846 and -74.00601234 becomes -74.006012, matched to within 1e-9.
            assertEquals(40.712846, row.getDouble(1), 1e-9);
            assertEquals(-74.006012, row.getDouble(2), 1e-9);
            assertEquals("0A1B2C01", row.getString(3));
            assertEquals(101, row.getInt(4));
            assertEquals(7, row.getInt(5));
        }
        try (Cursor row = SiteDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT cid FROM sites_gsm", null)) {
            assertTrue(row.moveToFirst());
            // Only the low 16 bits of 30552065 are expected in the cid column: 30552065 & 0xffff
            // is 12289.
            assertEquals(30552065 & 0xffff, row.getInt(0));
        }
        // Trail rows are written per feed, so two LTE and CDMA feeds give at least two rows each,
        // and the single wcdma feed gives at least one GSM row.
        assertTrue(logger.countRows("trails_lte") >= 2);
        assertTrue(logger.countRows("trails_cdma") >= 2);
        assertTrue(logger.countRows("trails_gsm") >= 1);
    }

    @Test
    public void lteSitesWithoutGciAreLoggedOnlyWithTheirSetting() throws Exception {
        // Site logging is on, but LTE sites that lack a global cell id are excluded at first.
        prefs().edit().putBoolean("log_sites", true).putBoolean("log_missing_gci", false).commit();
        AppHost.startService();
        Readings noGci = new Readings("stubs/readings/cdma-lte.properties");
        // Removing lte.ci leaves the LTE cell with only a PCI and TAC, so the CDMA site is still
        // logged but no LTE row is written.
        noGci.values.remove("lte.ci");
        noGci.values.setProperty("lte.pci", "212");
        noGci.values.setProperty("lte.tac", "9012");
        noGci.feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        SiteLogger logger = new SiteLogger(app);
        assertEquals(1, logger.countRows("sites_cdma"));
        assertEquals(0, logger.countRows("sites_lte"));

        prefs().edit().putBoolean("log_missing_gci", true).commit();
        // The feed after enabling the setting also changes the RSRP, and the single resulting row
        // holds a null gci with the PCI and TAC.
        noGci.values.setProperty("lte.rsrp", "-90");
        noGci.feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor row = SiteDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT gci, pci, tac FROM sites_lte", null)) {
            assertEquals(1, row.getCount());
            assertTrue(row.moveToFirst());
            assertTrue(row.isNull(0));
            assertEquals(212, row.getInt(1));
            assertEquals(9012, row.getInt(2));
        }
    }

    @Test
    public void modemCommandsNeedRootThenParseTheModemAnswer() throws Exception {
        // A temp file stands in for the modem device, holding one answer line from which the test
        // expects downlink channel 2175.
        File modem = File.createTempFile("qcrsrp", ".txt");
        Files.write(modem.toPath(), "$QCRSRP: 101,2175,\"-095.00\"\n".getBytes());
        prefs().edit().putBoolean("enable_modem_commands", true).commit();
        // With the root property cleared, starting the service with modem commands enabled must
        // only show the root-required toast.
        System.clearProperty("signalcheck.root");
        AppHost.startService();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Root permission required"));

        // granted: the service's first start opens the shells on the device node set in the preferences
        System.setProperty("signalcheck.root", "granted");
        try {
            // The device preference is a path with "../" in front of the temp file path.
            prefs().edit().putString("modem_device", "../" + modem.getPath()).commit();
            SignalCheckService service = AppHost.startService();
            // Polls up to 50 times at 100 ms, about five seconds, until the channel is set, idling
            // the main looper each time so that posted results are delivered.
            for (int i = 0; i < 50 && service.dlEarfcn == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2175, service.dlEarfcn);
            // The expected uplink channel is the downlink one plus 18000, so 20175.
            assertEquals(2175 + 18000, service.modemUlEarfcn);
        } finally {
            // Clearing the property in finally keeps the root grant from leaking into later tests,
            // even when an assert fails.
            System.clearProperty("signalcheck.root");
            modem.delete();
        }
    }

    @Test
    public void powerReceiversGetTheSystemPowerBroadcasts() throws Exception {
        // Only the site-logging switches for power events are enabled, and logging starts off, so
        // the asserts below see the receivers flip it on and then off.
        prefs().edit().putBoolean("enable_log_sites_powerconnected", true).putBoolean("disable_log_sites_powerdisconnected", true)
                .putBoolean("log_sites", false).commit();
        AppHost.startService();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("log_sites", false));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("log_sites", true));
    }
}

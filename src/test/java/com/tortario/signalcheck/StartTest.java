/*
 * Robolectric tests of app start and of the main screen: the first launch shows the disclosure
 * screen and stores default preferences, later launches open the main activity, and fed readings
 * fill the CDMA panel and then the GSM panel. Each test resets the test database and grants the
 * app's permissions before launching through AppHost.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible, so it tells which
     * panel is really on screen.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void firstRunShowsTheDisclosureAndStoresDefaultsLaterRunsOpenTheMainScreen() {
        Activity first = AppHost.launch();
        assertTrue(first instanceof SplashActivity);
        assertTrue(first.findViewById(R.id.toolbar).isShown());
        assertTrue(prefs().getBoolean("disclosure", false));
        // The first launch stores the app version and the defaults, such as widget_action, along
        // with the accepted disclosure.
        assertEquals(BuildConfig.VERSION_NAME, prefs().getString("prefs_version", null));
        assertTrue(prefs().contains("widget_action"));
        ((SplashActivity) first).closeDisclosure(null);
        assertTrue(first.isFinishing());

        // With the disclosure now stored, a second launch goes straight to the main activity.
        assertTrue(AppHost.launch() instanceof SignalCheckActivity);
    }

    @Test
    public void readingsReachTheCdmaThenTheGsmPanel() throws Exception {
        prefs().edit().putBoolean("disclosure", true).commit();
        Activity main = AppHost.launch();
        AppHost.startService();

        new Readings("stubs/readings/cdma-lte.properties").feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.relativeLayoutCdma));
        assertEquals("Connected to LTE", text(main, R.id.valueNetwork));
        assertTrue(text(main, R.id.valueCdma).contains("SID: 4183, NID: 5, BID: 1234 (x4D2)\nProvider: Verizon"));
        assertTrue(text(main, R.id.valueEvdo).startsWith("RSSI: -80 dBm, Ec/Io: -7.0 dB, SNR: 7 dB"));
        // The LTE label names the band as "LTE 1900" for band 25, while the provider line shows
        // B25.
        assertEquals("LTE 1900", text(main, R.id.labelLte));
        assertTrue(text(main, R.id.valueLte).contains("RSRQ: -10 dB, SNR: 2.5 dB\nProvider: Sprint B25 (310120)\nGCI: 0A1B2C01, PCI: 101, TAC: 7"));
        // The CDMA meter is expected at 75, which is 150 - 75 for the -75 dBm 1X reading.
        assertEquals(150 - 75, ((ProgressBar) main.findViewById(R.id.meterCdma)).getProgress());
        assertTrue(((ProgressBar) main.findViewById(R.id.meterLte)).getProgress() > 0);
        assertEquals("Mobile Data: Send & Rcvg", ((AppCompatActivity) main).getSupportActionBar().getSubtitle().toString());

        Readings virgin = new Readings("stubs/readings/cdma-lte.properties");
        // Only the operator, the names and the LTE cell values change, so the provider line must
        // follow the operator to Virgin Mobile while keeping B25.
        virgin.values.setProperty("network.operator", "311490");
        virgin.values.setProperty("network.operatorName", "Virgin Mobile");
        virgin.values.setProperty("lte.mcc", "311");
        virgin.values.setProperty("lte.mnc", "490");
        virgin.values.setProperty("lte.ci", "169552898");
        virgin.values.setProperty("lte.rsrp", "-97");
        virgin.feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(main, R.id.valueLte).contains("Provider: Virgin Mobile B25 (311490)"));

        new Readings("stubs/readings/gsm-lte.properties").feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        // GSM readings swap the panels: the GSM layout shows, the CDMA layout hides, and the B66
        // cell is labelled "LTE AWS".
        assertTrue(shown(main, R.id.relativeLayoutGsm));
        assertFalse(shown(main, R.id.relativeLayoutCdma));
        assertEquals("LTE AWS", text(main, R.id.labelGLte));
        assertTrue(text(main, R.id.valueGLte).contains("Provider: T-Mobile B66 (310260)\nGCI: 020F7701, PCI: 222, TAC: 11001"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.meterGLte).getVisibility());
    }
}

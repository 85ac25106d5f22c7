/*
 * Exercises the connection reset and the menu and widget shortcuts under Robolectric, with the
 * WidgetHost shadow installed. Root is switched on per test through the RootAccess system
 * property, and RootShell's record of executed commands, sliced from a count taken before the
 * action, shows what each action ran. Broadcasts and started activities are read back from the
 * application shadow. The reset works on real timer threads, so tests sleep with waitMs and then
 * idle the main looper: the alert preferences are expected still off one second after a reset and
 * back on after several more seconds.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import root.RootAccess;
import root.RootShell;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class ResetAndShortcutsTest {
    /**
     * Set once in setUp; every helper reads preferences, broadcasts and started activities through
     * it.
     */
    private Application app;
    /**
     * Filled by launch; menu reads it, so launch must run before any menu action.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        // Cleared both here and in tearDown because a system property outlives the test and would
        // otherwise leave root granted for the next one.
        System.clearProperty(RootAccess.PROPERTY);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppHost.PERMISSIONS);
        // A short reset_delay keeps the reset's timer steps inside the waits used below; commit
        // stores it before launch reads it.
        prefs().edit().putBoolean("disclosure", true).putString("reset_delay", "200").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty(RootAccess.PROPERTY);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    private void launch() {
        main = AppHost.launch();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        shadowOf(app).clearBroadcastIntents();
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    // Confirms the warning dialog that guards a shortcut
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the reset's timers run (they are java.util.Timer threads), then delivers what they sent
    private static void waitMs(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    private String nextStartedClass() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, so comparing against a class name fails the
        // assertion instead of throwing.
        return next == null ? null : next.getComponent().getClassName();
    }

    private List<String> broadcasts(String action) {
        List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Records the data URI when present, otherwise the extras as text; secret-code
                // broadcasts thus compare by URI and airplane broadcasts by their state extra.
                found.add(intent.getData() != null ? intent.getData().toString() : String.valueOf(intent.getExtras()));
            }
        }
        return found;
    }

    private List<String> newRootCommands(int before) {
        List<String> all = RootShell.executedCommands();
        // Commands run since the count was taken; with before at 3 and five recorded, the last two
        // are returned.
        return all.subList(before, all.size());
    }

    @Test
    public void resetButtonRunsAirplaneModeThroughTheRootShellAndRestoresTheAlerts() throws Exception {
        System.setProperty(RootAccess.PROPERTY, "granted");
        launch();
        int before = RootShell.executedCommands().size();

        main.findViewById(R.id.buttonReset).performClick();
        idle();
        // The reset turns the LTE and 800 audio alerts off at once, before airplane mode is
        // switched back.
        assertFalse(prefs().getBoolean("alert_lte_audio", true));
        assertFalse(prefs().getBoolean("alert_800_audio", true));
        assertTrue(newRootCommands(before).contains("settings put global airplane_mode_on 1"));
        // Airplane mode is not switched off right after the click; that step comes later from a
        // timer.
        assertFalse(newRootCommands(before).contains("settings put global airplane_mode_on 0"));

        waitMs(1000);
        assertTrue(newRootCommands(before).contains("settings put global airplane_mode_on 0"));
        // The LTE alert stays off even after airplane mode is back on; restoring the alerts is a
        // separate, later step.
        assertFalse(prefs().getBoolean("alert_lte_audio", true));

        waitMs(5000);
        assertTrue(prefs().getBoolean("alert_lte_audio", false));
        assertTrue(prefs().getBoolean("alert_800_audio", false));
    }

    @Test
    public void menuResetUsesTheAlternativeBroadcastWithoutRoot() throws Exception {
        prefs().edit().putBoolean("enable_alt_airplane", true).commit();
        Settings.Global.putString(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS, "cell");
        launch();
        int before = RootShell.executedCommands().size();

        menu(R.id.menuReset);
        List<String> sent = broadcasts(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // One broadcast with state true right after the menu action; the second, with state false,
        // arrives only after the timer, and no root command is run on this path.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("state=true"));

        waitMs(1000);
        sent = broadcasts(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).contains("state=false"));
        assertTrue(newRootCommands(before).isEmpty());
    }

    @Test
    public void resetWithoutRootSendsNothingAndStillRestoresTheAlerts() throws Exception {
        launch();
        int before = RootShell.executedCommands().size();

        menu(R.id.actionReset);
        assertFalse(prefs().getBoolean("alert_800_audio", true));
        // Without root and without the alternative setting, neither a root command nor a broadcast
        // is sent, yet the alerts still come back after the wait.
        waitMs(5500);
        assertTrue(newRootCommands(before).isEmpty());
        assertTrue(broadcasts(Intent.ACTION_AIRPLANE_MODE_CHANGED).isEmpty());
        assertTrue(prefs().getBoolean("alert_800_audio", false));
    }

    @Test
    public void aSecondResetBeforeTheRestorePutsTheAlertsBack() throws Exception {
        launch();
        menu(R.id.actionReset);
        waitMs(1000);
        // The second reset starts while the first one still has the alerts off; the test expects
        // them on after the wait anyway.
        menu(R.id.actionReset);
        assertFalse(prefs().getBoolean("alert_lte_audio", true));
        waitMs(5500);
        assertTrue(prefs().getBoolean("alert_lte_audio", false));
    }

    @Test
    public void aResetBroadcastIsHeldUntilTheAlertsAreBack() throws Exception {
        boolean[] finished = {false};
        // In an ordered broadcast the final receiver runs only after SignalCheckReset finishes, so
        // finished[0] shows how long the reset holds the broadcast open.
        app.sendOrderedBroadcast(new Intent(app, SignalCheckReset.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, null, 0, null, null);
        idle();
        // Still false after idling, so the broadcast is held while the reset's timers are pending.
        assertFalse(finished[0]);
        waitMs(5500);
        assertTrue(finished[0]);
        assertTrue(prefs().getBoolean("alert_lte_audio", false));
    }

    @Test
    public void aReopenedScreenResetsOnce() throws Exception {
        System.setProperty(RootAccess.PROPERTY, "granted");
        prefs().edit().putBoolean("disclosure", true).commit();
        // A first screen is created and fully destroyed before launch; the single-command count
        // then checks that only the live screen reacts to the reset.
        Robolectric.buildActivity(SignalCheckActivity.class).setup().pause().stop().destroy();
        launch();
        int before = RootShell.executedCommands().size();

        menu(R.id.menuReset);
        assertEquals(1, newRootCommands(before).stream().filter("settings put global airplane_mode_on 1"::equals).count());
        // Lets the pending airplane-off step run before the test ends.
        waitMs(1000);
    }

    @Test
    public void menuBandModeOpensTheBandModeScreenAfterTheWarning() {
        launch();
        menu(R.id.menuBandMode);
        // Nothing starts until the warning dialog is confirmed.
        assertNull(shadowOf(app).getNextStartedActivity());
        confirm();
        assertEquals("com.android.settings.BandMode", nextStartedClass());
    }

    @Test
    public void menuRadioOpensRadioInfoAfterTheWarning() {
        launch();
        menu(R.id.menuRadio);
        confirm();
        assertEquals("com.android.settings.RadioInfo", nextStartedClass());
    }

    @Test
    public void menuDataOpensTheFirstDataScreenFound() {
        launch();
        menu(R.id.menuData);
        confirm();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.hiddenmenu.hdata_options", started.getComponent().getClassName());
        assertEquals("72678647376477466", started.getStringExtra("7267864872"));
    }

    @Test
    public void menuDebugWithNoScreenFallsBackToRootAndTheSecretCode() {
        System.setProperty(RootAccess.PROPERTY, "granted");
        launch();
        // With activity checking on, starting an unresolvable activity fails as it would on a
        // device without that screen, which leads the code to the root command and the secret-code
        // broadcast.
        shadowOf(app).checkActivities(true);
        int before = RootShell.executedCommands().size();

        menu(R.id.menuDebug);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Exactly one root command and one secret-code broadcast are expected from the single menu
        // action.
        assertEquals(List.of("am start com.google.android.hiddenmenu/.debug.DebugActivity"), newRootCommands(before));
        assertEquals(List.of("android_secret_code://33284"), broadcasts("android.provider.Telephony.SECRET_CODE"));
    }

    @Test
    public void menuSystemScreensOpenTheirActivities() {
        // Set before launch, so the screen is built under this manufacturer and the
        // manufacturer-specific network item at the end resolves.
        ShadowBuild.setManufacturer("samsung");
        launch();
        menu(R.id.menuBattery);
        assertEquals("com.android.settings.BatteryInfo", nextStartedClass());
        menu(R.id.menuMobileNetworks);
        assertEquals("com.android.phone.MobileNetworkSettings", nextStartedClass());
        menu(R.id.menuWifi);
        assertEquals("com.android.settings.wifi.WifiInfo", nextStartedClass());
        menu(R.id.menuAppSettings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The app settings entry uses the platform details action with this package as its data
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tortario.signalcheck", settings.getDataString());
        menu(R.id.menuSamsungNetwork);
        confirm();
        assertEquals("com.samsung.android.app.telephonyui.hiddennetworksetting.MainActivity", nextStartedClass());
    }

    @Test
    public void menuSamsungHiddenAndPrlSendTheirBroadcasts() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("google");
        ShadowBuild.setDevice("hammerhead");
        launch();
        menu(R.id.menuSamsungHidden);
        confirm();
        assertEquals(List.of("android_secret_code://IOTHIDDENMENU"), broadcasts("android.provider.Telephony.SECRET_CODE"));
        menu(R.id.menuPRL);
        // Index 1 relies on launch having cleared earlier broadcasts, leaving the secret-code
        // broadcast first and the PRL broadcast second.
        Intent prl = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("recv.msg", prl.getAction());
        assertEquals("./DMAcc/sprint", prl.getStringExtra("recv.arg1"));
        // The default of 0 means a missing recv.what extra fails this check.
        assertEquals(32, prl.getIntExtra("recv.what", 0));
    }

    // Creates a widget with the given tap action and taps it; returns the intent its click PendingIntent carries
    private Intent tapWidget(String widgetAction) {
        return tapWidget(SignalCheckWidgetProvider.class, widgetAction);
    }

    /**
     * Stores the tap action before creating the widget so the provider builds its click intent
     * from it, then returns the intent saved in that PendingIntent after the click is delivered.
     */
    private Intent tapWidget(Class<? extends AppWidgetProvider> provider, String widgetAction) {
        prefs().edit().putString("widget_action", widgetAction).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(provider, R.layout.widgetgray_layout);
        View widget = shadowOf(manager).getViewFor(id).findViewById(R.id.sc_widget);
        // The click PendingIntent is stored on the view under the platform's pending_intent_tag
        // id, looked up from system resources.
        PendingIntent tap = (PendingIntent) widget.getTag(Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android"));
        // Every widget tap must use an immutable PendingIntent.
        assertTrue(tap.isImmutable());
        widget.performClick();
        idle();
        return shadowOf(tap).getSavedIntent();
    }

    @Test
    public void widgetTapDoesTheChosenAction() throws Exception {
        System.setProperty(RootAccess.PROPERTY, "granted");
        // Each row pairs a widget action with the activity class its tap should start.
        String[][] screens = {{"openApp", SignalCheckActivity.class.getName()},
                {"bandMode", "com.android.settings.BandMode"}, {"radioInfo", "com.android.settings.RadioInfo"},
                {"data", "com.android.hiddenmenu.hdata_options"}, {"debug", "com.android.hiddenmenu.DEBUGMENU"}};
        for (String[] screen : screens) {
            tapWidget(screen[0]);
            // The action name is the assertion message, so a failure names the row;
            // nextStartedClass takes one started activity per tap, which keeps the queue aligned.
            assertEquals(screen[0], screen[1], nextStartedClass());
        }

        tapWidget("hiddenMenu");
        assertEquals(List.of("android_secret_code://IOTHIDDENMENU"), broadcasts("android.provider.Telephony.SECRET_CODE"));

        int before = RootShell.executedCommands().size();
        // The reset action's intent targets SignalCheckReset, and delivering it starts the same
        // root airplane sequence as the reset button.
        assertEquals(SignalCheckReset.class.getName(), tapWidget("resetConnection").getComponent().getClassName());
        assertTrue(newRootCommands(before).contains("settings put global airplane_mode_on 1"));
        assertFalse(prefs().getBoolean("alert_lte_audio", true));
        waitMs(1000);
        assertTrue(newRootCommands(before).contains("settings put global airplane_mode_on 0"));
    }

    @Test
    public void widgetUtilTapSendsTheShortcutAndSecretCodeBroadcasts() {
        // The same checks run through the WidgetUtil provider instead of the main widget provider.
        tapWidget(WidgetUtil.class, "data");
        assertEquals("com.android.hiddenmenu.hdata_options", nextStartedClass());
        tapWidget(WidgetUtil.class, "hiddenMenu");
        assertEquals(List.of("android_secret_code://IOTHIDDENMENU"), broadcasts("android.provider.Telephony.SECRET_CODE"));
    }
}

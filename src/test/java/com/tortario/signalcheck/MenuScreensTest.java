/*
 * Checks the main screen's menus and start-up prompts under Robolectric. setUp resets the test
 * database, grants the app's permissions and writes preferences for a plain start. Each test then
 * adds the preferences or log rows that trigger one screen and launches the main activity through
 * AppHost. It reads the newest dialog's title and message, then presses a button and checks
 * preferences, log rows, toasts, started activities or stopped services. exitTrapped runs steps
 * that may call System.exit, so a test can see whether the process would have ended.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;

// Help, About, change log, start-up prompts, menu check marks, Purchase and Exit, from the main screen
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppHost.PERMISSIONS);
        // Main screen of a later run of this version, with no location warning: each test turns on its own prompt
        prefs().edit().putBoolean("disclosure", true).putString("cl_version", "46210")
                .putBoolean("hide_location_warning", true).commit();
    }

    /**
     * The same preferences file the app uses, named by a string resource, so edits here are what
     * the activity reads at launch.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    /**
     * Cast to the androidx AlertDialog; fails if the newest dialog is of another type.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the click so that work the button posts, such as toasts and new dialogs, has run
     * before the next check.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SQLiteDatabase logDb() {
        return SiteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Writes a row with only PLMN and GCI straight into sites_lte, bypassing SiteLogger, so a
     * prompt at launch has entries to count. A null gci is stored as SQL NULL.
     */
    private static void addLteSite(long plmn, String gci) {
        ContentValues row = new ContentValues();
        row.put("plmn", plmn);
        row.put("gci", gci);
        logDb().insert("sites_lte", null, row);
    }

    @Test
    public void helpShowsTheHelpTextAndItsButtonOpensTheChangeLog() {
        Activity main = AppHost.launch();
        shadowOf(main).clickMenuItem(R.id.menuHelp);
        AlertDialog help = latest();
        assertEquals("SignalCheck Help", title(help));
        assertTrue(message(help).startsWith("Main screen\nEach row shows one radio"));

        // The Help dialog's neutral button opens the change log, which becomes the latest dialog.
        press(help, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog changes = latest();
        assertEquals("SignalCheck Recent Changes", title(changes));
        assertTrue(message(changes).startsWith("Version 4.621\n"));
    }

    @Test
    public void aboutShowsVersionBuildDateTextAndTheVipTitle() {
        // Both VIP preferences are set before launch, and the expected title depends on them. The
        // version line carries the build date formatted with the default date format, so the
        // expected text is built the same way.
        prefs().edit().putInt("vip_sub", 2).putInt("vip_contrib", 25).commit();
        Activity main = AppHost.launch();
        shadowOf(main).clickMenuItem(R.id.menuAbout);
        AlertDialog about = latest();
        assertEquals("SignalCheck VIP \uD83C\uDFC6\uD83C\uDFC6\u2B50\u2B50", title(about));
        assertEquals("Version 4.621 (" + SimpleDateFormat.getDateInstance().format(1599769064477L) + ")\n"
                + app.getString(R.string.about_text), message(about));
    }

    @Test
    public void changeLogShowsOncePerVersion() {
        // The network provider is on, so no location warning competes. Removing cl_version makes
        // this launch show the change log, store "46210" and set hide_location_warning to false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        prefs().edit().remove("cl_version").commit();
        AppHost.launch();
        assertEquals("SignalCheck Recent Changes", title(latest()));
        assertEquals("46210", prefs().getString("cl_version", null));
        assertFalse(prefs().getBoolean("hide_location_warning", true));

        // A second launch of the same version shows no change log; the newest dialog is then a
        // ProgressDialog.
        AppHost.launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void clearwireB41PromptAsksLaterOrRemovesTheSites() {
        // Two rows are under 311490 and 311870, and one is under 310120; the prompt counts the
        // first two.
        addLteSite(311490, "0A000001");
        addLteSite(311870, "0A000002");
        addLteSite(310120, "0A000003");
        AppHost.launch();
        AlertDialog prompt = latest();
        assertTrue(message(prompt).contains("There are 2 entries in your Site Log"));
        // Neutral defers: prompt_clwr stays true and all three rows remain, so the next launch
        // prompts again. Positive then deletes the 2 rows and clears the flag.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean("prompt_clwr", false));
        assertEquals(3, logDb().compileStatement("SELECT COUNT(*) FROM sites_lte").simpleQueryForLong());

        AppHost.launch();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("prompt_clwr", true));
        assertEquals("Deleted 2 Clear B41 site entries.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logDb().compileStatement("SELECT COUNT(*) FROM sites_lte").simpleQueryForLong());
    }

    @Test
    public void nullGciPromptShowsOnceAndCancelKeepsOrRemoveDeletesTheEntries() {
        addLteSite(310120, null);
        addLteSite(310120, "0A000003");
        AppHost.launch();
        AlertDialog prompt = latest();
        assertEquals("Cleanup Null LTE GCIs", title(prompt));
        assertTrue(message(prompt).contains("There are 1 LTE entries in your Site Log with null GCIs"));
        // prompt_gcinulls is already false while the prompt is open, before any button is pressed,
        // so Cancel keeps the rows and still stops the prompt. The test sets the flag again to
        // reach the delete path.
        assertFalse(prefs().getBoolean("prompt_gcinulls", true));
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, logDb().compileStatement("SELECT COUNT(*) FROM sites_lte").simpleQueryForLong());

        prefs().edit().putBoolean("prompt_gcinulls", true).commit();
        AppHost.launch();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Deleted 1 null GCI entries.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, logDb().compileStatement("SELECT COUNT(*) FROM sites_lte WHERE gci IS NULL").simpleQueryForLong());
    }

    @Test
    public void modemRootPromptKeepsOrDisablesTheRootMethod() {
        // With modem commands enabled, the launch asks about the root method. Negative only stops
        // the prompt and keeps the commands on; positive turns them off and shows a toast.
        prefs().edit().putBoolean("enable_modem_commands", true).commit();
        AppHost.launch();
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("prompt_modem", true));
        assertTrue(prefs().getBoolean("enable_modem_commands", false));

        prefs().edit().putBoolean("prompt_modem", true).commit();
        AppHost.launch();
        AlertDialog prompt = latest();
        assertTrue(message(prompt).contains("Would you like to disable the root method?"));
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("enable_modem_commands", true));
        assertEquals("Disabled modem root commands method", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationWarningOpensTheSettingsOrIsHiddenForGood() {
        // Network location is off and the warning is not hidden, so launch shows it. Positive
        // opens the location settings but leaves the warning enabled, so the next launch shows it
        // again; neutral hides it for good.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prefs().edit().putBoolean("hide_location_warning", false).commit();
        AppHost.launch();
        AlertDialog prompt = latest();
        assertTrue(message(prompt).startsWith("Mobile network location services appear to be disabled"));
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(prefs().getBoolean("hide_location_warning", true));

        AppHost.launch();
        press(latest(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean("hide_location_warning", false));
    }

    @Test
    public void menuItemsAndCheckMarksFollowTheSettings() {
        prefs().edit().putBoolean("enable_location_service", true).putBoolean("log_sites", false)
                .putBoolean("log_trails", true).putString("config_reset_button", "actionbar").commit();
        Activity main = AppHost.launch();
        // The activity's menu callbacks are called on a new MenuBuilder so every item can be read.
        // The reset action shows because config_reset_button is actionbar, and the check marks
        // follow enable_location_service, log_sites and log_trails.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.actionReset).isVisible());
        assertFalse(menu.findItem(R.id.menuDiagnostics).isVisible());
        assertFalse(menu.findItem(R.id.menuPRL).isVisible());
        assertFalse(menu.findItem(R.id.menuSamsungHidden).isVisible());
        assertTrue(menu.findItem(R.id.actionLocService).isChecked());
        assertFalse(menu.findItem(R.id.actionLogSites).isChecked());
        assertTrue(menu.findItem(R.id.actionLogTrails).isChecked());
        assertEquals(SignalCheckEditPrefsActivity.class.getName(), menu.findItem(R.id.menuPreferences).getIntent().getComponent().getClassName());

        // A choice made in the menu is stored and shows again the next time the menu opens
        main.onOptionsItemSelected(menu.findItem(R.id.actionLogSites));
        assertTrue(prefs().getBoolean("log_sites", false));
        // Selecting the log sites item flipped log_sites from false to true, so it shows checked
        // in the rebuilt menu. Switching config_reset_button to screen hides the reset action.
        prefs().edit().putString("config_reset_button", "screen").commit();
        menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.actionLogSites).isChecked());
        assertFalse(menu.findItem(R.id.actionReset).isVisible());
    }

    @Test
    public void purchaseOpensTheBillingScreenWhichAnswersUnpaid() {
        // With the background service off, leaving the main screen exits the app, except for Purchase
        prefs().edit().putBoolean("enable_background_service", false).commit();
        Activity main = AppHost.launch();
        shadowOf(main).clickMenuItem(R.id.menuPurchase);
        // Purchase starts BillingActivity. Stopping the main activity then must not exit, even
        // though the background service is off.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        exitTrapped(() -> InstrumentationRegistry.getInstrumentation().callActivityOnStop(main), false);

        // BillingActivity is built from the started intent. The purchase click reports that
        // billing is unavailable, and the state text stays Not purchased.
        Activity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        assertEquals("Not purchased", ((TextView) billing.findViewById(R.id.billingState)).getText().toString());
        billing.findViewById(R.id.billingPurchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) billing.findViewById(R.id.billingResult)).getText().toString().startsWith("Billing is unavailable"));
        assertEquals("Not purchased", ((TextView) billing.findViewById(R.id.billingState)).getText().toString());
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void exitStopsBothServicesClearsNotificationsAndGreysTheWidget() {
        // The location service is enabled, so Exit has two services to stop. The widget is created
        // with the grey layout and WidgetHost as its shadow.
        prefs().edit().putBoolean("enable_location_service", true).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(SignalCheckWidgetProvider.class, R.layout.widgetgray_layout);
        Activity main = AppHost.launch();
        AppHost.startService();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).size() > 0);
        while (shadowOf(app).getNextStoppedService() != null) ;

        // Exit must call System.exit(0). Since that call ends the step, the notifications cleared,
        // the widget's service-off view, MyApplication.appExited and the finishing activity
        // checked below all happen before it.
        exitTrapped(() -> shadowOf(main).clickMenuItem(R.id.menuExit), true);
        assertEquals(SignalCheckLocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SignalCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetServiceOff).getVisibility());
        assertTrue(MyApplication.appExited);
        assertTrue(main.isFinishing());
    }

    // Runs the step with System.exit trapped; checks whether the step ended the process with status 0
    private static void exitTrapped(Runnable step, boolean exits) {
        // checkPermission does nothing, so every other check passes while this manager is
        // installed. checkExit throws with the status, which turns System.exit into an exception
        // that reaches this method.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Outcomes: no exit when one is expected fails assertFalse. Any exit when none is expected
        // fails, because "exit N" never equals "no exit". An expected exit must have status 0.
        try {
            step.run();
            assertFalse("the app did not exit", exits);
        } catch (SecurityException e) {
            assertEquals(exits ? "exit 0" : "no exit", e.getMessage());
        } finally {
            // Removing the manager in finally lets later tests and the runner exit normally, even
            // when an assertion above fails.
            System.setSecurityManager(null);
        }
    }
}

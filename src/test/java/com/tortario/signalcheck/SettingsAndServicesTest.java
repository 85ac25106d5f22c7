/*
 * Robolectric tests for the settings screen and for the receivers and services that settings
 * control: checks on entered values, applying changes on pause, the location fix reaching the main
 * screen, boot start with and without background location permission, power events and the
 * string-extra services switch. Before each test, setUp resets the test database and the
 * application's static service and activity state, then grants permissions and accepts the
 * disclosure. Started and stopped services are read from the shadow application's queues, which
 * each read consumes.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import com.intentfilter.androidpermissions.PermissionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsAndServicesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        // Resets static application state so that service permission and activity state from an
        // earlier test do not leak into this one.
        MyApplication.releaseServices();
        MyApplication.activityPaused();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppHost.PERMISSIONS);
        prefs().edit().putBoolean("disclosure", true).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next started service of the given class, skipping others; null when none
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    @Test
    public void preferencesFromTheMenuCheckValuesAndApplyOnPause() throws Exception {
        prefs().edit().putBoolean("status_icon1X_enabled", true).commit();
        Activity main = AppHost.launch();
        AppHost.startService();
        new Readings("stubs/readings/cdma-lte.properties").feed(app);
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(R.integer.notif_1x) != null);

        main.openOptionsMenu();
        idle();
        assertTrue(main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menuPreferences)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SignalCheckEditPrefsActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SignalCheckEditPrefsActivity> controller =
                Robolectric.buildActivity(SignalCheckEditPrefsActivity.class, opened).setup();
        SignalCheckEditPrefsActivity screen = controller.get();
        // Clears the started services so the check after pause sees only starts caused by the
        // changed settings.
        shadowOf(app).clearStartedServices();

        ((EditTextPreference) screen.findPreference("location_interval")).setText("45000");
        ((EditTextPreference) screen.findPreference("modem_timeout")).setText("");
        ((CheckBoxPreference) screen.findPreference("enable_location_service")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("launch_on_boot")).setChecked(false);
        ((CheckBoxPreference) screen.findPreference("status_icon1X_enabled")).setChecked(false);
        ListPreference widgetAction = (ListPreference) screen.findPreference("widget_action");
        widgetAction.setValue("radioInfo");
        idle();
        // The entered 45000 is stored as 30000, and the empty modem timeout is stored as 5.
        assertEquals("30000", prefs().getString("location_interval", null));
        assertEquals("5", prefs().getString("modem_timeout", null));
        assertEquals("Radio info", widgetAction.getSummary().toString());
        // Turning off the 1X status icon removes its notification at once, before the screen is
        // paused.
        assertNull(shadowOf(notifications).getNotification(R.integer.notif_1x));

        controller.pause();
        // A location setting changed: the location service is started (stopped and started again)
        assertTrue(nextStarted(SignalCheckLocService.class) != null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void aLocationFixReachesTheMainScreensTimeLocationLine() throws Exception {
        prefs().edit().putBoolean("enable_location_service", true).putBoolean("show_location", true).commit();
        Activity main = AppHost.launch();
        AppHost.startService();
        Intent locIntent = nextStarted(SignalCheckLocService.class);
        assertTrue(locIntent != null);
        // Starts the location service from the very intent the main service queued, so it runs
        // with the extras it was given.
        Robolectric.buildService(SignalCheckLocService.class, locIntent).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.71284569);
        fix.setLongitude(-74.0060152);
        fix.setAccuracy(12.345f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        new Readings("stubs/readings/cdma-lte.properties").feed(app);
        idle();
        // Expects the fix rounded to six decimals, 40.71284569 to 40.712846 and -74.0060152 to
        // -74.006015, and shown only after a readings pass has refreshed the screen.
        assertEquals("40.712846,-74.006015", ((TextView) main.findViewById(R.id.valueTimeloc)).getText().toString());
    }

    @Test
    public void bootStartsTheServiceOnlyWithBackgroundLocation() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(nextStarted(SignalCheckService.class) != null);

        // Without background location the user is asked; a refusal leaves the service stopped
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        // Answers the permission request with a denial, as if the user refused.
        Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get().onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.msg_activating_permissions_required), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SignalCheckService.class));
    }

    @Test
    public void powerEventsSwitchLocationServiceAndSiteLogging() {
        AppHost.startService();
        prefs().edit().putBoolean("enable_location_service_powerconnected", true).putBoolean("enable_log_sites_powerconnected", true)
                .putBoolean("disable_location_service_powerdisconnected", true).putBoolean("disable_log_sites_powerlow", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertTrue(prefs().getBoolean("enable_location_service", false));
        assertTrue(prefs().getBoolean("log_sites", false));
        assertTrue(nextStarted(SignalCheckLocService.class) != null);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertFalse(prefs().getBoolean("enable_location_service", true));
        assertTrue(prefs().getBoolean("log_sites", false));
        // Disconnect must stop the location service as well as clearing its setting.
        assertEquals(SignalCheckLocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertFalse(prefs().getBoolean("log_sites", true));
    }

    @Test
    public void servicesSwitchFollowsItsStringExtras() {
        // Extras are strings: "TRUE" counts as true here, and later "false" as false.
        Intent location = new Intent().setComponent(new ComponentName(app, SignalCheckSetServices.class)).putExtra("LocationService", "TRUE");
        // Before the app has run, the setting is only stored
        app.sendBroadcast(location);
        idle();
        assertTrue(prefs().getBoolean("enable_location_service", false));
        // No location service starts, because the app has not run yet in this test.
        assertNull(nextStarted(SignalCheckLocService.class));

        AppHost.startService();
        prefs().edit().putBoolean("log_sites", true).commit();
        // putExtra changes the same intent, so the second broadcast still carries LocationService
        // "TRUE" and now starts the location service.
        app.sendBroadcast(location.putExtra("SiteLogger", "false").putExtra("BackgroundService", "off"));
        idle();
        assertTrue(nextStarted(SignalCheckLocService.class) != null);
        assertFalse(prefs().getBoolean("log_sites", true));
        // An unknown value leaves the setting as it was
        assertTrue(prefs().getBoolean("enable_background_service", false));

        // ShutdownNow stops both services, as Exit does
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, SignalCheckSetServices.class)).putExtra("ShutdownNow", "true"));
        idle();
        // The location service is stopped before the main service, and afterwards services are no
        // longer allowed.
        assertEquals(SignalCheckLocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SignalCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MyApplication.servicesAllowed);
    }

    @Test
    public void aDecimalLocationIntervalFromTheSettingsStillStartsTheLocationService() {
        ActivityController<SignalCheckEditPrefsActivity> controller = Robolectric.buildActivity(SignalCheckEditPrefsActivity.class).setup();
        ((EditTextPreference) controller.get().findPreference("location_interval")).setText("3000.5");
        idle();
        controller.pause();
        Intent locIntent = nextStarted(SignalCheckLocService.class);
        assertTrue(locIntent != null);
        Robolectric.buildService(SignalCheckLocService.class, locIntent).create().startCommand(0, 1);
    }
}

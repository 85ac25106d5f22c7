package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.splunk.mint.Mint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SignalCheckService extends Service {

    final int sdkVersion = Build.VERSION.SDK_INT;
    final String osRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    /**
     * Not final because onCreate replaces it on API 14 and above.
     */
    String radioVersion = Build.RADIO;

    private Object htcTelephony;
    Intent settingsIntent;
    PendingIntent alarmPendingIntent;

    TelephonyManager telephonyManager;
    SignalStateListener phoneSignalListener;
    private final BroadcastReceiver locationReceiver;
    PowerConnected powerConnectedReceiver;
    PowerDisconnected powerDisconnectedReceiver;
    PowerLow powerLow;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    NotificationManager notificationManager;
    NotificationCompat.Builder alertBuilder, cdmaMeter, builderLteLost, builder800Lost, builder800Found, builder1x, builderLteBand, builderLteCustom, builder5gLost, builder5gFound;

    int cdma1xIconRes, cdmaLastValue;
    int cellSignalLevel, gsmSignalLevel;
    int evdoLevel2 = 0;
    int cdmaDbm = 0;
    int lteLevel = 0;
    int cdmaSignal = 0;
    String cellTechText;
    String extraInfo;
    String operatorName;
    int cellId = 0;
    int cellIndex = 0;
    int gsmPsc = 0;
    String cdmaDetail = "";
    int dbProviderCount = 0;
    String carrierName2, carrierName3, carrierName4;
    String bandLabel2 = "";
    int modemUptimeMs = 0;
    int dlEarfcn = 0;
    String appName;

    final List alertHistory = new ArrayList<>();

    int uiMode;
    BslCache cellCacheDb;
    CellMonitor cellMonitor;
    SiteLogger dataUsageTracker;
    String lastSignalInfo, lastNetworkType, currentLteInfo;
    PermissionManager permissionManager;
    LocalBroadcastManager broadcaster;
    Intent broadcastIntent, lteLostIntent, band800Intent, band800LostIntent,
            noSignalIntent, lteBandIntent, lteCustomIntent, locationBroadcastIntent, nr5gLostIntent;
    NotificationChannel defaultChannel, channelLocation, alertChannel, alertsChannel, channelSites;
    NotificationChannel channelWifi, channelAlarm, channelService;
    boolean alwaysShowMain = false;
    int dbCacheVersionInUse = 0;
    eu.chainfire.libsuperuser.c_2.c_3 rootShell, catShell;
    List<String> catOutputLines = new ArrayList<>();
    boolean modemCommandsOn = false;
    int modemTimeout = 5;
    String modemDevice = "smd11";

    /**
     * Runs "cat /dev/<modemDevice>" in catShell and parses each output line with parseQcRsrp. Only
     * index 1 of the parsed list is used. With one element or fewer, dlEarfcn keeps its previous
     * value.
     */
    private void queryModem() {
        catShell.E(new String[]{"cat /dev/" + modemDevice}, 1, new eu.chainfire.libsuperuser.c_2.f() {
            @Override
            public void a(final String line) {
                catOutputLines = parseQcRsrp(line);
                if (catOutputLines != null) {
                    if (catOutputLines.size() > 1) {
                        dlEarfcn = StringUtil.toInt(catOutputLines.get(1));
                    }

                    if (dlEarfcn > 0) {
                        // This is dlEarfcn plus 18000, so 1850 gives 19850. A zero or negative
                        // dlEarfcn leaves modemUptimeMs unchanged.
                        modemUptimeMs = dlEarfcn + 18000;
                    }

                }
            }

            @Override
            public void c(final String line) {
                Log.e("SignalCheckProService", "STDERR with root cat shell: " + line);
            }

            @Override
            public void f(int id, final int exitCode) {
                // Any non-zero exit closes the shell and sets catShell to null. The null checks
                // before later queryModem calls then skip it until a shell is opened again.
                if (exitCode != 0) {
                    Log.e("SignalCheckProService", "Error with root cat shell: " + exitCode);
                    try {
                        catShell.N();
                    } catch (Exception f) {
                        Log.e("SignalCheckProService", "rootSessionCat exception: " + f);
                    }
                    Toast.makeText(getApplicationContext(), ("Modem query failed (" + exitCode + "): /dev/" + modemDevice + " is not available."), Toast.LENGTH_LONG).show();
                    catShell = null;
                }
            }
        });
    }

    /**
     * Logs each active SIM's slot, display name, MCC+MNC and carrier name. SubscriptionManager
     * needs API 22 or higher, and a null list is logged as a warning.
     */
    private void logSubscriptions() {
        // Log SubscriptionInfo when API >= 22
        if (sdkVersion >= 22) {
            permissionManager.checkPermissions(Collections.singleton("android.permission.READ_PHONE_STATE"), new PermissionManager.PermissionRequestListener() {

                @SuppressLint("MissingPermission")
                @Override
                public void onPermissionGranted() {
                    try {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
                        List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
                        if (infos != null) {
                            for (int i = 0; i < infos.size(); i++) {
                                SubscriptionInfo info = infos.get(i);
                                Log.d("SignalCheckProService", "[SubscriptionInfo] SIM (" + info.getSimSlotIndex() + "): [" + info.getDisplayName()
                                        + "][" + info.getMcc() + info.getMnc() + "] C:[" + info.getCarrierName() + "]");
                            }
                        } else {
                            Log.w("SignalCheckProService", "[SubscriptionInfo] null");
                        }
                    } catch (Exception e) {
                        Log.w("SignalCheckProService", "[SubscriptionInfo] error: " + e);
                    }
                }

                @Override
                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                    Iterator i = deniedPermissions.iterator();
                    while (i.hasNext()) {
                        DeniedPermission deniedPerm;
                        deniedPerm = (DeniedPermission) i.next();
                        // A toast is shown only while the system may still show a rationale. A
                        // permanently denied permission is only logged.
                        if (deniedPerm.shouldShowRationale()) {
                            Log.w("SignalCheckProService", "PHONE permission denied, SubscriptionInfo blocked");
                            SignalCheckService.this.showToast(getString(R.string.perm_denied_phone));
                        } else {
                            Log.w("SignalCheckProService", "PHONE permission permanently denied, SubscriptionInfo blocked");
                        }
                    }
                }
            });

        } else {
            Log.d("SignalCheckProService", "Unable to access SubscriptionInfo; API <22");
        }

    }

    /**
     * Needs API 26 or higher for the channel lookup, and nc must already be registered with nm.
     * Returns false if notifications are off for the app, if the channel is at IMPORTANCE_NONE, or
     * if its group is blocked on P and above.
     */
    @TargetApi(Build.VERSION_CODES.P)
    boolean canPostNotification(NotificationManager nm, NotificationChannel nc) {
        if (!nm.areNotificationsEnabled()) {
            return false;
        }
        // a channel with IMPORTANCE_NONE is treated as blocked
        if (nm.getNotificationChannel(nc.getId()).getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        // on P and above, check if the group is blocked
        if (sdkVersion >= Build.VERSION_CODES.P) {
            return !nm.getNotificationChannelGroup(nc.getGroup()).isBlocked();
        }
        return true;
    }

    /**
     * Returns true only when limit_notif_dex is on and the Samsung-specific Configuration fields
     * show desktop mode. On devices without those fields the reflection throws, the exception is
     * ignored and the result is false.
     */
    boolean isDexModeLimited() {
        Configuration config = getResources().getConfiguration();
        boolean b = false;
        try {
            // SEM_DESKTOP_MODE_ENABLED is read as a static field, so the argument to its getInt is
            // not used. semDesktopModeEnabled is read from this config instance.
            Class configClass = config.getClass();
            // process only if preference set and desktop mode flags found

            if (prefs.getBoolean("limit_notif_dex", false) && (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(config))) {
                Log.d("SignalCheckProService", "Samsung DeX mode active; limiting notifications");
                b = true;
            }
        } catch (Exception f) {
        }

        return b;
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        appName = getString(R.string.blc_app_name);
        Log.d("SignalCheckProService", "SignalCheck 4.621 onCreate(): PID "
                + android.os.Process.myPid() + ".");

        MyApplication.initialize();

        // getRadioVersion needs API 14. Below that, the Build.RADIO value from the field
        // initializer stays.
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            radioVersion = Build.getRadioVersion();
        }

        PreferenceManager.setDefaultValues(this, getString(R.string.sharedprefsname),
                Context.MODE_PRIVATE, R.xml.preferences, false);
        prefs = getSharedPreferences(getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Initialize mcc/mnc provider table if its schema version changed

        cellMonitor = new CellMonitor(this);
        // The provider table is rebuilt whenever the stored schema number differs from 46210, in
        // either direction. The number is saved only after createProviderDatabase reports success,
        // so a false result forces the rebuild again on the next start.
        boolean forceCreate = (prefs.getInt("dbProvidersVersion", 0) != 46210);

        try {
            if (cellMonitor.createProviderDatabase(forceCreate)) {
                prefsEditor.putInt("dbProvidersVersion", 46210).apply();
            }
        } catch (Exception e) {
            Log.e("SignalCheckProService", "Provider database init: Error, unable to create provider database!");
            // Throwing an Error here aborts onCreate, so the service does not run without the
            // provider database.
            throw new Error("Unable to create provider database");
        }

        dbProviderCount = cellMonitor.countProviders("sid");

        // Caches stamped below 41300, or never stamped (default 0), are deleted once. Writing
        // 46210 afterwards stops the deletion from repeating. This must happen before BslCache is
        // constructed so that it opens a fresh file.
        if (prefs.getInt("dbCacheVersion", 0) < 41300) {
            Log.w("SignalCheckProService", "Cache database created before version 4.13, may include corrupt data! Deleting...");
            deleteDatabase("signalcheck_cache.db");
            prefsEditor.putInt("dbCacheVersion", 46210).apply();
        }

        cellCacheDb = new BslCache(this);
        dbCacheVersionInUse = cellCacheDb.countEntries();

        // Removes the dbLogVersion key whenever it holds a positive value.
        if (prefs.getInt("dbLogVersion", 0) > 0) {
            prefsEditor.remove("dbLogVersion").apply();
        }

        dataUsageTracker = new SiteLogger(this);

        saveRawTone("LTE", R.raw.chimes_sc, "chimes_sc");
        saveRawTone("800", R.raw.venture_sc, "venture_sc");

        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        htcTelephony = getSystemService("htctelephony");

        permissionManager = PermissionManager.getInstance(getApplicationContext());
        broadcaster = LocalBroadcastManager.getInstance(this);

        broadcastIntent = new Intent("com.tortario.signalcheck.UPDATED");
        new Intent("com.tortario.signalcheck.LTE");
        lteLostIntent = new Intent("com.tortario.signalcheck.LTElost");
        band800Intent = new Intent("com.tortario.signalcheck.800");
        band800LostIntent = new Intent("com.tortario.signalcheck.800Lost");
        noSignalIntent = new Intent("com.tortario.signalcheck.Nosignal");
        lteBandIntent = new Intent("com.tortario.signalcheck.lteBand");
        lteCustomIntent = new Intent("com.tortario.signalcheck.lteCustom");
        locationBroadcastIntent = new Intent("com.tortario.signalcheck.nr");
        nr5gLostIntent = new Intent("com.tortario.signalcheck.nrLost");

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        settingsIntent = new Intent(this, SignalCheckActivity.class);
        alarmPendingIntent = PendingIntent.getActivity(this, 0, settingsIntent, 0);

        cdma1xIconRes = R.drawable.signalcheckmono;
        cdmaLastValue = R.drawable.signalcheckmono;

        // Both preferences are stored as strings, and a non-numeric value makes parseInt throw out
        // of onCreate. Priority values above 2 are replaced by 1 before the builders use them.
        gsmSignalLevel = Integer.parseInt(prefs.getString("notification_priority", "0"));
        if (gsmSignalLevel > 2) {
            gsmSignalLevel = 1;
            prefsEditor.putString("notification_priority", "1");
        }

        cellSignalLevel = Integer.parseInt(prefs.getString("notification_visibility", "1"));

        // Groups and channels exist only from O. On older versions the channel ids given to the
        // builders below are ignored. Groups are created before the channels that name them.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // group
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("01_statusbar", "Status Bar Icons"));
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("02_alerts", "Alerts"));

            // delete stale notification channels whose ids start with "213"
            for (int i = 0; i < notificationManager.getNotificationChannels().size(); i++) {
                if (notificationManager.getNotificationChannels().get(i).getId().startsWith("213")) {
                    Log.w("SignalCheckProService", "Deleting stale notification channel "
                            + notificationManager.getNotificationChannels().get(i).getId() + "..");
                    notificationManager.deleteNotificationChannel(notificationManager.getNotificationChannels().get(i).getId());
                }
            }

            // channels
            NotificationChannel channelMobile = new NotificationChannel("01_scpMain", "Main Icon", NotificationManager.IMPORTANCE_LOW);
            channelMobile.enableLights(false);
            channelMobile.enableVibration(false);
            channelMobile.setDescription("Persistent icon displaying realtime connection info");
            channelMobile.setShowBadge(false);
            channelMobile.setGroup("01_statusbar");
            notificationManager.createNotificationChannel(channelMobile);

            NotificationChannel cdmaChannel = new NotificationChannel("02_scp1x", "CDMA 1X Icon", NotificationManager.IMPORTANCE_LOW);
            cdmaChannel.enableLights(false);
            cdmaChannel.enableVibration(false);
            cdmaChannel.setDescription("Persistent icon displaying realtime 1X info");
            cdmaChannel.setShowBadge(false);
            cdmaChannel.setGroup("01_statusbar");
            notificationManager.createNotificationChannel(cdmaChannel);

            alertChannel = new NotificationChannel("11_noSignal", "No Mobile Signal", NotificationManager.IMPORTANCE_DEFAULT);
            alertChannel.setDescription("Mobile connection lost");
            alertChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(alertChannel);

            channelLocation = new NotificationChannel("21_lteLost", "LTE Lost", NotificationManager.IMPORTANCE_DEFAULT);
            channelLocation.setDescription("LTE connection lost");
            channelLocation.setGroup("02_alerts");
            notificationManager.createNotificationChannel(channelLocation);

            channelSites = new NotificationChannel("23_lteBand", "LTE Band", NotificationManager.IMPORTANCE_DEFAULT);
            channelSites.setDescription("LTE connection made to selected band(s)");
            channelSites.setGroup("02_alerts");
            notificationManager.createNotificationChannel(channelSites);

            channelWifi = new NotificationChannel("24_lteCustom", "LTE Custom Trigger", NotificationManager.IMPORTANCE_DEFAULT);
            channelWifi.setDescription("LTE connection made to selected matching pattern");
            channelWifi.setGroup("02_alerts");
            notificationManager.createNotificationChannel(channelWifi);

            channelAlarm = new NotificationChannel("31_800Lost", "1x800 Lost", NotificationManager.IMPORTANCE_DEFAULT);
            channelAlarm.setDescription("CDMA 1x800 connection lost");
            channelAlarm.setGroup("02_alerts");
            notificationManager.createNotificationChannel(channelAlarm);

            channelService = new NotificationChannel("32_800Found", "1x800 Found", NotificationManager.IMPORTANCE_DEFAULT);
            channelService.setDescription("CDMA 1x800 connection made");
            channelService.setGroup("02_alerts");
            notificationManager.createNotificationChannel(channelService);

            defaultChannel = new NotificationChannel("18_5gLost", "5G Lost", NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setDescription("5G-NR connection lost");
            defaultChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(defaultChannel);

            alertsChannel = new NotificationChannel("19_5gFound", "5G Found", NotificationManager.IMPORTANCE_DEFAULT);
            alertsChannel.setDescription("5G-NR connection found");
            alertsChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(alertsChannel);
        }

        // the builders can now be created
        cdmaMeter = new NotificationCompat.Builder(this, "01_scpMain");
        cdmaMeter.q(cdma1xIconRes);
        cdmaMeter.i(alarmPendingIntent);
        cdmaMeter.j("Status Icon");

        cdmaMeter.w(cellSignalLevel);
        cdmaMeter.k("SignalCheck");
        cdmaMeter.p(gsmSignalLevel);
        cdmaMeter.o(true);
        cdmaMeter.x(0);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            cdmaMeter.f("status");
        }

        // a second icon
        builder1x = new NotificationCompat.Builder(this, "02_scp1x");
        builder1x.q(cdmaLastValue);
        builder1x.i(alarmPendingIntent);
        builder1x.j("1X Icon");

        builder1x.w(cellSignalLevel);
        builder1x.k("SignalCheck");
        builder1x.p(gsmSignalLevel);
        builder1x.o(true);
        builder1x.x(0);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder1x.f("status");
        }

        // Set up notification builders for alerts
        builderLteLost = new NotificationCompat.Builder(this, "21_lteLost");
        builderLteLost.i(alarmPendingIntent);

        builder800Lost = new NotificationCompat.Builder(this, "31_800Lost");
        builder800Lost.i(alarmPendingIntent);

        builder800Found = new NotificationCompat.Builder(this, "32_800Found");
        builder800Found.i(alarmPendingIntent);

        alertBuilder = new NotificationCompat.Builder(this, "11_noSignal");
        alertBuilder.i(alarmPendingIntent);

        builderLteBand = new NotificationCompat.Builder(this, "23_lteBand");
        builderLteBand.i(alarmPendingIntent);

        builderLteCustom = new NotificationCompat.Builder(this, "24_lteCustom");
        builderLteCustom.i(alarmPendingIntent);

        builder5gLost = new NotificationCompat.Builder(this, "18_5gLost");
        builder5gLost.i(alarmPendingIntent);

        builder5gFound = new NotificationCompat.Builder(this, "19_5gFound");
        builder5gFound.i(alarmPendingIntent);

        // These registrations pair with the unregister calls in onDestroy on the same broadcaster.
        broadcaster.registerReceiver(locationReceiver, new IntentFilter("com.tortario.signalcheck.location"));

        broadcaster.registerReceiver(powerConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        broadcaster.registerReceiver(powerDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        broadcaster.registerReceiver(powerLow, new IntentFilter(Intent.ACTION_BATTERY_LOW));

        // handle starting in foreground mode depending on version
        if ((sdkVersion >= Build.VERSION_CODES.O) ||
                ((sdkVersion >= Build.VERSION_CODES.KITKAT) && prefs
                        .getBoolean("enable_background_service", true))) {
            // This comes after the channels and cdmaMeter are set up because on O and above the
            // notification must name an existing channel ("01_scpMain"). The id is a resource id,
            // which is never zero, as startForeground requires.
            startForeground(R.integer.notif_main, cdmaMeter.b());
            alwaysShowMain = true;
        } else {
            stopForeground(true);
            alwaysShowMain = false;
        }

        // Open a shell for /dev/ interaction
        if (prefs.getBoolean("enable_modem_commands", false)) {
            openModemCatShell();
            // openModemCatShell may leave catShell null, and queryModem dereferences it, hence the
            // check. modemCommandsOn is set even then, so onStartCommand does not open the shells
            // a second time.
            if (catShell != null) {
                queryModem();
            }
            openModemEchoShell();
            modemCommandsOn = true;
        } else {
            modemCommandsOn = false;
        }
    }

    @Override
    public void onDestroy() {
        if (phoneSignalListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneSignalListener, PhoneStateListener.LISTEN_NONE);
        }

        if (locationReceiver != null) {
            broadcaster.unregisterReceiver(locationReceiver);
        }

        if (powerConnectedReceiver != null) {
            broadcaster.unregisterReceiver(powerConnectedReceiver);
        }
        if (powerDisconnectedReceiver != null) {
            broadcaster.unregisterReceiver(powerDisconnectedReceiver);
        }

        if (powerLow != null) {
            broadcaster.unregisterReceiver(powerLow);
        }

        // The widget is switched to the gray layout with the service-off marker visible. cancelAll
        // then clears both status icons and any alerts still shown.
        RemoteViews updateViewGray = new RemoteViews(getPackageName(),
                R.layout.widgetgray_layout);
        ComponentName thisWidget = new ComponentName(this,
                SignalCheckWidgetProvider.class);
        updateViewGray.setViewVisibility(R.id.widgetServiceOff, View.VISIBLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(thisWidget, updateViewGray);

        notificationManager.cancelAll();

        if (rootShell != null) {
            rootShell.F();
        }
        if (catShell != null) {
            catShell.N();
        }
        Mint.closeSession(getApplication());
        super.onDestroy();
    }

    /**
     * Each call registers a new SignalStateListener for signal strength, data activity, data
     * connection, call and service state changes. START_STICKY asks the system to recreate the
     * service after it is killed. The intent is never read, so a restart with a null intent needs
     * no handling here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        phoneSignalListener = new SignalStateListener();
        final int signalEvents = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE;
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneSignalListener, signalEvents);

        // Turning the preference off closes both shells and clears modemCommandsOn. Turning it
        // back on then reopens them on the next start command.
        if (prefs.getBoolean("enable_modem_commands", false)) {
            if (!modemCommandsOn && prefs.getBoolean("enable_modem_commands", false)) {
                openModemCatShell();
                if (catShell != null) {
                    queryModem();
                }
                openModemEchoShell();
                modemCommandsOn = true;
            }
        } else {
            try {
                if (rootShell != null) {
                    rootShell.I();
                }
                if (catShell != null) {
                    catShell.N();
                }
            } catch (Exception e) {
                Log.e("SignalCheckProService", "rootSession onStart exception: " + e);
            }
            modemCommandsOn = false;
        }

        // These settings are read after any shell opening above. A shell opened in this call, or
        // in onCreate, uses the values held before this call, starting from "smd11" and 5.
        modemTimeout = StringUtil.toInt(prefs.getString("modem_timeout", "5"));
        modemDevice = prefs.getString("modem_device", "smd11");
        return START_STICKY;
    }

    /**
     * Returns true when idx is 1 or more and the alertchan_made_lteband set contains "lteall" or
     * "lte" + idx, for example "lte41" for idx 41. A missing set or an idx below 1 returns before
     * the lteBandHit extra is set. Otherwise the extra is set even when no alert follows.
     */
    boolean alertOnLteBand(int idx) {
        String strHit;
        // Alert on specified LTE band
        Set<String> sites = prefs.getStringSet("alertchan_made_lteband",
                null);
        if (idx < 1 || sites == null) {
            return false;
        }

        broadcastIntent.putExtra("lteBandHit", idx);

        if (sites.contains("lteall")) {
            return true;
        }
        strHit = "lte" + idx;
        if (sites.contains(strHit)) {
            return true;
        }
        return false;
    }


    /**
     * The comma-separated entries are tried in order, and the first hit wins and is put into the
     * lteCustomHit extra. A null or empty condition gives false. String.split drops trailing empty
     * entries, so "a,b," is treated as "a,b".
     */
    boolean alertOnLteCustom(String condition) {
        if (TextUtils.isEmpty(condition)) {
            return false;
        }
        String[] conditions = condition.split(",");
        for (int i = 0; i < conditions.length; i++) {
            // positive lookups
            if (StringUtil.matches(currentLteInfo, conditions[i])) {
                Log.d("SignalCheckProService", "alertOnLteCustom: hit on string #" + i + ": [" + conditions[i] + "]");
                broadcastIntent.putExtra("lteCustomHit", conditions[i]);
                return true;
            }
            // negative lookup: start with '!', have at least two chars, and not find match
            if (conditions[i].startsWith("!") && (conditions[i].length() > 1) && !StringUtil.matches(currentLteInfo, conditions[i].substring(1))) {
                Log.d("SignalCheckProService", "alertOnLteCustom: negative hit on string #" + i + ": [" + conditions[i] + "]");
                broadcastIntent.putExtra("lteCustomHit", conditions[i]);
                return true;
            }
        }

        return false;
    }
}

/*
 * Runs as a long-lived Android service that turns telephony callbacks into display text, meter
 * values, notifications, widget views, alerts and optional database rows. onStartCommand registers
 * SignalStateListener. Its onSignalStrengthsChanged pass reads the legacy cell location,
 * positional tokens from SignalStrength.toString() and the CellInfo list. The read*Cells helpers
 * then overwrite shared fields, but only with in-range values. The same pass builds the text for
 * each technology, guesses LTE bands from GCI layouts, fills the single reused broadcastIntent and
 * arms alert counters. It then calls logCellRecords, updateNotifications, updateWidget and
 * checkNewSite before sending the local broadcast. onCreate must run first: it builds the
 * databases, channels, notification builders, receivers and optional root shells that the
 * callbacks use.
 */
package com.tortario.signalcheck;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import eu.chainfire.libsuperuser.Shell;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Service that turns each SignalStrength update into display text, broadcast extras, notification
 * text and alerts. Most state lives in fields so one pass can compare against the previous one.
 * Many fields are read before they are rewritten in the same pass, so their values on entry are
 * the ones from the previous update.
 * <p>
 * It listens for phone state callbacks and broadcasts the resulting signal status.
 * <p>
 * It also draws the home-screen widget from the cached signal fields below, raises the
 * no-signal alert, and writes modem queries through a root shell. Signal values are kept as
 * positive magnitudes and shown with a leading minus, so 95 appears as "-95".
 * <p>
 * Holds the latest radio readings between calls. The read methods overwrite a field only when the
 * new value passes its range check, so a field keeps its previous valid value when a cell reports
 * something out of range.
 */
public class SignalCheckService extends Service {
    String operatorName;
    String operatorNumeric;
    PendingIntent alarmPendingIntent;
    String simOperatorName;
    String simOperatorNumeric;
    String networkTypeText;
    NotificationCompat.BigTextStyle bigTextStyle;
    String dataStateText;
    String nrCellText;
    String cdmaText;
    String gsmText;
    String cdmaSiteText;
    int notificationId1x;
    int notificationIdLte;
    String evdoText;
    int notificationId800;
    int notificationId5g;
    int dataNetworkType;
    PermissionManager permissionManager;
    CellLocation cellLocation;
    CdmaCellLocation cdmaCellLocation;
    GsmCellLocation gsmCellLocation;
    String nrBandText;
    String nrArfcnText;
    SiteLogger siteLogger;
    ProviderDatabase providerDatabase;
    String lteBandText;
    String gsmBandText;
    LocalBroadcastManager broadcaster;
    String wcdmaText;
    int nrLostCount;
    SignalStateListener phoneSignalListener;
    int nrFoundCount;
    String lteCellText;
    String gsmCellText;
    String alertMessage800;
    String lowSignalMessage;
    private Object htcTelephony;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PowerConnected powerConnectedReceiver;
    String carrierLabel;
    PowerDisconnected powerDisconnectedReceiver;
    PowerLow powerLowReceiver;
    Intent settingsIntent;
    String wifiText;
    TelephonyManager telephonyManager;
    String[] bandNames;
    String networkOperator;
    NotificationManager notificationManager;
    /**
     * Build constants are captured once per instance and used in the version branches and the
     * diagnostics text. The API-level branches in this class compare against sdkVersion rather
     * than reading Build again.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String osRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    final String deviceModel = Build.MODEL;
    /**
     * Starts from Build.RADIO. On API 14+ onCreate replaces it with Build.getRadioVersion(), and
     * only the diagnostics text shows it.
     */
    String radioVersion = Build.RADIO;
    String deviceInfo = "";
    String phoneType = "";
    int signalLevel1x = 0;
    int meter1xValue = 0;
    int meterEvdoValue = 0;
    int meterLteValue = 0;
    int meterWifi = 0;
    int meterGsmValue = 0;
    String dataActivityText = "";
    int sid = 0;
    int nid = 0;
    int bid = 0;
    int cdmaLatitude = 0;
    int cdmaLongitude = 0;
    int cdmaEcio = 0;
    double cdmaEcioDb = 0.0;
    int evdoEcio = 0;
    double evdoEcioDb = 0.0;
    int evdoSnr = 0;
    /**
     * 999 marks "no reading" for the LTE values. The range checks in this class reject it, so a
     * 999 produces no label and no meter, the same as a missing value.
     */
    int lteRsrp = 999;
    String lteRsrpText = "";
    int lteRsrq = 999;
    int lteRssnr = 999;
    String lteRssnrText = "";
    int lteCqi = 999;
    double lteSnrDb = 999.0;
    String lteCqiText = "";
    int lteTimingAdvance = 999;
    String lteTimingAdvanceText = "";
    int lteCi = 0;
    int lteTac = 0;
    int lteEarfcn = -1;
    String lteCellIdText = "";
    String lteEnbText = "";
    String lteSectorText = "";
    String ltePlmnText = "";
    String lteDetailText = "";
    String lteStatus = "[No LTE]";
    String lteSignalStatus = "[No LTE]";
    String gsmDetailText = "";
    int wifiRssi = 0;
    int wifiLinkSpeed = 0;
    int wifiFrequency = 0;
    String wifiSsid = "N/A";
    String evdoNotificationText = "";
    String lteNotificationText = "";
    String gsmNotificationText = "";
    String wifiNotificationText = "";
    boolean isRoaming = false;
    boolean isCdma = false;
    boolean isEvdo = false;
    boolean isGsm = false;
    boolean isWcdma = false;
    boolean isNr = false;
    boolean firstRun = true;
    int lastSid = 0;
    int lastNid = 0;
    int lastBid = 0;
    int lastLteCi = -1;
    String lastLteBandText = "";
    int gsmLac = 0;
    int gsmCid = 0;
    int gsmPsc = 0;
    int gsmRssi = 0;
    String gsmLacText = "";
    String gsmCidText = "";
    int gsmAsu = 0;
    String wcdmaDetailText = "";
    String gsmSignalText = "";
    String cdmaSignalText = "";
    String evdoSignalText = "";
    String lteSignalText = "";
    String nrSignalText = "";
    int nrRsrp = 999;
    String apMac = "";
    String dataActivity = "Unknown";
    String dataState = "Unknown";
    int registeredCellCount = 0;
    int neighborCellCount = 0;
    double siteLatitude = 0.0;
    double siteLongitude = 0.0;
    boolean siteLocated = false;
    int lteMcc = 0;
    int lteMnc = 0;
    String lteMccMncText = "";
    String lteTechLabel = "LTE";
    List<CellInfo> cellInfoList = null;
    String lteSsDump = "";
    /**
     * Recomputed by checkNewSite just before each logSites call. While it is true, logSites skips
     * the LTE row but still writes the CDMA and GSM rows.
     */
    boolean logsDisabled = true;
    boolean sprintSite = false;
    boolean alarmEnabled = false;
    boolean notifyEnabled = false;
    int lteSsCellCount = 0;
    int wifiBandwidth = -1;
    int lastCellSample = 0;
    int lastLacSample = 0;
    String wcdmaCellDump = "";
    String wcdmaStatus = "[No WCDMA]";
    String gsmCellDump = "";
    int wcdmaMcc = 0;
    int wcdmaMnc = 0;
    double lteBandwidthMhz = 0.0;
    String bandwidthText = "";
    String caBandwidthText = "";
    String cdmaStatus = "[No LTE]";
    String cdmaCellDump = "";
    String gsmStatus = "[No GSM]";
    String gsmPrefixText = "";
    boolean cdmaSiteValid = false;
    String evdoSectorText = "";
    final List lteCellList = new ArrayList<>();
    final List alertHistory = new ArrayList<>();
    boolean cellPrinted = false;
    String nrCellDump = "";
    int nrCellCount = 0;
    String nrStatus = "";
    int nrMcc = 0;
    int nrMnc = 0;
    int lastSiteRssi = -1;
    long lastSiteTime = -1L;
    String nrCellGlobalId = "";
    int nrTac = -1;
    int nrArfcn = 0;
    int nrBand = 0;
    int minRsrp = 999;
    int nrSsRsrp = 999;
    int minRssnr = 999;
    int minCqi = 999;
    int minGsmRssi = 999;
    int minCdmaDbm = 999;
    int minEvdoDbm = 999;
    String nrPrefixText = "";
    String nrTechLabel = "5G-NR";
    boolean wifiLogged = false;
    boolean cellLogged = false;
    boolean logRunning = false;
    String logText = "";
    int logCount = 0;
    String logFileName = "";
    String logMessage = "";
    String logDirectory = "";
    boolean logInProgress = false;
    int siteCount = 0;
    double lastLatitude = 0.0;
    double lastLongitude = 0.0;
    double locationLatitude = 0.0;
    double locationLongitude = 0.0;
    double gpsAccuracy = 0.0;
    String iconStyle = "";
    String icon1xStyle = "";
    String icon1xName = "";
    boolean site4G = false;
    boolean site5G = false;
    boolean alertsEnabled = true;
    String notificationColorMode = "";
    String lteIconType = "";
    String alertSummary = "";
    /**
     * Vibration patterns in milliseconds, alternating pause and buzz and starting with a zero
     * delay. They are handed to the alert builders only below API 26; from API 26 on, the
     * notification channel controls vibration.
     */
    final long[] vibratePattern800Lost = {0L, 100L, 50L, 100L, 50L, 100L};
    final long[] vibratePatternLteLost = {0L, 300L, 150L, 300L};
    final long[] vibratePattern800 = {0L, 150L, 50L, 150L};
    final long[] vibrateLongPattern = {0L, 200L, 100L, 200L};
    boolean alertActive = false;
    boolean alerted5GLost = false;
    boolean alerted800Lost = false;
    boolean alarmShown = false;
    /**
     * Fallback tone URIs. saveRawTone's scan callback replaces them with the content URIs of the
     * bundled tones. It also seeds the tone preferences, but only when those are still unset.
     */
    String toneLteDefault = "content://settings/system/notification_sound";
    String tone800Default = "content://settings/system/notification_sound";
    int lost800Count = 0;
    /**
     * Counts consecutive no-signal passes in checkNoSignalAlert. updateNotifications posts the
     * no-signal alert only when it equals 1, so one outage produces one alert.
     */
    int alertFlags = 0;
    int notificationColor = 0;
    String cacheA = "";
    String cacheB = "";
    String cacheLocation = "";
    String cacheLocationAlarm = "";
    String dataSuffix = "";
    String lastAlertText = "";
    String wifiBandText = "";
    int scanIndex = 0;
    String userInfo = "";
    boolean activatedModemCommands = false;
    String updatedInfo = "";
    boolean locationAlert = false;
    boolean alarmSet = false;
    int locationAlertInterval = 0;
    int locationAlarmRepeat = 0;
    int locationAlarmTimeout = 0;
    boolean optExit = false;
    boolean penaltyIP = false;
    int networkCode = 0;
    int timeOutModem = 0;
    int locationAlarmFlags = 0;
    /**
     * Holds the most recent parsed $QCRSRP reply from the cat shell. Element 1 is read as the
     * downlink EARFCN, and element index*3+1 is appended to LTE neighbor lines. Any output line
     * that is not a reply sets it to null.
     */
    List<String> modemOutputLines = new ArrayList<>();
    boolean modemCommandRunning = false;
    int commandTimeout = 5;
    /**
     * Device node under /dev/ that both root shells address. onCreate and onStartCommand replace
     * it from the modem_device preference before any shell opens.
     */
    String modemDevice = "smd11";
    /**
     * Local-broadcast receiver for device location fixes, registered in onCreate and unregistered
     * in onDestroy. Its coordinates feed the site and trail rows, the location text and the
     * position-based neighbor note lookups.
     */
    private final BroadcastReceiver locationReceiver;

    /**
     * locationReceiver is final, so it has to be assigned here in the constructor and not in
     * onCreate.
     */
    public SignalCheckService() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SignalCheckPowerConn", "recPower source connected..");
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(com.tortario.signalcheck.R.string.sharedprefsname),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Intent locServiceIntent = new Intent(context, SignalCheckLocService.class);
                if (sharedPreferences.getBoolean("enable_location_service_powerconnected", false)) {
                    editor.putBoolean("enable_location_service", true).apply();
                    if (MyApplication.isActivityVisible() && !MyApplication.isServiceRunning(context, SignalCheckLocService.class)) {
                        context.startService(locServiceIntent);
                        Toast.makeText(context, "SignalCheck Location Service started.", Toast.LENGTH_SHORT).show();
                    }
                }
                if (sharedPreferences.getBoolean("enable_log_sites_powerconnected", false)) {
                    editor.putBoolean("log_sites", true).apply();
                    if (MyApplication.isActivityVisible()) {
                        Toast.makeText(context, "SignalCheck Site Logger enabled.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Stores the fix carried by a location broadcast. A missing key reads as 0.0, and a zero
        // latitude or longitude later turns off the trail rows, the location text and the
        // position-based neighbor notes.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with no extras leaves the previous fix in place and does not zero it.
                if (intent.getExtras() != null) {
                    locationLatitude = intent.getDoubleExtra("locLat", 0.0);
                    locationLongitude = intent.getDoubleExtra("locLong", 0.0);
                    gpsAccuracy = intent.getDoubleExtra("locAcc", 0.0);
                    // Round coordinates to six decimal places
                    locationLatitude = Math.round(locationLatitude * 1E06) / 1E06;
                    // Math.round(-73987654.32) is -73987654, so a longitude of -73.98765432 is
                    // stored as -73.987654.
                    locationLongitude = Math.round(locationLongitude * 1E06) / 1E06;
                }
            }
        };
    }

    /**
     * Builds the Wi-Fi description from the current connection and the scan results, stores it in
     * wifiText and meterWifi, and stages both in broadcastIntent. Returns the short notification
     * fragment, such as "MyNet: -60  ". The caller must set wifiRssi to the RSSI magnitude before
     * calling, because the text and the meter read it.
     */
    private String updateWifiInfo(WifiManager wifiManager) {
        wifiSsid = wifiManager.getConnectionInfo().getSSID();
        // The link speed is kept as a magnitude. A speed of 0 is treated further down as unknown
        // and drops the speed, standard and width text.
        wifiLinkSpeed = Math.abs(wifiManager.getConnectionInfo().getLinkSpeed());
        try {
            apMac = wifiManager.getConnectionInfo().getBSSID();
        } catch (NullPointerException e) {
            apMac = "NULL";
        }
        String ipAddress = "\nIP: " + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        if (ipAddress.length() < 7) {
            ipAddress = "";
        }
        // Frequency and width are reset first. A failed or empty scan therefore leaves 0 and -1,
        // which the text below treats as unknown.
        boolean found = false;
        wifiFrequency = 0;
        wifiBandwidth = -1;
        try {
            // Look up the connected access point in the scan results for its frequency and channel width
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Stops at the first scan entry whose BSSID equals apMac. A null apMac throws inside
            // the try; the exception is logged and the reset values remain.
            for (int i = 0; !found && i < scanResults.size(); i++) {
                if (apMac.equals(scanResults.get(i).BSSID)) {
                    wifiFrequency = scanResults.get(i).frequency;
                    // channelWidth is read only on API 23+. Older versions keep -1 and fall back
                    // to the width estimated from the link speed.
                    if (sdkVersion >= 23) {
                        wifiBandwidth = scanResults.get(i).channelWidth;
                    }
                    found = true;
                }
            }
        } catch (Exception e) {
            Log.w("SignalCheckProService", "Exception obtaining Wi-Fi frequency: " + e);
        }
        // On API 21+ the connection's own frequency replaces the scan value, even when no scan
        // entry matched the BSSID.
        if (sdkVersion >= 21) {
            wifiFrequency = wifiManager.getConnectionInfo().getFrequency();
        }
        String wifiChannel;
        // Example: 5180 MHz gives "\nChannel: 36 (5180 MHz)". A frequency missing from
        // frequencyToChannel's table gives channel 0 but still shows the MHz value.
        if (wifiFrequency > 0) {
            wifiChannel = "\nChannel: " + frequencyToChannel(wifiFrequency) + " (" + wifiFrequency + " MHz)";
        } else {
            wifiChannel = "\nChannel: Unknown";
        }
        // Estimate the 802.11 standard and channel width from the link speed
        String modeText;
        String defaultWidthText;
        switch (wifiLinkSpeed) {
            case 1:
            case 2:
            case 5:
            case 11:
                modeText = " (b)";
                defaultWidthText = " @ 20 MHz";
                break;
            case 6:
            case 9:
            case 12:
            case 18:
            case 24:
            case 36:
            case 48:
                // For the 6 to 48 Mbps rates, a frequency above 4900 MHz gives (a) and anything
                // lower gives (g). For example, 24 Mbps at 2437 MHz gives " (g)" and " @ 20 MHz".
                modeText = wifiFrequency > 4900 ? " (a)" : " (g)";
                defaultWidthText = " @ 20 MHz";
                break;
            case 54:
                // 54 Mbps on 5 GHz is labelled (a/n) with no width estimate. On 2.4 GHz it stays
                // (g) at 20 MHz.
                if (wifiFrequency > 4900) {
                    modeText = " (a/n)";
                    defaultWidthText = "";
                } else {
                    modeText = " (g)";
                    defaultWidthText = " @ 20 MHz";
                }
                break;
            case 7:
            case 13:
            case 20:
            case 22:
            case 26:
            case 29:
            case 39:
            case 43:
            case 52:
            case 58:
            case 59:
            case 64:
            case 65:
            case 72:
                modeText = " (n)";
                defaultWidthText = " @ 20 MHz";
                break;
            case 15:
            case 27:
            case 30:
            case 41:
            case 45:
            case 60:
            case 81:
            case 90:
            case 108:
            case 120:
            case 122:
            case 135:
            case 150:
                // These rates are taken as 40 MHz (n) links. For example, 150 Mbps gives " (n)"
                // and " @ 40 MHz" unless the scan reported a width, which wins below.
                modeText = " (n)";
                defaultWidthText = " @ 40 MHz";
                break;
            case 14:
                modeText = " (b/n)";
                defaultWidthText = "";
                break;
            default:
                modeText = "";
                defaultWidthText = "";
                break;
        }
        String standardText = "";
        // The switch result is kept only up to 150 Mbps. Above that, the rate alone decides: 151
        // to 720 gives (ac), 721 to 1300 gives no standard, and above 1300 gives (ax). All three
        // cases clear the width estimate, so 433 Mbps shows " (ac)" and a width only if the scan
        // reported one.
        if (wifiLinkSpeed > 1300) {
            standardText = " (ax)";
            defaultWidthText = "";
        } else if (wifiLinkSpeed > 720) {
            defaultWidthText = "";
        } else if (wifiLinkSpeed <= 150) {
            standardText = modeText;
        } else {
            standardText = " (ac)";
            defaultWidthText = "";
        }
        // Reported channel width (ScanResult.CHANNEL_WIDTH_*) takes precedence over the estimate
        String widthText;
        switch (wifiBandwidth) {
            case ScanResult.CHANNEL_WIDTH_20MHZ:
                widthText = " @ 20 MHz";
                break;
            case ScanResult.CHANNEL_WIDTH_40MHZ:
                widthText = " @ 40 MHz";
                break;
            case ScanResult.CHANNEL_WIDTH_80MHZ:
                widthText = " @ 80 MHz";
                break;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
                widthText = " @ 160 MHz";
                break;
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                widthText = " @ 80+80 MHz";
                break;
            default:
                // An unknown or unread width (-1) falls back to the estimate from the link-speed
                // switch, which may be empty.
                widthText = defaultWidthText;
                break;
        }
        // Example with speed 0: "Connected to: MyNet\nRSSI: -60 dBm \nChannel: 6 (2437 MHz)"
        // followed by the IP line. Speed, standard and width are all omitted.
        if (wifiLinkSpeed == 0) {
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm " + wifiChannel + ipAddress;
        } else {
            // Example: 150 Mbps at 5180 MHz with a reported 20 MHz width gives "...RSSI: -60 dBm,
            // Speed: 150 Mbps (n)\nChannel: 36 (5180 MHz) @ 20 MHz" followed by the IP line.
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm, Speed: " + wifiLinkSpeed + " Mbps"
                    + standardText + wifiChannel + widthText + ipAddress;
        }
        // Meter percentage, e.g. -70 dBm becomes 60%
        meterWifi = 200 - wifiRssi * 2;
        wifiNotificationText = wifiSsid + ": -" + wifiRssi + "  ";
        // The extras are only staged here. The caller puts the same values again and sends
        // broadcastIntent later in the pass.
        broadcastIntent.putExtra("textViewWifiValue", wifiText);
        broadcastIntent.putExtra("meterWifiValue", meterWifi);
        return wifiNotificationText;
    }

    /**
     * Overwrites the CDMA and EV-DO signal fields from each registered CellInfoCdma, so the last
     * registered entry wins. A field whose reading is out of range keeps its previous value. This
     * runs after the positional parse of the SignalStrength text, so valid cell values replace
     * those tokens. Despite the API 17 annotation it does nothing below API 24. With no registered
     * CDMA entry the dump is emptied but cdmaStatus keeps its previous text.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readCdmaCellInfo() {
        if (sdkVersion >= Build.VERSION_CODES.N && cellInfoList != null) {
            try {
                cdmaCellDump = "";
                int cdmaCellCount = 0;
                for (int cdmaCellLoop = 0; cdmaCellLoop < cellInfoList.size(); cdmaCellLoop++) {
                    if (cellInfoList.get(cdmaCellLoop) instanceof CellInfoCdma && cellInfoList.get(cdmaCellLoop).isRegistered()) {
                        cdmaCellCount++;
                        try {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfoList.get(cdmaCellLoop);
                            CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
                            // Values outside the valid range or unavailable are ignored
                            int cdmaDbmValue = Math.abs(cellSignalStrength.getCdmaDbm());
                            // The dBm value is kept as a magnitude, so -85 is stored as 85.
                            // Magnitudes outside 30–120 keep the prior value.
                            if (cdmaDbmValue >= 30 && cdmaDbmValue <= 120) {
                                cdmaRssi = cdmaDbmValue;
                            }
                            int cdmaEcioValue = Math.abs(cellSignalStrength.getCdmaEcio());
                            if (cdmaEcioValue < Integer.MAX_VALUE) {
                                cdmaEcio = cdmaEcioValue;
                            }
                            int evdoDbmValue = Math.abs(cellSignalStrength.getEvdoDbm());
                            if (evdoDbmValue >= 30 && evdoDbmValue <= 120) {
                                evdoRssi = evdoDbmValue;
                            }
                            int evdoEcioValue = Math.abs(cellSignalStrength.getEvdoEcio());
                            if (evdoEcioValue < Integer.MAX_VALUE) {
                                evdoEcio = evdoEcioValue;
                            }
                            int evdoSnrValue = Math.abs(cellSignalStrength.getEvdoSnr());
                            if (evdoSnrValue < Integer.MAX_VALUE) {
                                evdoSnr = evdoSnrValue;
                            }
                            cellSignalStrength.toString();
                            // Each dump entry is tagged with its list index, for example "[R2]:
                            // ...", and the dump appears under "Last CDMA Cells" in the
                            // diagnostics text.
                            cdmaCellDump = cdmaCellDump + "[R" + cdmaCellLoop + "]: " + cellInfoCdma.getCellSignalStrength().toString() + "\n\n";
                            // The status carries the number of registered CDMA entries seen so
                            // far, for example "[SSCdma OK][1R]".
                            cdmaStatus = "[SSCdma OK][" + cdmaCellCount + "R]";
                        } catch (Exception e) {
                            // A failure on one entry marks the status and the loop continues with
                            // the next entry. The outer catch covers failures while walking the
                            // list itself.
                            Log.e("SignalCheckProService", "Exception reading CellInfoCdma information via API 17+.", e);
                            cdmaStatus = "[SSCdma Exception]";
                        } catch (Error er) {
                            Log.e("SignalCheckProService", "Error reading CellInfoCdma information via API 17+.", er);
                            cdmaStatus = "[SSCdma Error]";
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SignalCheckProService", "Exception checking API 17 CDMA info... " + e);
                cdmaStatus = "[SSCdma Exception]";
            }
        } else {
            cdmaStatus = "[SSCdma cInfo null or Pre-7.0]";
        }
    }
    String operatorShortName;
    SiteLogger siteNotes;
    String lteGci;
    PowerLow powerLow;
    NotificationChannel notificationChannel;

    int meterEvdo = 0;

    String dataTech = "";
    int lteAsu = 999;

    String lteSsStatus = "[No LTE]";
    int cdmaNid = 0;
    int cdmaBid = -1;
    int gsmCidRaw = 0;

    String displayText1 = "";
    int dlEarfcn = 0;
    String wcdmaSsText = "";
    String gsmPscHex = "";
    int meterNr = 0;
    long nrNci = -1L;
    String nrNciHex = "";
    int nrRssi = 999;
    int nrSsRsrq = 999;
    int nrSsSinr = 999;
    int nrCsiRsrp = 999;
    int nrCsiRsrq = 999;
    int nrCsiSinr = 999;
    String nrLabel = "5G-NR";

    /**
     * Base station position in degrees, decoded from CdmaCellLocation, or 0.0 when unknown. It
     * feeds the address lookup, the CDMA site row, the CDMA trail row and the "cdmaLat"/"cdmaLong"
     * extras.
     */
    double bslLatitude = 0.0;
    double bslLongitude = 0.0;

    String lteSiteNote = "";
    boolean wasNr = false;

    /**
     * Copies identity and signal values from each registered CellInfoGsm into the shared GSM
     * fields, accepting each value only inside its range. It is called before readWcdmaCells,
     * which writes the same fields, so a registered WCDMA entry takes precedence. It does nothing
     * below API 24. With no registered GSM entry the dump is emptied and gsmStatus keeps its
     * previous text.
     */
    @TargetApi(17)
    private void readGsmCells()
    {
        if (sdkVersion >= 24 && cellInfoList != null)
        {
            try {
                gsmCellDump = "";
                int flagCount = 0;
                for (int i = 0; i < cellInfoList.size(); i += 1) {

                    if (cellInfoList.get(i) instanceof CellInfoGsm) {
                        if (cellInfoList.get(i).isRegistered()) {
                            flagCount += 1;

                            try {
                                final CellInfoGsm gsm = (CellInfoGsm) cellInfoList.get(i);
                                final CellIdentityGsm identityGsm = gsm.getCellIdentity();
                                final CellSignalStrengthGsm gsmSs = gsm.getCellSignalStrength();

                                // LAC 1–65534 and CID from 1 up to one below Integer.MAX_VALUE are
                                // accepted. Other values leave the legacy GsmCellLocation values
                                // from this pass in place.
                                int plmnLac = identityGsm.getLac();
                                if (plmnLac > 0 && plmnLac < 65535) {
                                    gsmLac = plmnLac;
                                }

                                int plmnGsmCellId = identityGsm.getCid();
                                if (plmnGsmCellId > 0 && plmnGsmCellId < Integer.MAX_VALUE) {
                                    gsmCidRaw = plmnGsmCellId;
                                }

                                // PSC 0–511 is stored together with a three-digit hex form; for
                                // example, 300 gives "12C".
                                final int plmnGsmPsc = identityGsm.getPsc();
                                if (plmnGsmPsc >= 0 && plmnGsmPsc <= 511) {
                                    gsmPsc = plmnGsmPsc;
                                    gsmPscHex = String.format("%03X", gsmPsc);
                                }

                                // Only ASU 1–98 is accepted, so 99 is rejected along with the
                                // other out-of-range values.
                                int plmnGsmAsu = gsmSs.getAsuLevel();
                                plmnGsmAsu = Math.abs(plmnGsmAsu);
                                if (plmnGsmAsu > 0 && plmnGsmAsu < 99) {
                                    gsmAsu = plmnGsmAsu;
                                }
                                Log.d("SignalCheckProService", "gsmAsu calc: " + gsmAsu);

                                // Any positive magnitude below Integer.MAX_VALUE becomes the RSSI,
                                // so -85 dBm is stored as 85.
                                int plmnGsmDbm = gsmSs.getDbm();
                                plmnGsmDbm = Math.abs(plmnGsmDbm);
                                if (plmnGsmDbm > 0 && plmnGsmDbm < Integer.MAX_VALUE) {
                                    gsmRssi = plmnGsmDbm;
                                }

                                gsmSs.toString();
                                gsmCellDump += "[R" + i + "]: " + identityGsm.toString() + "\n"
                                        + gsm.getCellSignalStrength().toString() + "\n\n";

                                gsmStatus = "[SSGsm OK][" + flagCount + "R]";
                            } catch (Exception ex1) {
                                Log.e("SignalCheckProService", "Exception reading CellInfoGsm information via API 17+.", ex1);
                                gsmStatus = "[SSGsm Exception]";
                            } catch (Error er1) {
                                Log.e("SignalCheckProService", "Error reading CellInfoGsm information via API 17+.", er1);
                                gsmStatus = "[SSGsm Error]";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("SignalCheckProService", "Exception checking API 17 GSM info... " + ex);
                gsmStatus = "[SSGsm Exception]";
            }
        }
        else // either 'cellInfoList == null' or earlier than 7.0
        {
            gsmStatus = "[SSGsm cInfo null or Pre-7.0]";
        }
    }

    /**
     * Refines the LTE signal fields from every registered CellInfoLte, after they were first
     * filled from positional SignalStrength tokens. getDbm seeds RSRP, and on API 26+ getRsrp
     * replaces it. RSRQ, RSSNR and CQI are read only on API 26+. Each field changes only for an
     * in-range value, the last registered entry wins, and lteSsCellCount ends as the number of
     * registered LTE entries.
     */
    @TargetApi(17)
    private void readLteCells()
    {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
            lteSsDump = "";
            lteSsCellCount = 0;
            for (int i = 0; i < cellInfoList.size(); i += 1) {

                    if ((cellInfoList.get(i) instanceof CellInfoLte)) {
                        if (cellInfoList.get(i).isRegistered())
                        {
                            lteSsCellCount += 1;
                            try {

                                final CellInfoLte lte = (CellInfoLte) cellInfoList.get(i);
                                final CellSignalStrengthLte lteSs = lte.getCellSignalStrength();

                                int reading = lteSs.getAsuLevel();
                                reading = Math.abs(reading);
                                if (reading > 0 && reading < 99) {
                                    lteAsu = reading;
                                }

                                // An RSRP magnitude of 44–140 is accepted; for example, -101 dBm
                                // stores 101.
                                reading = lteSs.getDbm();
                                reading = Math.abs(reading);
                                if (reading >= 44 && reading <= 140) {
                                    lteRsrp = reading;
                                }

                                if (sdkVersion >= 26) {
                                    reading = lteSs.getRsrp();
                                    reading = Math.abs(reading);
                                    if (reading >= 44 && reading <= 140) {
                                        lteRsrp = reading;
                                    }

                                    reading = lteSs.getRsrq();
                                    reading = Math.abs(reading);
                                    if (reading >= 3 && reading <= 20) {
                                        lteRsrq = reading;
                                    }

                                    // RSSNR stays signed, in the tenths of a dB that the caller
                                    // later scales by 0.1. Values from -199 to 299 other than 0
                                    // are accepted, so 125 later shows as 12.5 dB.
                                    int rssnr = lteSs.getRssnr();
                                    if (rssnr > -200 && rssnr < 300) {
                                        if (rssnr != 0) lteRssnr = rssnr;
                                    }

                                    // Only CQI 1–15 is accepted. Anything else keeps the previous
                                    // value, or the 999 that hides the CQI label.
                                    reading = lteSs.getCqi();
                                    reading = Math.abs(reading);
                                    if (reading > 0 && reading <= 15) {
                                        lteCqi = reading;
                                    }
                                }

                                lteSs.toString();
                                lteSsDump += "[R" + i + "]: " + lte.getCellSignalStrength().toString() + "\n\n";
                                lteSsStatus = "[SSLte OK][" + lteSsCellCount + "R]";
                            } catch (Exception ex1) {
                                Log.e("SignalCheckProService", "Exception reading CellSignalStrengthLte information via API 17+.", ex1);
                                lteSsStatus = "[SSLte Exception]";
                            } catch (Error er1) {
                                Log.e("SignalCheckProService", "Error reading CellSignalStrengthLte information via API 17+.", er1);
                                lteSsStatus = "[SSLte Error]";
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e("SignalCheckProService", "Exception checking API 17 CellSignalStrengthLte... " + ex);
                lteSsStatus = "[SSLte Exception]";
            }
        }
        else // either 'cellInfoList == null' or earlier than 7.0
        {
            lteSsStatus = "[SSLte cInfo null or Pre-7.0]";
        }

    }

    /**
     * Loads each registered CellInfoWcdma into the GSM fields (LAC, CID, PSC, ASU, RSSI), because
     * WCDMA is shown in the GSM section. It may also replace activePlmn with the cell's MCC and
     * MNC. It runs on API 18+ and after readGsmCells, so its values overwrite those of a
     * registered GSM entry. With no registered WCDMA entry the dump is emptied and wcdmaStatus
     * keeps its previous text.
     */
    @TargetApi(18)
    private void readWcdmaCells()
    {
        if (sdkVersion >= 18 && cellInfoList != null) {
            try {

                wcdmaCellDump = "";
                int flagCount = 0;
                for (int i = 0; i < cellInfoList.size(); i += 1) {

                    if ((cellInfoList.get(i) instanceof CellInfoWcdma)) {

                        if (cellInfoList.get(i).isRegistered()) {
                            flagCount += 1;

                            try {
                                final CellInfoWcdma wcdma = (CellInfoWcdma) cellInfoList.get(i);
                                final CellIdentityWcdma identityWcdma = wcdma.getCellIdentity();
                                final CellSignalStrengthWcdma wcdmaSs = wcdma.getCellSignalStrength();

                                // MCC and MNC are stored without a range check. The PLMN rule
                                // further down applies the check before they are used.
                                wcdmaMcc = identityWcdma.getMcc();
                                wcdmaMnc = identityWcdma.getMnc();

                                wcdmaSsText = wcdmaSs.toString();

                                final int plmnWcdmaLac = identityWcdma.getLac();
                                if (plmnWcdmaLac > 0 && plmnWcdmaLac < 65535) {
                                    gsmLac = plmnWcdmaLac;
                                }

                                final int plmnWcdmaCellId = identityWcdma.getCid();
                                if (plmnWcdmaCellId > 0 && plmnWcdmaCellId < Integer.MAX_VALUE) {
                                    gsmCidRaw = plmnWcdmaCellId;
                                }

                                final int wcdmaPsc = identityWcdma.getPsc();
                                if (wcdmaPsc >= 0 && wcdmaPsc <= 511) {
                                    gsmPsc = wcdmaPsc;
                                    gsmPscHex = String.format("%03X", gsmPsc);
                                }

                                int plmnWcdmaAsu = wcdmaSs.getAsuLevel();
                                plmnWcdmaAsu = Math.abs(plmnWcdmaAsu);
                                if (plmnWcdmaAsu > 0 && plmnWcdmaAsu < 99) {
                                    gsmAsu = plmnWcdmaAsu;
                                }

                                int plmnWcdmaDbm = wcdmaSs.getDbm();
                                plmnWcdmaDbm = Math.abs(plmnWcdmaDbm);
                                // A dBm value is accepted only for magnitudes 1–119; anything else
                                // falls back to the strength text.
                                if (plmnWcdmaDbm > 0 && plmnWcdmaDbm < 120) {
                                    gsmRssi = plmnWcdmaDbm;
                                } else {
                                    // fall back to the "ss=-" value in the signal strength text
                                    final int ssIndex = wcdmaSsText.indexOf("ss=-");
                                    // Example: a text containing "ss=-85 ber" yields "85", so
                                    // gsmRssi becomes 85 and gsmAsu becomes (113-85)/2 = 14. If no
                                    // space follows the number, substring throws and the per-entry
                                    // catch marks the status as an exception.
                                    final String wSubstr = wcdmaSsText.substring(ssIndex + 4);
                                    plmnWcdmaDbm = AppUtil.safeInt(wSubstr.substring(0, wSubstr.indexOf(" ")));
                                    gsmRssi = plmnWcdmaDbm;
                                    gsmAsu = (113 - gsmRssi) / 2;
                                }

                                // take the PLMN from the registered WCDMA cell

                                if (wcdmaMcc >= 200 && wcdmaMcc < 999
                                        && wcdmaMnc >= 10 && wcdmaMnc < 999) {
                                    // On API 24+ the WCDMA PLMN always replaces activePlmn. Below
                                    // that, it replaces only an empty, null, "0", "31000" or
                                    // "310000" value.
                                    if (sdkVersion >= 24
                                            || activePlmn == null || activePlmn.trim().isEmpty()
                                            || "0".equals(activePlmn)
                                            || "31000".equals(activePlmn) || "310000".equals(activePlmn)) {
                                        // Example: MCC 234 and MNC 15 give "23415". An MNC below
                                        // 10 fails the range check above and never builds a PLMN
                                        // here.
                                        activePlmn = wcdmaMcc + "" + wcdmaMnc;
                                    }
                                }

                                wcdmaCellDump += "[R" + i + "]: " + identityWcdma.toString() + "\n"
                                        + wcdmaSs.toString() + "\n\n";

                                wcdmaStatus = "[SSWcdma OK][" + flagCount + "R]";
                            } catch (Exception ex1) {
                                Log.e("SignalCheckProService", "Exception reading CellInfoWcdma information via API 18+.", ex1);
                                wcdmaStatus = "[SSWcdma Exception]";
                            } catch (Error er1) {
                                Log.e("SignalCheckProService", "Error reading CellInfoWcdma information via API 18+.", er1);
                                wcdmaStatus = "[SSWcdma Error]";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("SignalCheckProService", "Exception checking API 18 WCDMA info... " + ex);
                wcdmaStatus = "[SSWcdma Exception]";
            }
        }
        else // either 'cellInfoList == null' or earlier than 4.3
        {
            wcdmaStatus = "[SSWcdma cInfo null or Pre-4.3]";
        }
    }

    /**
     * Fills the NR fields from every CellInfoNr in the list, registered or not, so the last NR
     * entry wins. When a valid SS-RSRP exists it also builds nrText, nrPrefixText and meterNr. The
     * SS and CSI fields arrive already filled from the SignalStrength text (or 999), and cell
     * values replace them only inside their ranges. Each NR entry also overwrites activePlmn with
     * its MCC and MNC. Below API 29 only nrStatus changes.
     */
    @TargetApi(29)
    private void readNrCells() {
        if (sdkVersion >= 29 && cellInfoList != null) {

            final boolean isConnected = NrUtil.isNrConnected(telephonyManager);
            // wasNr is set to true here and back to false only by the 5G lost alert. isNr is set
            // from the connection state and forced true again below when a valid SS-RSRP exists.
            if (isConnected) {
                isNr = true;
                wasNr = true;
            } else {
                isNr = false;
            }

            try {

                nrCellDump = "";
                nrCellCount = 0;

                nrStatus = "[No NR]";
                for (int i = 0; i < cellInfoList.size(); i += 1) {
                    if (cellInfoList.get(i) instanceof CellInfoNr) {
                        try {
                            final CellInfoNr nr = (CellInfoNr) cellInfoList.get(i);
                            final CellSignalStrengthNr nrSs   = (CellSignalStrengthNr) nr.getCellSignalStrength();
                            final CellIdentityNr       nrIdent = (CellIdentityNr) nr.getCellIdentity();

                            // parse and assign all currently available nci data
                            nrMcc = AppUtil.safeInt(nrIdent.getMccString());
                            nrMnc = AppUtil.safeInt(nrIdent.getMncString());
                            nrTac = nrIdent.getTac();
                            nrNci = nrIdent.getNci();
                            nrNciHex = String.format("%09X", nrNci);
                            nrPci = nrIdent.getPci();
                            nrArfcn = nrIdent.getNrarfcn();
                            activePlmn = nrMcc + "" + nrMnc;

                            // signal strength values
                            int nrs = 0;

                            // ASU 0–97 is kept as nrRssi and shown in parentheses after the
                            // SS-RSRP.
                            nrs = nrSs.getAsuLevel();
                            nrs = Math.abs(nrs);
                            if (nrs >= 0 && nrs <= 97) {
                                nrRssi = nrs;
                            }

                            // SS-RSRP is taken from getDbm and then from getSsRsrp, each accepted
                            // for a magnitude of 44–140, so a valid getSsRsrp wins.
                            nrs = nrSs.getDbm();
                            nrs = Math.abs(nrs);
                            if (nrs >= 44 && nrs <= 140) {
                                nrSsRsrp = nrs;
                            }

                            nrs = nrSs.getSsRsrp();
                            nrs = Math.abs(nrs);
                            if (nrs >= 44 && nrs <= 140) {
                                nrSsRsrp = nrs;
                            }

                            nrs = nrSs.getSsRsrq();
                            nrs = Math.abs(nrs);
                            if (nrs >= 3 && nrs <= 20) {
                                nrSsRsrq = nrs;
                            }

                            // SINR values stay signed. SS-SINR accepts -23 to 40 dB, and CSI-SINR
                            // (below) accepts -23 to 23 dB.
                            nrs = nrSs.getSsSinr();
                            if (nrs >= -23 && nrs <= 40) {
                                nrSsSinr = nrs;
                            }

                            nrs = nrSs.getCsiRsrp();
                            nrs = Math.abs(nrs);
                            if (nrs >= 44 && nrs <= 140) {
                                nrCsiRsrp = nrs;
                            }

                            nrs = nrSs.getCsiRsrq();
                            nrs = Math.abs(nrs);
                            if (nrs >= 3 && nrs <= 20) {
                                nrCsiRsrq = nrs;
                            }

                            nrs = nrSs.getCsiSinr();
                            if (nrs >= -23 && nrs <= 23) {
                                nrCsiSinr = nrs;
                            }


                            // An ARFCN outside 0–3279165 becomes -1, which skips both the band
                            // lookup and the DL ARFCN line.
                            if (nrArfcn < 0 || nrArfcn > 3279165) nrArfcn = -1;

                            nrSs.toString();
                            nrCellDump += "[R" + i + "]: " + nr.getCellSignalStrength().toString() + "\n\n";

                            // nrCellCount counts the NR entries read without error in this pass,
                            // and the status shows it, for example "[NR OK][2R]".
                            nrCellCount++;
                            nrStatus = "[NR OK][" + nrCellCount + "R]";
                        } catch (Exception ex1) {
                            Log.e("SignalCheckProService", "Exception reading CellSignalStrengthNr information.", ex1);
                            nrStatus = "[NR Exception]";
                        } catch (Error er1) {
                            Log.e("SignalCheckProService", "Error reading CellSignalStrengthNr information.", er1);
                            nrStatus = "[NR Error]";
                        }
                    }
                }


                // A valid SS-RSRP forces isNr to true even when NrUtil reported no NR connection.
                // meterNr is 160 minus the magnitude, so 95 gives 65.
                if (nrSsRsrp >= 44 && nrSsRsrp <= 140) {
                    isNr = true;
                    String ssRsrpText = "SS-RSRP: -" + nrSsRsrp + " dBm";
                    nrPrefixText = "5G: -" + nrSsRsrp + "  ";
                    meterNr = 160 - nrSsRsrp;

                    // Each optional part is added only when its value is in range. For example,
                    // SS-RSRP 95, ASU 45, SS-RSRQ 11 and SS-SINR 12 give "SS-RSRP: -95 dBm (45
                    // asu)\nSS-RSRQ: -11 dB, SS-SINR: 12 dB".
                    nrText = (nrRssi >= 0 && nrRssi <= 97 ? ssRsrpText + " (" + nrRssi + " asu)" : ssRsrpText)
                            + (nrSsRsrq >= 3 && nrSsRsrq <= 20 ? "\nSS-RSRQ: -" + nrSsRsrq + " dB" : "")
                            + (nrSsSinr >= -23 && nrSsSinr <= 40 ? ", SS-SINR: " + nrSsSinr + " dB" : "")
                            + (nrCsiRsrp >= 44 && nrCsiRsrp <= 140 ? "\nCSI-RSRP: -" + nrCsiRsrp + " dBm" : "")
                            + (nrCsiRsrq >= 3 && nrCsiRsrq <= 20 ? "\nCSI-RSRQ: -" + nrCsiRsrq + " dB" : "")
                            + (nrCsiSinr >= -23 && nrCsiSinr <= 23 ? ", CSI-SINR: " + nrCsiSinr + " dB" : "");

                    if (nrArfcn >= 0) {
                        nrBand = NrArfcnUtils.arfcnToBand(nrArfcn);
                        if (nrBand > 0) {
                            // carrierName is reloaded from the telephony manager near the start of
                            // every signal pass, so the band suffix (such as " n41") is appended
                            // only once per pass.
                            carrierName += " n" + nrBand;
                            // nrLabel changes only when a band is found. Otherwise it keeps its
                            // previous label until service is lost or the radio is switched off.
                            nrLabel = "5G-NR " + NrArfcnUtils.bandToLabel(nrBand);
                        }
                    }

                    if (nrMcc >= 200 && nrMcc < 999 && nrMnc >= 10 && nrMnc < 999) {

                        // Example with MCC 310 and MNC 260: "\nProvider: <carrierName> n41
                        // (310260)". An MNC below 10 skips the provider line.
                        nrText += "\nProvider: " + carrierName + " (" + nrMcc + "" + nrMnc + ")";

                    }

                    // The NCI is accepted up to 68719476735, the largest 36-bit value, and shown
                    // as nine hex digits. For example, 0xABCDEF1 shows as "\nNCI: 00ABCDEF1, ".
                    nrText += (nrNci >= 0 && nrNci <= 68719476735L) ? "\nNCI: " + nrNciHex + ", " : "";
                    // PCI 0–1007 and a TAC other than Integer.MAX_VALUE complete the identity
                    // line, for example "PCI: 300, TAC: 12345".
                    nrText += (nrPci >= 0 && nrPci <= 1007) ? "PCI: " + nrPci : "";
                    nrText += (nrTac >= 0 && nrTac != Integer.MAX_VALUE) ? ", TAC: " + nrTac : "";
                    if (nrArfcn > 0) {
                        // The frequency comes from NrArfcnUtils for the accepted ARFCN. An ARFCN
                        // of 0 is skipped here as well as -1.
                        nrText += "\nDL ARFCN: " + nrArfcn + " (" + NrArfcnUtils.arfcnToFrequencyMhz(nrArfcn) + " MHz)";
                    }

                } else { // no valid SS-RSRP reading
                    // Without a valid reading the prefix and meter are cleared. nrText keeps the
                    // "No connection" that the caller set before this call.
                    nrPrefixText = "";
                    meterNr = 0;
                }



            } catch (Exception ex1) {
                Log.e("SignalCheckProService", "Exception checking CellSignalStrengthNr... " + ex1);
                nrStatus = "[NR Exception]";
            }

        } else {  // Android 9 or earlier
            nrStatus = "[NR cInfo null or Pre-10.0]";
        }
    }

    /**
     * When the log_sites preference is on, saves up to three site rows through siteNotes (one
     * CDMA, one GSM, one LTE), each only when that technology's identifiers are present. Every row
     * carries the current time, the zone offset at that time, the device fix and the signal as a
     * negative dBm. logsDisabled, set by checkNewSite just before, holds back the LTE row. The
     * method returns false in every case.
     */
    private boolean logSites() {

        if (prefs.getBoolean("log_sites", false))
        {
            // Also requires cdmaSiteValid. Stored magnitudes are negated back, so a level of 85 is
            // saved as -85.
            if (cdmaRssi > 0 && cdmaSid > 0) {
                if (cdmaSiteValid) {
                    SiteLogger.CdmaSiteRow ssRow = new SiteLogger.CdmaSiteRow();

                    ssRow.lastTime = System.currentTimeMillis();
                    // The offset is in milliseconds from UTC at that instant; for example,
                    // -18000000 for a zone five hours behind.
                    ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                    ssRow.deviceLatitude = this.locationLatitude;
                    ssRow.deviceLongitude = this.locationLongitude;
                    ssRow.deviceAccuracy = this.gpsAccuracy;

                    ssRow.provider = this.voiceProvider;
                    ssRow.sid = this.cdmaSid;
                    ssRow.nid = this.cdmaNid;
                    ssRow.bid = this.cdmaBid;
                    ssRow.latitude = this.bslLatitude;
                    ssRow.longitude = this.bslLongitude;
                    ssRow.bsl = this.bslAddress;
                    ssRow.sprint800 = (this.is800) ? 1 : 0;
                    ssRow.rssi = this.cdmaRssi * -1;

                    this.siteNotes.saveCdmaSite(ssRow, null);
                }
            }

            // activePlmn must be longer than three characters, and gsmLac and gsmCid must
            // both be positive.
            if (gsmRssi > 0 && activePlmn != null && activePlmn.length() > 3 && gsmLac > 0 && gsmCid > 0) {
                boolean logSite = false;
                try {
                    // The PLMN must parse to more than 20000, so "310260" passes. A zero or short
                    // code skips the GSM row, and a parse exception is logged.
                    int plmn = AppUtil.safeInt(activePlmn);
                    logSite = (plmn > 20000);
                } catch (Exception ex1) {
                    Log.w("SignalCheckProService", "Invalid MCC-MNC [" + activePlmn + "], not logging GSM");
                }
                if (logSite) {

                    SiteLogger.GsmSiteRow ssRow = new SiteLogger.GsmSiteRow();

                    ssRow.lastTime = System.currentTimeMillis();
                    ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                    ssRow.deviceLatitude = this.locationLatitude;
                    ssRow.deviceLongitude = this.locationLongitude;
                    ssRow.deviceAccuracy = this.gpsAccuracy;

                    ssRow.provider = this.providerName;
                    ssRow.plmn = this.activePlmn;
                    ssRow.lac = this.gsmLac;
                    ssRow.cid = this.gsmCid;
                    ssRow.connectionType = this.dataTech;
                    ssRow.rssi = gsmRssi * -1;
                    ssRow.psc = this.gsmPsc;
                    this.siteNotes.saveGsmSite(ssRow, null);
                }
            }

            // LTE rows need an LTE connection, a positive RSRP, a PLMN longer than three
            // characters and logsDisabled false, in addition to the GCI rules below.
            if (this.isLte && lteRsrp > 0 && activePlmn != null && activePlmn.length() > 3 && ! logsDisabled)
            {
                // Accepts an lteGci longer than four characters. Otherwise it falls back to a
                // cell with ltePci >= 0 and lteTac > 0, but only when "log_missing_gci" is on
                // (default off).
                boolean validCellId = (this.lteGci != null && this.lteGci.length() > 4)
                        || (this.ltePci >= 0 && this.lteTac > 0
                        && prefs.getBoolean("log_missing_gci", false));

                // An lteTac of 0 is tolerated unless "log_missing_tac" is turned off (default on).
                if (validCellId && (this.lteTac > 0 || prefs.getBoolean("log_missing_tac", true)))
                {
                    boolean logSite = false;
                    try {
                        int plmn = AppUtil.safeInt(activePlmn);
                        logSite = (plmn > 20000);
                    } catch (Exception ex1) {
                        Log.w("SignalCheckProService", "Invalid MCC-MNC [" + activePlmn + "], not logging LTE ");
                    }
                    if (logSite)
                    {
                        SiteLogger.LteSiteRow ssRow = new SiteLogger.LteSiteRow();

                        ssRow.lastTime = System.currentTimeMillis();
                        ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                        ssRow.deviceLatitude = this.locationLatitude;
                        ssRow.deviceLongitude = this.locationLongitude;
                        ssRow.deviceAccuracy = this.gpsAccuracy;

                        ssRow.userNote = this.lteSiteNote;

                        // lteBandLabel must be non-null here. A non-empty label is appended to the
                        // provider name after a space.
                        if (this.lteBandLabel.length() > 0) {
                            ssRow.provider = this.providerName + " " + this.lteBandLabel;
                        } else {
                            ssRow.provider = this.providerName;
                        }

                        ssRow.plmn = this.activePlmn;
                        ssRow.gci = this.lteGci;
                        ssRow.tac = this.lteTac;
                        ssRow.pci = this.ltePci;
                        // dlChannel is the downlink EARFCN after the band-range adjustments made
                        // in the signal pass, or 0 when unknown.
                        ssRow.dlChannel = this.dlEarfcn;
                        ssRow.rsrp = lteRsrp * -1;

                        this.siteNotes.saveLteSite(ssRow, null);
                    }
                }
            }
        }

        return false;
    }

	static final String TAG = "SignalCheckProService";
	String notifType;
	int iconLevel;
	int iconLevel1x;
	int meterCdma = 0;
	/**
	 * Set by the network-type switch in the signal pass: 0 for unknown or no signal, 1 for the GSM
	 * family, 2 for CDMA 1X, 3 for EV-DO and eHRPD, 4 for LTE and NR. It selects the icon level,
	 * the connection color and the widget colors.
	 */
	int connectionType = 0;
	String lteInfoText = "";
	boolean suppress1xIcon = false;
	String cellInfo = "";
	String cdma1xInfo = "";
	/**
	 * True when onCreate put the service in the foreground. The main notification is then
	 * refreshed regardless of the status_icon_enabled preference, because the foreground
	 * notification must stay.
	 */
	boolean alwaysShowMain = false;
	String cdmaSiteNote = "";
	String gsmSiteNote = "";
	boolean alerted800Found = false;
	/**
	 * The *Count fields below count consecutive signal passes in which an alert condition held.
	 * updateNotifications posts an alert only when its count equals 1.
	 */
	int lteLostCount = 0;
	boolean dexNoticeShown = false;
	boolean lteBandAlerted = false;
	boolean lteCustomAlerted = false;
	int lteBandCount = 0;
	int lteCustomCount = 0;
	int providerColor = 0;
	boolean nrLostAlerted = false;
	boolean nrFoundAlerted = false;

	/**
	 * Posts or cancels every notification this service owns: the alerts armed in the signal pass,
	 * the main status icon and the optional 1X icon. Each alert is posted only on the pass where
	 * its counter equals 1. The main icon's drawable is looked up by name from the style
	 * preference, the technology icon name and the signal level. Content comes from
	 * notificationTop, notificationBottom and the site notes, so this must run after a pass has
	 * finished setting them.
	 */
	@SuppressLint("NewApi")
	private void updateNotifications() {

        // Priority and visibility are reread on every call, so preference changes apply without
        // restarting the service.
        notificationPriority = Integer.parseInt(prefs.getString("notification_priority", "0"));
        notificationVisibility = Integer.parseInt(prefs.getString("notification_visibility", "1"));
        // special visibility setting: secret visibility, minimum priority while the keyguard is locked
        if (notificationVisibility == 47 && sdkVersion >= 16) {
            notificationVisibility = NotificationCompat.VISIBILITY_SECRET;
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
            if (isKeyguardLocked) {
                //Always override when locked!
                notificationPriority = NotificationCompat.PRIORITY_MIN;
            }
        }
        // Color mode "provider" uses providerColor from the signal pass, or 0 when there is no
        // provider name. Mode "connection" maps connectionType and dataTech to fixed colors. Any
        // other mode uses 0.
        notificationColorMode = prefs.getString("notification_colors", "connection");
        if ("provider".equals(notificationColorMode)) {
            if (!TextUtils.isEmpty(providerName)) {
                notificationColor = providerColor;
            } else {
            	notificationColor = 0;
			}
        } else if ("connection".equals(notificationColorMode)) {
            if (connectionType == 0 ) {
				notificationColor = Color.parseColor("#9d9e9d"); //darker gray match NA with no signal icon too
            } else if (connectionType == 2 || "GSM".equals(dataTech) || "GPRS".equals(dataTech) || "EDGE".equals(dataTech)) {
                notificationColor = Color.parseColor("#00dede"); //light blue for 2G
            } else if (connectionType == 4 || "LTE".equals(dataTech)) {
                notificationColor = Color.parseColor("#9d00ff"); //purple for lte
            } else {
                notificationColor = Color.parseColor("#47d600"); //bright green for CDMA
			}
        } else {
            notificationColor = 0;
        }

        try {
            // alertFlags is 1 only on the first no-signal pass. alertActive is set again here
            // after posting, so later passes leave the posted notification alone.
            if (alertFlags == 1) {
                notificationManager.notify(R.integer.notif_alert_nosignal, alertBuilder.build());
                Log.i(TAG, "ALERTING NO SIGNAL: " + alertBuilder.toString());
                alertActive = true;
            }
            // lteLostCount reaches 1 only on the pass where LTE was lost, so the LTE lost alert
            // posts once per loss.
            if (lteLostCount == 1) {
				// When LTE lost fires, foundLteCount is cleared, so the 800-found delay below does
				// not apply in this pass.
				foundLteCount = 0;
                notificationManager.notify(R.integer.notif_alert_ltelost, builderLteLost.build());
            }
            // On the pass where the 800 band is lost, found800Count is cleared first, so a found
            // alert cannot post in the same pass.
            if (lost800Count == 1) {
                found800Count = 0;
                //small delay before alerting 800 lost if we're already alerting on LTE lost
                if (foundLteCount == 1 || lteLostCount == 1) {
                    // Posting waits 4000 ms on a new Timer thread, and alerted800Lost is set only
                    // when that task runs.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            notificationManager.notify(R.integer.notif_alert_800lost, builder800Lost.build());
                            alerted800Lost = true;
                        }
                    }, 4000);

                } else {
                    notificationManager.notify(R.integer.notif_alert_800lost, builder800Lost.build());
                    alerted800Lost = true;
                }
            }
			// Band and custom alerts post when their counter is 1. The signal pass resets the
			// counter to 1 whenever the matching band or pattern changes, so a new match posts
			// again.
			if (lteBandCount == 1) {
				notificationManager.notify(R.integer.notif_alert_lteband, builderLteBand.build());
				lteBandAlerted = true;
			}
			if (lteCustomCount == 1) {
				notificationManager.notify(R.integer.notif_alert_ltecustom, builderLteCustom.build());
				lteCustomAlerted = true;
			}
			// A 5G loss clears nrFoundCount, so the found alert cannot also post in this pass.
			if (nrLostCount == 1) {
				// 5G lost
				nrFoundCount = 0;
				notificationManager.notify(R.integer.notif_alert_5glost, builder5gLost.build());
				nrLostAlerted = true;
			}
			// nrFoundAlerted is set here after posting. The signal pass reads it to stop
			// rebuilding the found text on later passes.
			if (nrFoundCount == 1) {
				// 5G found
				notificationManager.notify(R.integer.notif_alert_5gfound, builder5gFound.build());
				nrFoundAlerted = true;
			}
            // The 800 found alert is delayed by 4000 ms on a Timer thread when foundLteCount is 1,
            // and posted at once otherwise.
            if (found800Count == 1) {
                if (foundLteCount == 1) {
                    //delay found 800 alert while LTE lost is alerting
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            notificationManager.notify(R.integer.notif_alert_800found, builder800Found.build());
                            alerted800Found = true;
                        }
                    }, 4000);
                } else {
                    notificationManager.notify(R.integer.notif_alert_800found, builder800Found.build());
                    alerted800Found = true;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "EXCEPTION firing Alert: " + ex);
        }

        // selfDedup hides the main icon during a 1X connection without LTE, but only when the
        // duplicate-hiding and 1X icon preferences are both on, leaving the 1X icon alone.
        boolean selfDedup = false;
        if (connectionType == 2 && !isLte && prefs.getBoolean("status_icon_hideduplicate1X", false) && prefs.getBoolean("status_icon1X_enabled", false)) {
            //optionally hide duplicate main notification icon, if both main and 1X icons are enabled
            selfDedup = true;
        }
        // With the service in the foreground the main notification is always refreshed. Otherwise
        // it is refreshed only when status_icon_enabled (default true) is on and no dedup applies,
        // and the else branch cancels it.
        if (alwaysShowMain || (prefs.getBoolean("status_icon_enabled", true) && !selfDedup)) {
            // In limited desktop mode a single plain notice is posted. dexNoticeShown prevents
            // reposting on later passes until the mode ends and the flag is cleared.
            if (isDexModeLimited()) {
                if (dexNoticeShown == false) {
                    cdmaMeter.setContentTitle("SignalCheck Pro");
					cdmaMeter.setContentText("Samsung DeX mode active; notifications limited");
                    cdmaMeter.setPriority(notificationPriority);
					cdmaMeter.setStyle(null);
                    cdmaMeter.setSmallIcon(R.drawable.signalcheckmono);
                    cdmaMeter.setVisibility(notificationVisibility);
                    Log.d(TAG, "Samsung DeX mode active; notifications limited");
                    notificationManager.notify(R.integer.notif_main, cdmaMeter.build());
                    dexNoticeShown = true;
                }
            } else {
                dexNoticeShown = false;
                // Without an active signal, connectionType is forced to 0 so the icon level and
                // color fall through to the no-signal case.
                if (!signalActive) {
                    connectionType = 0;
                }
                //signal level shown by the main icon
                if ((isLte || (connectionType == 4)) && meterLte > 0) {
                    iconLevel = lteRsrp;
                } else if ((isNr || (connectionType == 4)) && meterNr > 0) {
                    iconLevel = nrSsRsrp;
                } else if ((connectionType == 1) && (meterGsm > 0)) {
                    iconLevel = gsmRssi;
                } else if ((connectionType == 2) && (meterCdma > 0)) {
                    iconLevel = cdmaRssi;
                } else if ((connectionType == 3) && (meterEvdo > 0)) {
                    iconLevel = evdoRssi;
                } else {
                    iconLevel = 999;
                }
                //main icon style
                iconStyle = prefs.getString("status_icon_style", "<unset>");
				lteIconType = prefs.getString("status_icon_ltetype", "band");
				String extraDetails = "";
				lteInfoText = "";
                // Style "type" picks a technology drawable by name. An LTE band uses "t_lte" plus
                // the band number (so band 41 gives "t_lte41"), or plus the band label lowercased
                // without dashes when the LTE icon type is "frequency". Otherwise it uses "t_"
                // plus iconName. A networkCode outside 1–20 shows the "na" drawable.
                if ("type".equals(iconStyle)) {
                    if (networkCode >= 1 && networkCode <= 20) {
                        if (isLte && lteBand > 0 && "frequency".equals(lteIconType)) {
                            cdma1xLastValue = getResources().getIdentifier("t_lte" + EarfcnTable.bandLabel(lteBand).toLowerCase().replace("-",""), "drawable", "com.tortario.signalcheck");
						} else {
                            if (isLte && lteBand > 0) {
                                cdma1xLastValue = getResources().getIdentifier("t_lte" + lteBand, "drawable", "com.tortario.signalcheck");
                            } else {
                                cdma1xLastValue = getResources().getIdentifier("t_" + iconName, "drawable", "com.tortario.signalcheck");
                            }
                        }
                    } else {
                        cdma1xLastValue = R.drawable.na;
                    }
                    if (networkCode < 1) networkCode = 999;
                    cdmaMeter.setSmallIcon(cdma1xLastValue);
                } else if ("dbm".equals(iconStyle)) {
                    // Style "dbm" maps the level to a drawable named "dbm" plus the number, so 95
                    // gives "dbm95". Levels 1–39 share "dbm39", and anything outside 1–139,
                    // including 999, uses "na".
                    if (iconLevel > 0 && iconLevel <= 139) {
                        if (iconLevel > 0 && iconLevel < 40) {
                            cdma1xLastValue = R.drawable.dbm39;
                        } else {
                            cdma1xLastValue = getResources().getIdentifier("dbm" + iconLevel, "drawable", "com.tortario.signalcheck");
                        }
                    } else {
                        cdma1xLastValue = R.drawable.na;
                    }
                    cdmaMeter.setSmallIcon(cdma1xLastValue);
                } else if ("typedbm".equals(iconStyle)) {
                    if (iconName.equals("blank")) {
                        cdma1xLastValue = R.drawable.icon_td_dbm;
					} else {
						if (isLte && lteBand > 0 && "frequency".equals(lteIconType)) {
                            cdma1xLastValue = getResources().getIdentifier("icon_td_lte" + EarfcnTable.bandLabel(lteBand).toLowerCase().replace("-", ""), "drawable", "com.tortario.signalcheck");
                        } else {
                            if (isLte && lteBand > 0) {
                                cdma1xLastValue = getResources().getIdentifier("icon_td_lte" + lteBand, "drawable", "com.tortario.signalcheck");
                            } else {
                                cdma1xLastValue = getResources().getIdentifier("icon_td_" + iconName, "drawable", "com.tortario.signalcheck");
                            }
                        }
                    }
                    cdmaMeter.setSmallIcon(cdma1xLastValue, iconLevel);
                } else {
                    // Any other style, including the "<unset>" default, uses the "icon_bars_"
                    // drawable for iconName with iconLevel as its level.
                    cdma1xLastValue = getResources().getIdentifier("icon_bars_" + iconName, "drawable", "com.tortario.signalcheck");
                    cdmaMeter.setSmallIcon(cdma1xLastValue, iconLevel);
                }
                cdmaMeter.setContentTitle(notificationTop);
                cdmaMeter.setColor(notificationColor);
                cdmaMeter.setContentText(notificationBottom);
                cdmaMeter.setPriority(notificationPriority);
				cdmaMeter.setVisibility(notificationVisibility);
                // The expanded text is notificationBottom, the call texts, the LTE note, the 1X
                // note, the GSM note and the BSL address, followed by the data connection state
                // and dataSuffix. For example, with both notes present the middle reads "\n1X:
                // a\nGSM: b".
                if (prefs.getBoolean("notification_show_expanded", true)) {
                    // The BSL line appears only for a valid CDMA site and only when
                    // geocode_cdma_hide (default true) has been turned off.
                    if (bslAddress != null && cdmaSiteValid && !prefs.getBoolean("geocode_cdma_hide", true)) {
                        extraDetails = "\nBSL: " + bslAddress;
					}
                    bigTextStyle = new NotificationCompat.BigTextStyle();
                    cdmaMeter.setStyle(bigTextStyle);
                    if (gsmSiteNote != null && gsmSiteNote.length() > 0) {
						extraDetails = "\nGSM: " + gsmSiteNote + extraDetails;
                    }
                    if (cdmaSiteNote != null && cdmaSiteNote.length() > 0) {
						extraDetails = "\n1X: " + cdmaSiteNote + extraDetails;
                    }
                    if (isLte) {
						if (lteSiteNote != null && lteSiteNote.length() > 0) {
                            lteInfoText = lteInfoText + "\nLTE: " + lteSiteNote;
                        }
						bigTextStyle.bigText(notificationBottom + callStatusText + callStatusHint + lteInfoText + extraDetails + "\nMobile Data Connection: " + dataConnectionState + dataSuffix);
                    } else {
						bigTextStyle.bigText(notificationBottom + callStatusText + callStatusHint + extraDetails + "\nMobile Data Connection: " + dataConnectionState + dataSuffix);
					}
                } else {
					cdmaMeter.setStyle(null);
                }

                //no valid icon (Android 6+) = do not display
                if (sdkVersion < 23 || cdmaMeter.build().getSmallIcon() != null) {
                    notificationManager.notify(R.integer.notif_main, cdmaMeter.build());
                }
            }
        } else {
            notificationManager.cancel(R.integer.notif_main);
        }
        //1x icon
        if (!isDexModeLimited() && !isEvdoOnly && !suppress1xIcon && (!isLte || meterCdma > 0) && prefs.getBoolean("status_icon1X_enabled", false) && (!alwaysShowMain || !selfDedup)) {
            if (meterCdma > 0) {
                iconLevel1x = cdmaRssi;
            } else {
                iconLevel1x = 999;
            }
            if (!signalActive)
                iconLevel1x = 999;
            //1x icon style
            icon1xStyle = prefs.getString("status_icon1X_style", "<unset>");
            // The 1X icon name comes from the 800 flag first, then from a voiceProvider prefix,
            // and otherwise is the plain 1xRTT name.
            if (is800) {
				icon1xName = "1x800";
            } else if (voiceProvider != null && voiceProvider.startsWith("Sprint Airave")) {
				icon1xName = "air1x";
			} else {
				icon1xName = "1xrtt";
            }
            if ("type".equals(icon1xStyle)) {
                cdma1xIconRes = getResources().getIdentifier("t_" + icon1xName, "drawable", "com.tortario.signalcheck");
            } else if ("typedbm".equals(icon1xStyle)) {
                cdma1xIconRes = getResources().getIdentifier("icon_td_" + icon1xName, "drawable", "com.tortario.signalcheck");
            } else if ("dbm".equals(icon1xStyle)) {
                if (iconLevel1x > 0 && iconLevel1x <= 139) {
                    if (iconLevel1x > 0 && iconLevel1x < 40) {
                        cdma1xIconRes = R.drawable.dbm39;
                    } else {
                        cdma1xIconRes = getResources().getIdentifier("dbm" + iconLevel1x, "drawable", "com.tortario.signalcheck");
                    }
                } else {
                    cdma1xIconRes = R.drawable.na;
                }
                cdmaMeter.setSmallIcon(cdma1xIconRes);
            } else {
                cdma1xIconRes = getResources().getIdentifier("icon_bars_" + icon1xName, "drawable", "com.tortario.signalcheck");
            }
            builder1x.setSmallIcon(cdma1xIconRes, iconLevel1x);
            builder1x.setColor(notificationColor);
            builder1x.setContentTitle(cdmaNotificationTitle);
            builder1x.setContentText(cdmaNotificationText);
            builder1x.setPriority(notificationPriority);
			builder1x.setVisibility(notificationVisibility);
            // On API 23+ a drawable lookup that found nothing builds a notification without a
            // small icon. Such a notification is skipped and logged instead of posted.
            if (sdkVersion >= 23 && builder1x.build().getSmallIcon() == null) {
                Log.d(TAG, "Notification icon is null on Android 6+, skipping!");
            } else {
                notificationManager.notify(R.integer.notif_1x, builder1x.build());
            }
        } else {
            notificationManager.cancel(R.integer.notif_1x);
        }
    }
    String currentLteInfo;
    int simState = 0;
    int callState = 0;
    int cellId = 0;
    String networkStatusText = "";

    /**
     * Redraws the home-screen widget from the cached fields as three labelled values. A GSM
     * connection shows GSM and LTE. A CDMA connection shows 1X and EV-DO, or 1X and LTE when
     * connectionType is 4. Wi-Fi is always the third value. Each value is shown negated and
     * colored green, yellow or red by fixed magnitude thresholds, or gray with "--" when 0. The
     * views go through AppWidgetManager and then SignalCheckWidgetProvider.updateWidget.
     */
    private void updateWidget(){
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widgetgray_layout);
        ComponentName thisWidget = new ComponentName(SignalCheckService.this, SignalCheckWidgetProvider.class);

        //GSM
        if (isGsm){
            remoteViews.setTextViewText(R.id.widget1Label,"GSM:");
            // The title background follows the data technology: cyan for GPRS and EDGE, purple for
            // LTE, green otherwise. A connectionType of 0 then overrides it with gray and "N/A".
            if ("GPRS".equals(dataTech) || "EDGE".equals(dataTech))
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetcyan);
            else if ("LTE".equals(dataTech))
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",  R.drawable.widgetpurple);
            else
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",  R.drawable.widgetgreen);

            if (connectionType == 0){
                remoteViews.setTextViewText(R.id.widgetTitle, "N/A");
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            }
            else if (lteBand > 0) remoteViews.setTextViewText(R.id.widgetTitle, dataTech +
                    " " + lteBand);
            else remoteViews.setTextViewText(R.id.widgetTitle, dataTech);

            // RSSI thresholds: below 90 is green, 90–104 yellow, 105 and above red. For example,
            // 97 shows "-97" on yellow.
            if (gsmRssi == 0) {
                remoteViews.setTextViewText(R.id.widget1, "--");
                remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgray);
            } else {
                remoteViews.setTextViewText(R.id.widget1, "-" + gsmRssi);
                if (gsmRssi < 90)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetgreen);
                else if (gsmRssi < 105)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetred);
            }
            
            remoteViews.setTextViewText(R.id.widget2Label, "LTE:");
            // LTE RSRP thresholds are wider: below 108 is green, 108–114 yellow, 115 and above
            // red.
            if (lteRsrp == 0) {
                remoteViews.setTextViewText(R.id.widget2, "--");
                remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
            } else {
                remoteViews.setTextViewText(R.id.widget2, "-" + lteRsrp);
                if (lteRsrp < 108)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetgreen);
                else if (lteRsrp < 115)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetred);
            }
        }
        //CDMA
        else{
            // EV-DO names are shortened for the widget title. The LTE band is appended only for
            // other technologies.
            if ("EV-DO Rev. A".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-A");
            else if ("EV-DO Rev. B".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-B");
            else if ("EV-DO Rev. 0".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-0");
            else if (lteBand > 0) remoteViews.setTextViewText(R.id.widgetTitle, dataTech +
                    " " + lteBand);
            else remoteViews.setTextViewText(R.id.widgetTitle, dataTech);

            // Title colors by connectionType: 1 gray, 2 cyan, 3 green, 4 purple, and anything else
            // gray with "N/A".
            if (connectionType == 1)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            else if (connectionType == 2)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetcyan);
            else if (connectionType == 3)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgreen);
            else if (connectionType == 4)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",R.drawable.widgetpurple);
            else {
                remoteViews.setTextViewText(R.id.widgetTitle, "N/A");
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            }

            // is800 takes priority over the carrier check. A null voiceProvider falls through to
            // "1X:".
            if (is800){
                remoteViews.setTextViewText(R.id.widget1Label,"800:");
            }
            else if (voiceProvider != null && voiceProvider.startsWith("Sprint Airave")) {
                remoteViews.setTextViewText(R.id.widget1Label, "AIR:");
            }
            else {
                remoteViews.setTextViewText(R.id.widget1Label, "1X:");
            }
            if (cdmaRssi == 0) {
                remoteViews.setTextViewText(R.id.widget1, "--");
                remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgray);
            }
            else {
                remoteViews.setTextViewText(R.id.widget1, "-" + cdmaRssi);
                if (cdmaRssi < 90)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgreen);
                else if (cdmaRssi < 105)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetred);
            }

            // The second slot is labelled eHRPD when data is on eHRPD or LTE, and EVDO otherwise.
            // connectionType 4 then relabels it and shows the LTE RSRP instead.
            if ("eHRPD".equals(dataTech) || "LTE".equals(dataTech))
                remoteViews.setTextViewText(R.id.widget2Label, "eHRPD:");
            else
                remoteViews.setTextViewText(R.id.widget2Label, "EVDO:");
            if (evdoRssi == 0) {
                remoteViews.setTextViewText(R.id.widget2, "--");
                remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
            }
            else {
                remoteViews.setTextViewText(R.id.widget2, "-" + evdoRssi);
                if (evdoRssi < 90)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgreen);
                else if (evdoRssi < 105)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetred);
            }

            if (connectionType == 4) {
                remoteViews.setTextViewText(R.id.widget2Label, "LTE:");
                if (lteRsrp == 0) {
                    remoteViews.setTextViewText(R.id.widget2, "--");
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
                } else {
                    remoteViews.setTextViewText(R.id.widget2, "-" + lteRsrp);
                    if (lteRsrp < 108)
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetgreen);
                    else if (lteRsrp < 115)
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetyellow);
                    else
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetred);
                }
            }

        }
        
        remoteViews.setTextViewText(R.id.widget3Label,"Wi-Fi:");
        // For Wi-Fi, 0 means disabled ("Off") and above 120 means not connected ("--"). Otherwise
        // below 70 is green, 70–84 yellow, 85 and above red.
        if (wifiRssi == 0){
            remoteViews.setTextViewText(R.id.widget3,"Off");
            remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgray);
        }
        else if (wifiRssi > 120){
            remoteViews.setTextViewText(R.id.widget3,"--");
            remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgray);
        }
        else {
            remoteViews.setTextViewText(R.id.widget3,"-" + wifiRssi);
            if (wifiRssi < 70)
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgreen);
            else if (wifiRssi < 85)
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetyellow);
            else
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetred);
        }
        
        // Instruct the widget manager to update the widget
        Context context = getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        SignalCheckWidgetProvider.updateWidget(context, appWidgetManager);
    }

    String cellTechText;

    /**
     * Save a resource to the notifications directory so we can use it as a custom alert tone
     * @param rawFileId int - resource id of source file
     * @param toneKey String - reserved key name for the tone
     */
    private void saveRawTone(String toneKey, int rawFileId, String filename){
        // Copies a bundled raw audio resource to the public notifications directory as
        // <filename>.mp3 unless that file already exists, then asks the media scanner to index it.
        // The scan callback records the content URI as the default 800 or LTE tone, chosen by
        // toneKey. It stores that URI in the matching tone preference only when the preference is
        // unset. The scan request is made on every call, even when the file was already present.
        InputStream inputStream = getBaseContext().getResources().openRawResource(rawFileId);
        byte[] audioFileArray = null;

        // Get bytes from inputstream
        try {
            // The whole stream is read in one call sized by available(). If reading fails, the
            // array stays null, the write below throws, and the generic catch logs it.
            audioFileArray = new byte[inputStream.available()];
            inputStream.read(audioFileArray);
            inputStream.close();
        } catch (Exception e){
            Log.e("SignalCheckProService", "%%%%% Error! Unable to read file: " + rawFileId);
        }

        // Open or create the /NOTIFICATIONS directory of user's external storage
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), filename + ".mp3");
        // Missing parent directories are created first, so the file can be written on a fresh
        // device.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Check if file has already been written
        if (!file.exists()){
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(audioFileArray);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch(FileNotFoundException e){
                Log.e("SignalCheckProService", "%%%%% Error! File not found: " + file);
            } catch(Exception e){
                Log.e("SignalCheckProService", "%%%%% Error! Exception saving: " + file);
            }
        }

        // Request the media scanner to add the file to the Media content provider.
        // Callback keeps the tone's content URI and stores it as the default if none is set yet.
        MediaScannerConnection.scanFile(this,
            new String[]{file.toString()},
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // A null uri means the scan produced no entry, and then nothing is recorded.
                    if (uri != null && toneKey != null) {
                        if ("800".equals(toneKey)) {
                            tone800Default = uri.toString();
                            // Only an unset preference is filled, so a tone the user already chose
                            // is kept.
                            if (prefs.getString("alert_800_audio_tone",null) == null){
                                prefsEditor.putString("alert_800_audio_tone", tone800Default).apply();
                            }
                        }
                        if ("LTE".equals(toneKey)) {
                            toneLteDefault = uri.toString();
                            if (prefs.getString("alert_lte_audio_tone",null) == null){
                                prefsEditor.putString("alert_lte_audio_tone",toneLteDefault).apply();
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Tracks no-signal passes for the alert. While the signal is inactive and an alert is wanted
     * (audio, vibrate, or on API 28+ a postable channel), alertFlags counts up. The builder gets
     * sound and vibration only on the first pass. In any other case all alert state is reset and
     * the method returns. Every counted pass ends with the no-signal broadcast.
     * onServiceStateChanged calls it before updateNotifications, which posts when alertFlags is 1.
     */
    private void checkNoSignalAlert(){
        Log.d("SignalCheckProService", "signalActive=" + signalActive);
        // Alert only when the signal is lost and an alert is wanted
        if (!signalActive && (prefs.getBoolean("alert_nosignal_audio", false)
                || prefs.getBoolean("alert_nosignal_vibrate", false) || (sdkVersion >= 28 && canPostNotification(notificationManager, noSignalChannel)))) {
            // For example, three passes without signal leave alertFlags at 3, and only the first
            // of them matched updateNotifications' posting check.
            alertFlags++;
            Log.d("SignalCheckProService", "ALERT: No mobile signal! Alert active, discovery #" + alertFlags);
        } else {
            // Reset alert variables
            alertBuilder.setVibrate(null);
            alertBuilder.setSound(null);
            alertActive = false;
            alertFlags = 0;
            return;
        }

        // After the first pass the builder is muted, so any later build of it makes no sound or
        // vibration.
        if (alertActive) {
            // Quietly update the existing notification
            alertBuilder.setVibrate(null);
            alertBuilder.setSound(null);
        } else {
            if (sdkVersion < 26) { // Not used in Oreo and after, where channel must control sound and vibrate
                if (prefs.getBoolean("alert_nosignal_vibrate", false)) {
                    alertBuilder.setVibrate(vibrateLongPattern);
                    Log.d("SignalCheckProService", ">>> No Signal vibrate alert scheduled.");
                } else {
                    alertBuilder.setVibrate(null);
                }
                if (prefs.getBoolean("alert_nosignal_audio", false)) {
                    alertBuilder.setSound(Uri.parse(prefs.getString("alert_nosignal_audio_tone", "content://settings/system/notification_sound")));
                    Log.d("SignalCheckProService", ">>> No Signal audio alert scheduled.");
                } else {
                    alertBuilder.setSound(null);
                }
            }
            if (sdkVersion >= 23) {
                // Gray mono icon
                alertBuilder.setSmallIcon(R.drawable.signalcheckmono);
                alertBuilder.setTicker("Mobile connection lost");
                alertBuilder.setContentTitle("Mobile Connection Lost");
                alertBuilder.setContentText("Lost connection");
                alertBuilder.setWhen(System.currentTimeMillis());
                Log.d("SignalCheckProService", ">>> No Signal alert scheduled.");
            }
            // Keep track of a notification being visible
            alertActive = true;
        }

        Log.d("SignalCheckProService", "ALERT: No mobile signal (" + alertFlags + ") did=" + alertActive);

        // Set and send broadcast intent to start or update alarm notification
        noSignalIntent.setAction("com.tortario.signalcheck.Nosignal");
        sendBroadcast(noSignalIntent);
    }

    int modemTimeout = 5;

    // Parse the AT$QCRSRP response and put the RSRP values in a List object
    private List<String> parseQcRsrp(final String rsrp){
        // Splits one modem output line of the form $QCRSRP: a,"b",... into its fields, and returns
        // null for any line that does not start with $QCRSRP. For example, $QCRSRP:
        // 123,"1850","-95.0" loses its first nine characters and its quotes and yields ["123",
        // "1850", "-95.0"]. queryModem then reads element 1, giving a dlEarfcn of 1850.
        if (rsrp.matches("\\$QCRSRP(.*)")) {
            List<String> results = new ArrayList<>(Arrays.asList(rsrp.substring(9).replace("\"","").split(",")));
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++){
                    Log.d("SignalCheckProService", "SCP QC" + i + ": " + results.get(i));
                }
            }
            return results;
        }
        else {
            return null;
        }
    }

    // Open a root shell to make the queries
    private void openModemCatShell(){
        // Opens the root shell that runs the long-lived cat of the modem device. open returns at
        // once and reports the result on the listener, so catShell is assigned before su has
        // granted access. A failed open only logs and shows a toast.
        Shell.Builder builder = new Shell.Builder();
        builder.useSU();
        builder.setWantSTDERR(false);
        builder.setMinimalLogging(true);
        catShell = builder.open(
                new Shell.OnShellOpenResultListener(){
                    @Override
                    public void onOpenResult(boolean success, int flags) {
                        if (!success) {
                            Log.e("SignalCheckProService", "Error opening modem cat shell: " + flags);
                            Toast.makeText(getApplicationContext(), "Modem query failed (" + flags + "): Root permission required to use this feature.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Log.d("SignalCheckProService", "Modem cat shell ready.");
                    }
                });
    }
    /**
     * Opens the root shell that writes query commands to the modem device. Its watchdog timeout is
     * modemTimeout (the modem_timeout preference, default 5), so a command that hangs ends with a
     * negative exit code, handled in queryModemEcho.
     */
    private void openModemEchoShell(){
        Shell.Builder builder = new Shell.Builder();
        builder.useSU();
        builder.setWantSTDERR(false);
        builder.setMinimalLogging(true);
        builder.setWatchdogTimeout(modemTimeout);
        rootShell = builder.open(
                new Shell.OnShellOpenResultListener(){
                    @Override
                    public void onOpenResult(boolean success, int flags) {
                        if (!success) {
                            Log.e("SignalCheckProService", "Error opening modem echo shell: " + flags);
                            return;
                        }
                        Log.d("SignalCheckProService", "Modem echo shell ready.");
                    }
                });
    }

    // Send a new modem query
    private void queryModemEcho() {

        // Sends the $QCRSRP query to the modem device through the echo shell. The reply is not
        // read here; it arrives as a line in the cat started by queryModem. Both shells must
        // exist, otherwise nothing is sent. The signal pass calls this on every pass with a valid
        // LTE reading.
        if ((rootShell != null) && (catShell != null)){
            rootShell.addCommand(new String[]{"echo -e \"AT\\$QCRSRP?\\r\" > /dev/"+modemDevice}, 0,

                    new Shell.OnCommandResultListener() {
                        @Override
                        public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                            // A negative exit code means the shell failed. The shell is killed.
                            // For the watchdog, exec-failure and wrong-UID codes a new echo shell
                            // is opened so the next pass can query again; a died shell is not
                            // reopened.
                            if (exitCode < 0) {
                                String flags = "(" + exitCode + ")";
                                rootShell.kill();// Close without waiting for commands to finish
                                if (exitCode == -1)
                                {
                                    flags += " WATCHDOG_EXIT, restarting shell";
                                    openModemEchoShell();
                                }
                                else if (exitCode == -2)
                                {
                                    flags += " SHELL_DIED, not restarting";
                                }
                                else if (exitCode == -3)
                                {
                                    flags += " SHELL_EXEC_FAILED, restarting shell";
                                    openModemEchoShell();
                                }
                                else if (exitCode == -4)
                                {
                                    flags += " SHELL_WRONG_UID, restarting shell";
                                    openModemEchoShell();
                                }
                                Log.e("SignalCheckProService", "Error executing modem echo: " + flags);
                            }
                        }
                    });
        }
    }
    NotificationCompat.Builder alertBuilder, cdmaMeter, builderLteLost, builder800Lost, builder800Found, builder1x, builderLteBand, builderLteCustom, builder5gLost, builder5gFound;

    int cdma1xIconRes, cdma1xLastValue;
    int notificationVisibility, notificationPriority;
    int cellIndex = 0;
    int dbProviderCount = 0;
    String carrierName2, carrierName3, voiceProvider;
    int modemUlEarfcn = 0;

    int uiMode;
    BslCache cellCacheDb;
    String lastSignalInfo, lastNetworkType, lteText;
    Intent broadcastIntent, lteLostIntent, band800Intent, band800LostIntent,
            noSignalIntent, lteBandIntent, lteCustomIntent, nrIntent, nrLostIntent;
    NotificationChannel nrLostChannel, lteLostChannel, noSignalChannel, nrFoundChannel, lteBandChannel;
    NotificationChannel lteCustomChannel, lost800Channel, found800Channel;
    int dbCacheCount = 0;
    Shell.Interactive rootShell, catShell;
    boolean modemCommandsOn = false;

    /**
     * Starts a cat of the modem device on the cat shell and parses each output line as it arrives.
     * Each line replaces modemOutputLines: a $QCRSRP reply sets it to the parsed fields, and any
     * other line sets it to null. When the command ends with a non-zero exit code, the shell is
     * closed, a toast names the device, and catShell becomes null, which also stops queryModemEcho
     * from sending.
     */
    private void queryModem() {
        catShell.addCommand(new String[]{"cat /dev/" + modemDevice}, 1, new Shell.OnCommandLineListener() {
            @Override
            public void onLine(final String line) {
                modemOutputLines = parseQcRsrp(line);
                if (modemOutputLines != null) {
                    // Element 1 is parsed as the downlink EARFCN only when the reply has at least
                    // two fields; otherwise dlEarfcn keeps its value.
                    if (modemOutputLines.size() > 1) {
                        dlEarfcn = AppUtil.safeInt(modemOutputLines.get(1));
                    }

                    if (dlEarfcn > 0) {
                        // This is dlEarfcn plus 18000, so 1850 gives 19850. A zero or negative
                        // dlEarfcn leaves modemUlEarfcn unchanged.
                        modemUlEarfcn = dlEarfcn + 18000;
                    }

                }
            }

            @Override
            public void onSTDERR(final String line) {
                Log.e("SignalCheckProService", "STDERR with root cat shell: " + line);
            }

            @Override
            public void onCommandResult(int id, final int exitCode) {
                if (exitCode != 0) {
                    Log.e("SignalCheckProService", "Error with root cat shell: " + exitCode);
                    try {
                        catShell.closeWhenIdle();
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
     * On API 22+, after the phone-state permission check, logs the slot, display name, MCC+MNC and
     * carrier name of each active subscription. A denial shows a toast only when a rationale
     * should be shown; a permanent denial is only logged. The signal pass calls it on each pass
     * with an active signal.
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
     * Reports whether a notification on channel nc can reach the user. Notifications must be
     * enabled for the app, the channel's importance must not be NONE, and on API 28+ the channel's
     * group must not be blocked. The alert code uses it to count an alert as wanted even when no
     * audio or vibrate preference is on.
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
     * Returns true when the limit_notif_dex preference is on and the configuration reports desktop
     * mode. Desktop mode is detected by reading the vendor fields SEM_DESKTOP_MODE_ENABLED and
     * semDesktopModeEnabled by reflection and comparing them. On a device without those fields the
     * lookup throws, the exception is ignored and the result is false.
     */
    boolean isDexModeLimited() {
        Configuration config = getResources().getConfiguration();
        boolean b = false;
        try {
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

    /**
     * Shows a long toast on the application context; the permission-denied paths use it.
     */
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets up everything the listener callbacks rely on, in this order: preferences with defaults,
     * the provider and cache databases, the site logger, the bundled alert tones, system services
     * and the reused intents, the notification channels (API 26+) and builders, the broadcast
     * receivers, foreground state, and the two root shells when modem commands are enabled. The
     * builders must exist before startForeground, which posts the main builder, and before any
     * callback reaches updateNotifications.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        appName = getString(R.string.blc_app_name);
        Log.d("SignalCheckProService", "SignalCheck 4.621 onCreate(): PID "
                + android.os.Process.myPid() + ".");

        MyApplication.initialize();

        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            radioVersion = Build.getRadioVersion();
        }

        // Defaults from R.xml.preferences are applied with readAgain false, so stored values are
        // not overwritten and the reads below see the defaults on first run.
        PreferenceManager.setDefaultValues(this, getString(R.string.sharedprefsname),
                Context.MODE_PRIVATE, R.xml.preferences, false);
        prefs = getSharedPreferences(getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Initialize mcc/mnc provider table if its schema version changed

        providerDatabase = new ProviderDatabase(this);
        // The provider table is rebuilt when the stored schema number differs from 46210. The new
        // number is saved only when createProviderDatabase returns true, so a build that did not
        // report success runs again on the next start. An exception here is turned into an Error,
        // which aborts creation of the service.
        boolean forceCreate = (prefs.getInt("dbProvidersVersion", 0) != 46210);

        try {
            if (providerDatabase.createProviderDatabase(forceCreate)) {
                prefsEditor.putInt("dbProvidersVersion", 46210).apply();
            }
        } catch (Exception e) {
            Log.e("SignalCheckProService", "Provider database init: Error, unable to create provider database!");
            throw new Error("Unable to create provider database");
        }

        dbProviderCount = providerDatabase.countProviders("sid");

        // A cache database from before 41300 is deleted, and the marker is raised to 46210 so the
        // deletion does not repeat on later starts.
        if (prefs.getInt("dbCacheVersion", 0) < 41300) {
            Log.w("SignalCheckProService", "Cache database created before version 4.13, may include corrupt data! Deleting...");
            deleteDatabase("signalcheck_cache.db");
            prefsEditor.putInt("dbCacheVersion", 46210).apply();
        }

        cellCacheDb = new BslCache(this);
        dbCacheCount = cellCacheDb.countEntries();

        if (prefs.getInt("dbLogVersion", 0) > 0) {
            prefsEditor.remove("dbLogVersion").apply();
        }

        siteNotes = new SiteLogger(this);

        // Both tones are copied and scanned on every start. The scan callbacks fill tone800Default
        // and toneLteDefault later, on their own schedule.
        saveRawTone("LTE", R.raw.chimes_sc, "chimes_sc");
        saveRawTone("800", R.raw.venture_sc, "venture_sc");

        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Null on devices without this vendor service. The EV-DO sector and LTE GCI/band reads
        // check for null before using reflection on it.
        htcTelephony = getSystemService("htctelephony");

        permissionManager = PermissionManager.getInstance(getApplicationContext());
        broadcaster = LocalBroadcastManager.getInstance(this);

        // broadcastIntent is one Intent reused for every local update. Its extras accumulate
        // across passes, so each send carries the latest value of every key put so far.
        broadcastIntent = new Intent("com.tortario.signalcheck.UPDATED");
        new Intent("com.tortario.signalcheck.LTE");
        lteLostIntent = new Intent("com.tortario.signalcheck.LTElost");
        band800Intent = new Intent("com.tortario.signalcheck.800");
        band800LostIntent = new Intent("com.tortario.signalcheck.800Lost");
        noSignalIntent = new Intent("com.tortario.signalcheck.Nosignal");
        lteBandIntent = new Intent("com.tortario.signalcheck.lteBand");
        lteCustomIntent = new Intent("com.tortario.signalcheck.lteCustom");
        nrIntent = new Intent("com.tortario.signalcheck.nr");
        nrLostIntent = new Intent("com.tortario.signalcheck.nrLost");

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        settingsIntent = new Intent(this, SignalCheckActivity.class);
        // Every notification opens the main activity through this one immutable PendingIntent.
        alarmPendingIntent = PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);

        cdma1xIconRes = R.drawable.signalcheckmono;
        cdma1xLastValue = R.drawable.signalcheckmono;

        // Priorities above 2 are written back as "1"; for example, a saved "3" becomes 1.
        notificationPriority = Integer.parseInt(prefs.getString("notification_priority", "0"));
        if (notificationPriority > 2) {
            notificationPriority = 1;
            prefsEditor.putString("notification_priority", "1").apply();
        }

        notificationVisibility = Integer.parseInt(prefs.getString("notification_visibility", "1"));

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
                    // Deleting shifts the remaining channels down, so the index steps back to
                    // check the entry that moved into this slot. The list is fetched again on each
                    // access.
                    i--;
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

            noSignalChannel = new NotificationChannel("11_noSignal", "No Mobile Signal", NotificationManager.IMPORTANCE_DEFAULT);
            noSignalChannel.setDescription("Mobile connection lost");
            noSignalChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(noSignalChannel);

            lteLostChannel = new NotificationChannel("21_lteLost", "LTE Lost", NotificationManager.IMPORTANCE_DEFAULT);
            lteLostChannel.setDescription("LTE connection lost");
            lteLostChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(lteLostChannel);

            lteBandChannel = new NotificationChannel("23_lteBand", "LTE Band", NotificationManager.IMPORTANCE_DEFAULT);
            lteBandChannel.setDescription("LTE connection made to selected band(s)");
            lteBandChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(lteBandChannel);

            lteCustomChannel = new NotificationChannel("24_lteCustom", "LTE Custom Trigger", NotificationManager.IMPORTANCE_DEFAULT);
            lteCustomChannel.setDescription("LTE connection made to selected matching pattern");
            lteCustomChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(lteCustomChannel);

            lost800Channel = new NotificationChannel("31_800Lost", "1x800 Lost", NotificationManager.IMPORTANCE_DEFAULT);
            lost800Channel.setDescription("CDMA 1x800 connection lost");
            lost800Channel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(lost800Channel);

            found800Channel = new NotificationChannel("32_800Found", "1x800 Found", NotificationManager.IMPORTANCE_DEFAULT);
            found800Channel.setDescription("CDMA 1x800 connection made");
            found800Channel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(found800Channel);

            nrLostChannel = new NotificationChannel("18_5gLost", "5G Lost", NotificationManager.IMPORTANCE_DEFAULT);
            nrLostChannel.setDescription("5G-NR connection lost");
            nrLostChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(nrLostChannel);

            nrFoundChannel = new NotificationChannel("19_5gFound", "5G Found", NotificationManager.IMPORTANCE_DEFAULT);
            nrFoundChannel.setDescription("5G-NR connection found");
            nrFoundChannel.setGroup("02_alerts");
            notificationManager.createNotificationChannel(nrFoundChannel);
        }

        // the builders can now be created
        cdmaMeter = new NotificationCompat.Builder(this, "01_scpMain");
        cdmaMeter.setSmallIcon(cdma1xIconRes);
        cdmaMeter.setContentIntent(alarmPendingIntent);
        cdmaMeter.setContentText("Status Icon");

        cdmaMeter.setVisibility(notificationVisibility);
        cdmaMeter.setContentTitle("SignalCheck");
        cdmaMeter.setPriority(notificationPriority);
        // Ongoing with a when of 0, so the user cannot swipe away the persistent icon and its
        // timestamp stays the same across updates.
        cdmaMeter.setOngoing(true);
        cdmaMeter.setWhen(0);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            cdmaMeter.setCategory("status");
        }

        // a second icon
        builder1x = new NotificationCompat.Builder(this, "02_scp1x");
        builder1x.setSmallIcon(cdma1xLastValue);
        builder1x.setContentIntent(alarmPendingIntent);
        builder1x.setContentText("1X Icon");

        builder1x.setVisibility(notificationVisibility);
        builder1x.setContentTitle("SignalCheck");
        builder1x.setPriority(notificationPriority);
        builder1x.setOngoing(true);
        builder1x.setWhen(0);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder1x.setCategory("status");
        }

        // Set up notification builders for alerts
        builderLteLost = new NotificationCompat.Builder(this, "21_lteLost");
        builderLteLost.setContentIntent(alarmPendingIntent);

        builder800Lost = new NotificationCompat.Builder(this, "31_800Lost");
        builder800Lost.setContentIntent(alarmPendingIntent);

        builder800Found = new NotificationCompat.Builder(this, "32_800Found");
        builder800Found.setContentIntent(alarmPendingIntent);

        alertBuilder = new NotificationCompat.Builder(this, "11_noSignal");
        alertBuilder.setContentIntent(alarmPendingIntent);

        builderLteBand = new NotificationCompat.Builder(this, "23_lteBand");
        builderLteBand.setContentIntent(alarmPendingIntent);

        builderLteCustom = new NotificationCompat.Builder(this, "24_lteCustom");
        builderLteCustom.setContentIntent(alarmPendingIntent);

        builder5gLost = new NotificationCompat.Builder(this, "18_5gLost");
        builder5gLost.setContentIntent(alarmPendingIntent);

        builder5gFound = new NotificationCompat.Builder(this, "19_5gFound");
        builder5gFound.setContentIntent(alarmPendingIntent);

        // These registrations pair with the unregister calls in onDestroy on the same receivers.
        broadcaster.registerReceiver(locationReceiver, new IntentFilter("com.tortario.signalcheck.location"));

        // The fields are assigned inside the calls, so onDestroy can unregister the same receiver
        // instances.
        registerReceiver(powerConnectedReceiver = new PowerConnected(), new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(powerDisconnectedReceiver = new PowerDisconnected(), new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(powerLow = new PowerLow(), new IntentFilter(Intent.ACTION_BATTERY_LOW));

        // handle starting in foreground mode depending on version
        if ((sdkVersion >= Build.VERSION_CODES.O) ||
                ((sdkVersion >= Build.VERSION_CODES.KITKAT) && prefs
                        .getBoolean("enable_background_service", true))) {
            // On API 26+ the service always goes to the foreground with the main notification. On
            // API 19–25 it does so when enable_background_service (default true) is on, and
            // otherwise it leaves the foreground. alwaysShowMain records which case applied, for
            // updateNotifications.
            startForeground(R.integer.notif_main, cdmaMeter.build());
            alwaysShowMain = true;
        } else {
            stopForeground(true);
            alwaysShowMain = false;
        }

        // Open a shell for /dev/ interaction
        modemTimeout = AppUtil.safeInt(prefs.getString("modem_timeout", "5"));
        modemDevice = prefs.getString("modem_device", "smd11");
        // The timeout and device are read before the shells open. queryModem runs only when a cat
        // shell object was created. modemCommandsOn stops onStartCommand from opening a second set
        // of shells.
        if (prefs.getBoolean("enable_modem_commands", false)) {
            openModemCatShell();
            if (catShell != null) {
                queryModem();
            }
            openModemEchoShell();
            modemCommandsOn = true;
        } else {
            modemCommandsOn = false;
        }
    }

    /**
     * Undoes onCreate and onStartCommand in turn: stops the phone listener, unregisters the
     * location and power receivers, switches the widget to its service-off view, and cancels every
     * notification of this app. It then kills the echo shell, lets the cat shell close when idle,
     * and ends the Mint session before calling super.
     */
    @Override
    public void onDestroy() {
        if (phoneSignalListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneSignalListener, PhoneStateListener.LISTEN_NONE);
        }

        if (locationReceiver != null) {
            broadcaster.unregisterReceiver(locationReceiver);
        }

        if (powerConnectedReceiver != null) {
            unregisterReceiver(powerConnectedReceiver);
        }
        if (powerDisconnectedReceiver != null) {
            unregisterReceiver(powerDisconnectedReceiver);
        }

        if (powerLow != null) {
            unregisterReceiver(powerLow);
        }

        // Only the widgetServiceOff view is made visible in a fresh layout, so the widget no
        // longer shows stale readings.
        RemoteViews updateViewGray = new RemoteViews(getPackageName(),
                R.layout.widgetgray_layout);
        ComponentName thisWidget = new ComponentName(this,
                SignalCheckWidgetProvider.class);
        updateViewGray.setViewVisibility(R.id.widgetServiceOff, View.VISIBLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(thisWidget, updateViewGray);

        notificationManager.cancelAll();

        if (rootShell != null) {
            rootShell.kill();
        }
        if (catShell != null) {
            catShell.closeWhenIdle();
        }
        Mint.closeSession(getApplication());
        super.onDestroy();
    }

    /**
     * Each call registers a new SignalStateListener in place of the last one, for signal strength,
     * data activity, data connection, call and service state changes. START_STICKY asks the system
     * to recreate the service after it is killed. The intent is never read, so a restart with a
     * null intent needs no handling here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The previous listener is detached first, so repeated start commands do not leave several
        // listeners receiving the same events.
        if (phoneSignalListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneSignalListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneSignalListener = new SignalStateListener();
        final int signalEvents = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE;
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneSignalListener, signalEvents);

        // The modem settings are read before any shell is opened, so the shells use them.
        modemTimeout = AppUtil.safeInt(prefs.getString("modem_timeout", "5"));
        modemDevice = prefs.getString("modem_device", "smd11");
        // Shells open only when modem commands are enabled and not already on. Turning the
        // preference off closes both shells and clears modemCommandsOn, so a later start can
        // reopen them.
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
                    rootShell.close();
                }
                if (catShell != null) {
                    catShell.closeWhenIdle();
                }
            } catch (Exception e) {
                Log.e("SignalCheckProService", "rootSession onStart exception: " + e);
            }
            modemCommandsOn = false;
        }

        return START_STICKY;
    }

    /**
     * Checks the connected LTE band against the alertchan_made_lteband string set, whose entries
     * look like "lte41" or "lteall". Returns false for a band below 1 or when the set was never
     * saved. Otherwise it first stores the band as the lteBandHit extra, which the caller compares
     * with the previous pass to re-arm the alert. For example, band 41 with {"lte12","lte41"}
     * returns true, while {"lte12"} returns false but still records 41.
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
     * Tests the comma-separated alertchan_made_ltecustom patterns against the current lteText, in
     * list order. Returns true on the first hit and stores that pattern as the lteCustomHit extra.
     * A plain pattern hits when AppUtil.contains finds it in lteText. A pattern "!x" of two or
     * more characters also hits when lteText lacks x. For example, "B41,!Note" with lteText
     * lacking both "B41" and "Note" hits on "!Note". An empty or null condition returns false.
     */
    boolean alertOnLteCustom(String condition) {
        if (TextUtils.isEmpty(condition)) {
            return false;
        }
        String[] conditions = condition.split(",");
        for (int i = 0; i < conditions.length; i++) {
            // positive lookups
            if (AppUtil.contains(lteText, conditions[i])) {
                Log.d("SignalCheckProService", "alertOnLteCustom: hit on string #" + i + ": [" + conditions[i] + "]");
                broadcastIntent.putExtra("lteCustomHit", conditions[i]);
                return true;
            }
            // negative lookup: start with '!', have at least two chars, and not find match
            if (conditions[i].startsWith("!") && (conditions[i].length() > 1) && !AppUtil.contains(lteText, conditions[i].substring(1))) {
                Log.d("SignalCheckProService", "alertOnLteCustom: negative hit on string #" + i + ": [" + conditions[i] + "]");
                broadcastIntent.putExtra("lteCustomHit", conditions[i]);
                return true;
            }
        }

        return false;
    }

    static final String LOG_TAG = "SignalCheckProService";
    String callStatusText = "", callStatusHint = "";
    int meterGsm = 0, cdmaSignal = 0;
    int rawNetworkType = 0, meterLte = 0, cdmaRssi = 0, evdoRssi = 0;
    /**
     * signalActive is set only by the service state callback. It gates the notification, widget,
     * site-logging and broadcast steps at the end of each signal pass, and it zeroes networkCode
     * when false.
     */
    boolean signalActive = false, is800 = false, isLte = false, isLteOnly = false, isEvdoOnly = false,
            offHook = false;
    /**
     * cdmaSidOld remembers the SID whose provider name was last looked up, so the database lookup
     * runs only when the SID changes.
     */
    int cdmaSid = 0, cdmaSidOld = 0;
    String cdmaDetail = "", iconName = "", ssLabel;
    int lastServiceState = 999;
    String dataConnectionState = "Unknown",
    dataActivityStatus = "Unknown";
    int lteBand = 0, cellTypeCode = 0;
    String lteBandLabel = "", lteLabel = "LTE", connectedPrefix, cellInfoDetail = "";
    String caText = "";
    String providerName, carrierName;
    String hintText, bslAddress;
    String appName, notificationBottom = "", notificationTop = "";
    int foundLteCount = 0, found800Count = 0;
    String cdmaNotificationTitle = "", cdmaNotificationText = "";
    /**
     * ssSource and ssDetail hold the numeric code and long operator name from the last service
     * state. Only the diagnostics text shows them.
     */
    String ssDetail,
            ssSource, extraInfo, activePlmn;

    /**
     * Builds an optional "Possible CDMA BID" line from a channel value, for the one site_hints
     * style handled here. Every other style, and a channel of 0 or less, yields "". The value is
     * reduced modulo 0x3E800 and written as six hex digits, and digits 1, 5, 2 and 3 are joined
     * into a new hex number. For example, 0x012345 gives "012345", then "1523", which is 5411, so
     * the line reads "Possible CDMA BID: 5411 (x1523)".
     */
    public String buildBidHint(int iChannel) {
        String hintCarrier = prefs.getString("site_hints", "none"),
                siteHint = "";
        if (!"none".equals(hintCarrier)) {
            if (iChannel > 0) {
                switch (hintCarrier) {
                    case "vzw3":
                        try {
                            siteHint = String.format("%06X", iChannel % 0x3E800);
                            siteHint = String.valueOf(siteHint.charAt(1)) +
                                    siteHint.charAt(5) +
                                    siteHint.charAt(2) +
                                    siteHint.charAt(3);
                            siteHint = "\nPossible CDMA BID: " +
                                    Integer.parseInt(siteHint, 16) +
                                    " (x" + siteHint + ")";
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "Unable to calculate BID hint: " + ex);
                        }
                        break;
                    default:
                }
            }
        }
        return siteHint;
    }

    /**
     * Maps a Wi-Fi center frequency in MHz to its channel number by exact lookup in the 2.4 GHz
     * (channels 1–14) and 5 GHz tables. Any value between or outside the listed ones, such as
     * 5165, returns 0. For example, 2437 gives 6 and 5745 gives 149.
     */
    private int frequencyToChannel(int frequency) {
        int channel = 0;
        if ((frequency >= 2412) && (frequency <= 5825)) {
            if (frequency == 2412) {
                channel = 1;
            } else if (frequency == 2417) {
                channel = 2;
            } else if (frequency == 2422) {
                channel = 3;
            } else if (frequency == 2427) {
                channel = 4;
            } else if (frequency == 2432) {
                channel = 5;
            } else if (frequency == 2437) {
                channel = 6;
            } else if (frequency == 2442) {
                channel = 7;
            } else if (frequency == 2447) {
                channel = 8;
            } else if (frequency == 2452) {
                channel = 9;
            } else if (frequency == 2457) {
                channel = 10;
            } else if (frequency == 2462) {
                channel = 11;
            } else if (frequency == 2467) {
                channel = 12;
            } else if (frequency == 2472) {
                channel = 13;
            } else if (frequency == 2484) {
                channel = 14;
            } else if (frequency == 5180) {
                channel = 36;
            } else if (frequency == 5190) {
                channel = 38;
            } else if (frequency == 5200) {
                channel = 40;
            } else if (frequency == 5210) {
                channel = 42;
            } else if (frequency == 5220) {
                channel = 44;
            } else if (frequency == 5230) {
                channel = 46;
            } else if (frequency == 5240) {
                channel = 48;
            } else if (frequency == 5250) {
                channel = 50;
            } else if (frequency == 5260) {
                channel = 52;
            } else if (frequency == 5270) {
                channel = 54;
            } else if (frequency == 5280) {
                channel = 56;
            } else if (frequency == 5290) {
                channel = 58;
            } else if (frequency == 5300) {
                channel = 60;
            } else if (frequency == 5310) {
                channel = 62;
            } else if (frequency == 5320) {
                channel = 64;
            } else if (frequency == 5500) {
                channel = 100;
            } else if (frequency == 5510) {
                channel = 102;
            } else if (frequency == 5520) {
                channel = 104;
            } else if (frequency == 5530) {
                channel = 106;
            } else if (frequency == 5540) {
                channel = 108;
            } else if (frequency == 5550) {
                channel = 110;
            } else if (frequency == 5560) {
                channel = 112;
            } else if (frequency == 5570) {
                channel = 114;
            } else if (frequency == 5580) {
                channel = 116;
            } else if (frequency == 5590) {
                channel = 118;
            } else if (frequency == 5600) {
                channel = 120;
            } else if (frequency == 5610) {
                channel = 122;
            } else if (frequency == 5620) {
                channel = 124;
            } else if (frequency == 5630) {
                channel = 126;
            } else if (frequency == 5640) {
                channel = 128;
            } else if (frequency == 5650) {
                channel = 130;
            } else if (frequency == 5660) {
                channel = 132;
            } else if (frequency == 5670) {
                channel = 134;
            } else if (frequency == 5680) {
                channel = 136;
            } else if (frequency == 5690) {
                channel = 138;
            } else if (frequency == 5700) {
                channel = 140;
            } else if (frequency == 5710) {
                channel = 142;
            } else if (frequency == 5720) {
                channel = 144;
            } else if (frequency == 5745) {
                channel = 149;
            } else if (frequency == 5755) {
                channel = 151;
            } else if (frequency == 5765) {
                channel = 153;
            } else if (frequency == 5775) {
                channel = 155;
            } else if (frequency == 5785) {
                channel = 157;
            } else if (frequency == 5795) {
                channel = 159;
            } else if (frequency == 5805) {
                channel = 161;
            } else if (frequency == 5815) {
                channel = 163;
            } else if (frequency == 5825) {
                channel = 165;
            }
        }
        return channel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so bindService connections get no binder. The state reaches other
        // components only through the broadcasts.
        return null;
    }
    String simOperator;
    String tacText;
    String diagnosticsText;
    String lastGsmPlmn;
    String timeLocText;
    String lastDataPlmn;
    String siteHintText;
    String cellIdText;
    String lastBandInfo;
    String ecioText;
    int stateCounter;
    String secondaryGci;
    String[] signalParts;
    int gsmPlmnCode = 0;
    int gsmBer = 0;
    String lteAsuLabel = "";
    String rsrqLabel = "";
    String snrLabel = "";
    String cqiLabel = "";
    int ltePci = -1;
    String lteDetail = "";
    String lteProviderText = "";
    String lteEarfcnText = "";
    String lteGciLabel = "";
    String ltePciLabel = "";
    String lteTacLabel = "";
    String htcLteStatus = "[No LTE]";
    String lteCellInfoStatus = "[No LTE]";
    String lastLteDetail = "";
    String cdmaPrefixText = "";
    String evdoPrefixText = "";
    String ltePrefixText = "";
    String wifiPrefixText = "";
    boolean lteCapable = true;
    String cdmaBidHex = "";
    String gsmProviderText = "";
    String htcGci = "";
    String evdoProvider = "";
    String evdoProviderText = "";
    String evdoSector = "";
    String lastEvdoSector = "";
    String lastSignalString = "";
    String mdn = "Unknown";
    String mdnDetail = "Unknown";
    int ulEarfcn = 0;
    double ulFrequency = 0.0;
    double dlFrequency = 0.0;
    /**
     * True when the LTE pass produced a GCI longer than four characters and the site-change check
     * accepted it. It gates the LTE trail row and the note prompt, and through checkNewSite it
     * gates the LTE site row.
     */
    boolean validLteSite = false;
    int lteBandGuess = 0;
    String lteCellDump = "";
    String lastGci = "";
    /**
     * Goes false when the PLMN and the GCI both change in one pass. checkNewSite reports that once
     * and sets it back to true.
     */
    boolean lteGciKnown = true;
    boolean inSprintEciRange = false;
    boolean inTmoTacRange = false;
    /**
     * True when CellIdentityLte supplied a positive EARFCN in this pass. A site change then keeps
     * that EARFCN instead of clearing it.
     */
    boolean earfcnFromApi = false;
    int registeredLteCount = 0;
    int lteBandGuessAlt = 0;
    int timingAdvance = 0;
    String timingAdvanceText = "";
    double lteBandwidth = 0.0;
    final List registeredCells = new ArrayList<>();
    final List neighborCells = new ArrayList<>();
    boolean isCsgCell = false;
    String nrText = "";
    int nrPci = -1;
    String gsmNeighborText = "";
    String lteNeighborText = "";
    String enbText = "";
    String siteHintSector = "";
    String siteHintBaseHex = "";
    int siteHintNumber = 0;
    String siteHintNumberText = "";
    int provider1xColor = 0;
    /**
     * was800 and wasLte latch when the technology is seen. The matching lost-alert check clears
     * them on the first pass without it.
     */
    boolean was800 = false;
    boolean wasLte = false;
    boolean newSite = false;
    boolean lteLostAlerted = false;
    /**
     * Cleared for good once the background location permission is permanently denied.
     */
    boolean backgroundLocationEnabled = true;

    /**
     * Starts a refresh pass: the registered and neighbor cell lists are filled again from the
     * cell info read in this pass.
     */
    private void updateSignalState() {
        registeredCells.clear();
        neighborCells.clear();
    }

    /**
     * eNB text for the LTE detail line: the ECI without its last 8 bits (the sector). Example:
     * ECI 0x0A1B2C03 gives ", eNB: 662316". A non-positive ECI gives "".
     */
    private String formatEnbText(int eci) {
        if (eci <= 0) {
            return "";
        }
        return ", eNB: " + (eci >> 8);
    }

    /**
     * Logs the current sites through logSites. Its LTE row is held back only for a site with a
     * GCI that the refresh pass marked invalid (PLMN changed, GCI unchanged); a cell without a GCI
     * is left to logSites's own checks. Returns true once for each LTE site that was not known yet.
     */
    private boolean checkNewSite() {
        // For example, a GCI "0A1B2C03" that the pass marked invalid sets logsDisabled to true. An
        // empty GCI leaves it false, and logSites then applies its own GCI rules.
        logsDisabled = !validLteSite && lteGci != null && lteGci.length() > 4;
        logSites();
        if (!lteGciKnown) {
            lteGciKnown = true;
            return true;
        }
        return false;
    }

    /**
     * When "log_trails" is on (default off) and the device has a location fix, adds one row per
     * connected network type to trails_cdma, trails_gsm and trails_lte. Stored magnitudes are
     * negated back, so an RSSI of 85 is saved as -85. Errors are logged and swallowed.
     */
    private void logCellRecords() {
        if (!prefs.getBoolean("log_trails", false) || locationLatitude == 0.0 || locationLongitude == 0.0) {
            return;
        }
        try {
            // SiteDatabaseHelper supplies the shared writable database. All three inserts use one
            // timestamp and offset, so rows from the same pass match.
            SQLiteDatabase database = SiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            long timestamp = System.currentTimeMillis();
            int timestampOffset = TimeZone.getDefault().getOffset(timestamp);
            if (cdmaRssi > 0 && cdmaSid > 0 && cdmaSiteValid) {
                ContentValues values = trailValues(timestamp, timestampOffset, voiceProvider);
                values.put("rssi", cdmaRssi * -1);
                values.put("sid", cdmaSid);
                values.put("nid", cdmaNid);
                values.put("bid", cdmaBid);
                values.put("bid_latitude", bslLatitude);
                values.put("bid_longitude", bslLongitude);
                values.put("sprint800", is800 ? 1 : 0);
                database.insert("trails_cdma", null, values);
            }
            // Unlike logSites, the GSM trail row also needs isGsm.
            if (isGsm && gsmRssi > 0 && activePlmn != null && activePlmn.length() > 3 && gsmLac > 0 && gsmCid > 0) {
                ContentValues values = trailValues(timestamp, timestampOffset, providerName);
                values.put("rssi", gsmRssi * -1);
                values.put("plmn", activePlmn);
                values.put("lac", gsmLac);
                values.put("cid", gsmCid);
                values.put("connection_type", dataTech);
                values.put("psc", gsmPsc);
                database.insert("trails_gsm", null, values);
            }
            // The LTE trail row uses validLteSite instead of the logsDisabled and GCI checks of
            // logSites. The provider gets the band label appended, for example "<name> B41".
            if (isLte && lteRsrp > 0 && activePlmn != null && activePlmn.length() > 3 && validLteSite) {
                ContentValues values = trailValues(timestamp, timestampOffset, lteBandLabel.length() > 0 ? providerName + " " + lteBandLabel : providerName);
                values.put("rsrp", lteRsrp * -1);
                values.put("plmn", activePlmn);
                values.put("gci", lteGci);
                values.put("pci", ltePci);
                values.put("tac", lteTac);
                values.put("dl_chan", dlEarfcn);
                database.insert("trails_lte", null, values);
            }
        } catch (Exception e) {
            Log.e("SignalCheckProService", "Trail Logger: Error saving entry: ", e);
        }
    }

    // Columns shared by the three trails tables
    private ContentValues trailValues(long timestamp, int timestampOffset, String provider) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("timestamp_offset", timestampOffset);
        values.put("device_latitude", locationLatitude);
        values.put("device_longitude", locationLongitude);
        values.put("device_loc_accuracy", gpsAccuracy);
        values.put("provider", provider);
        return values;
    }

    /**
     * Receives the telephony callbacks registered in onStartCommand and writes into the service's
     * fields and the shared broadcastIntent. Call and data callbacks only update status strings.
     * Service state and signal strength changes drive a full refresh of text, notifications and
     * widget.
     */
    private class SignalStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // offHook hides the CDMA site details and zeroes the BSL coordinates in the next
            // signal pass. callStatusHint is appended to the CDMA and GSM texts and to the
            // expanded notification.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    offHook = false;
                    callStatusHint = "";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    offHook = true;
                    callStatusHint = "\nTelephone call in progress";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    offHook = false;
                    callStatusHint = "\nTelephone call incoming";
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDataActivity(int direction) {
            // Each activity change is broadcast at once, together with whatever else
            // broadcastIntent already holds.
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                    dataActivityStatus = ", Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    dataActivityStatus = ", Sending & Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    dataActivityStatus = ", Idle";
                    break;
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    dataActivityStatus = ", Active";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    dataActivityStatus = ", Sending";
                    break;
                default:
                    break;
            }
            broadcastIntent.putExtra("statusDataActivity", dataActivityStatus);
            broadcaster.sendBroadcast(broadcastIntent);
        }

        @Override
        public void onDataConnectionStateChanged(int connectionState) {
            // Maps the data connection state to the text shown on the last line of the expanded
            // notification. An unknown code keeps its number, for example "Unknown (7)".
            switch (connectionState) {
                case TelephonyManager.DATA_UNKNOWN:
                    dataConnectionState = "Unregistered";
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    dataConnectionState = "Active";
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    dataConnectionState = "Connecting";
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    dataConnectionState = "Inactive";
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    dataConnectionState = "Suspended";
                    break;
                default:
                    dataConnectionState = "Unknown (" + connectionState + ")";
                    break;
            }
            broadcastIntent.putExtra("statusDataConnection", dataConnectionState);
            // Kill the status (in/out) while switching
            broadcastIntent.putExtra("statusDataActivity", "");
            broadcaster.sendBroadcast(broadcastIntent);
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            int serviceState = state.getState();
            caText = "";
            // On API 28+, with more than one bandwidth and show_lte_ca on, caText lists each
            // bandwidth divided by 1000; for example, 20000 and 10000 give "\n2xCA: 20+10 MHz". It
            // is rebuilt before the repeat check, so it updates even when the state is unchanged.
            if ((sdkVersion >= 28) && (state.getCellBandwidths().length > 1))
                if (prefs.getBoolean("show_lte_ca", false)) {
                    caText = "\n" + state.getCellBandwidths().length +
                            "xCA: ";
                    for (int x = 0; x < state.getCellBandwidths().length; ++x) {
                        if (x == 0) {
                            caText += state.getCellBandwidths()[x] / 1000;
                        } else {
                            caText += "+" + state.getCellBandwidths()[x] / 1000;
                        }
                    }
                    caText += " MHz";
                }
            // Ignore repeated states unless a connection is still being set up
            if (serviceState != lastServiceState || "Connecting..".equals(dataTech)) {
                // lastServiceState starts at 999, so the first callback always passes the repeat
                // check.
                lastServiceState = serviceState;
            } else {
                return;
            }
            switch (serviceState) {
                case ServiceState.STATE_IN_SERVICE:
                    // Normal in-service
                    ssLabel = "IN_SERVICE";
                    signalActive = true;
                    callStatusText = "";
                    isLteOnly = false;
                    isEvdoOnly = false;
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", true);
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    ssLabel = "EMERGENCY_ONLY";
                    signalActive = true;
                    callStatusText = "\nEmergency calls only";
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    // Out of service while LTE is up is treated as LTE-only data. The signal stays
                    // active and the voice technologies show "Disabled".
                    if (isLte) {
                        ssLabel = "OUT_OF_SERVICE";
                        signalActive = true;
                        callStatusText = "\nTelephone calls unavailable";
                        isLteOnly = true;
                        isEvdoOnly = false;
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", false);
                        ssSource = state.getOperatorNumeric();
                        ssDetail = state.getOperatorAlphaLong();
                        if (providerName != null) {
                            Mint.addExtraData("providerData", providerName);
                        } else {
                            Mint.addExtraData("providerData", "NULL");
                        }
                        broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                        broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                        broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                    } else {
                        // Query for EvDO connections as well
                        switch (rawNetworkType) {
                            // rawNetworkType is the value saved by the previous signal pass. EV-DO
                            // or eHRPD types mark EV-DO-only service in the same way.
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                ssLabel = "OUT_OF_SERVICE";

                                signalActive = true;
                                callStatusText = "\nTelephone calls unavailable";
                                isLteOnly = false;
                                isEvdoOnly = true;
                                broadcastIntent.putExtra("signalActive", true);
                                broadcastIntent.putExtra("callsAvailable", false);

                                if (providerName != null) {
                                    Mint.addExtraData("providerData", providerName);
                                } else {
                                    Mint.addExtraData("providerData", "NULL");
                                }
                                broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                                broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                                broadcastIntent.putExtra("textViewLteValue", "Disabled");
                                broadcastIntent.putExtra("textViewNrValue", "Disabled");
                                break;
                            // Any other network type means no mobile service. Identifiers,
                            // readings, flags and labels are cleared, the icons are set to level
                            // 999, and signalActive becomes false. broadcastIntent gets "No
                            // connection" texts with zero meters.
                            default:
                                ssLabel = "OUT_OF_SERVICE";
                                // We never have a data connection -- full wipe
                                dataTech = "No mobile connection";
                                // Zero everything out
                                networkCode = 999;
                                connectedPrefix = "";
                                voiceProvider = "-";
                                cdmaSid = 0;
                                cdmaSidOld = 0;
                                activePlmn = "";
                                lastNetworkType = "";
                                extraInfo = "";
                                providerName = "-";
                                cdmaRssi = 0;
                                meterLte = 0;
                                evdoRssi = 0;
                                lteRsrp = 0;
                                nrSsRsrp = 0;
                                is800 = false;
                                isLte = false;
                                isLteOnly = false;
                                isEvdoOnly = false;
                                signalActive = false;
                                lteBand = 0;
                                cellTypeCode = 0;
                                lastCellSample = 0;
                                lteBandLabel = "";
                                lteLabel = "LTE";
                                isNr = false;
                                nrBand = 0;
                                nrLabel = "5G-NR";
                                cellInfoDetail = "";

                                callStatusText = "\nTelephone calls unavailable";
                                ssSource = state.getOperatorNumeric();
                                ssDetail = state.getOperatorAlphaLong();
                                cdmaNotificationText = notificationBottom = appName;

                                cdmaMeter.setSmallIcon(cdma1xLastValue, 999);
                                cdmaMeter.setColor(0);
                                builder1x.setSmallIcon(cdma1xIconRes, 999);
                                found800Count = 0;
                                foundLteCount = 0;
                                bslAddress = null;

                                broadcastIntent.putExtra("signalActive", false);
                                broadcastIntent.putExtra("textViewCdmaValue", "No connection" +
                                        callStatusText);
                                broadcastIntent.putExtra("meterCdmaValue", 0);
                                broadcastIntent.putExtra("textViewGsmValue", "No connection" +
                                        callStatusText);
                                broadcastIntent.putExtra("meterGsmValue", 0);
                                broadcastIntent.putExtra("textViewEvdoValue", "No connection");
                                broadcastIntent.putExtra("meterEvdoValue", 0);
                                broadcastIntent.putExtra("textViewLteValue", "No connection");
                                broadcastIntent.putExtra("meterLteValue", 0);
                                broadcastIntent.putExtra("isLte", false);
                                broadcastIntent.putExtra("lteBand", 0);
                                broadcastIntent.putExtra("lteLabel", lteLabel);
                                broadcastIntent.putExtra("textViewNrValue", "No connection");
                                broadcastIntent.putExtra("meterNrValue", 0);
                                broadcastIntent.putExtra("isNr", false);
                                broadcastIntent.putExtra("nrLabel", nrLabel);
                                broadcastIntent.putExtra("callsAvailable", false);
                                break;
                        }
                    }
                    break;
                // Radio off clears the same state as a full loss of service, but labels every
                // technology "Disabled".
                case ServiceState.STATE_POWER_OFF:
                    // Radio intentionally set to OFF
                    ssLabel = "POWER_OFF";
                    dataTech = "Mobile radio disabled";
                    // Zero everything out
                    networkCode = 999;
                    connectedPrefix = "";
                    voiceProvider = "-";
                    cdmaSid = 0;
                    cdmaSidOld = 0;
                    activePlmn = "";
                    lastNetworkType = "";
                    extraInfo = "";
                    providerName = "-";
                    cdmaRssi = 0;
                    meterLte = 0;
                    evdoRssi = 0;
                    lteRsrp = 0;
                    nrSsRsrp = 0;
                    is800 = false;
                    isLte = false;
                    isLteOnly = false;
                    isEvdoOnly = false;
                    signalActive = false;
                    lteBand = 0;
                    cellTypeCode = 0;
                    lastCellSample = 0;
                    lteBandLabel = "";
                    lteLabel = "LTE";
                    isNr = false;
                    nrBand = 0;
                    nrLabel = "5G-NR";
                    cellInfoDetail = "";

                    callStatusText = "\nTelephone calls unavailable";
                    ssSource = state.getOperatorNumeric();
                    ssDetail = state.getOperatorAlphaLong();
                    cdmaNotificationText = notificationBottom = appName;

                    cdmaMeter.setSmallIcon(cdma1xLastValue, 999);
                    cdmaMeter.setColor(0);
                    builder1x.setSmallIcon(cdma1xIconRes, 999);
                    found800Count = 0;
                    foundLteCount = 0;
                    bslAddress = null;

                    broadcastIntent.putExtra("signalActive", false);
                    broadcastIntent.putExtra("textViewCdmaValue", "Disabled" + callStatusText);
                    broadcastIntent.putExtra("meterCdmaValue", 0);
                    broadcastIntent.putExtra("textViewGsmValue", "Disabled" + callStatusText);
                    broadcastIntent.putExtra("meterGsmValue", 0);
                    broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                    broadcastIntent.putExtra("meterEvdoValue", 0);
                    broadcastIntent.putExtra("textViewNrValue", "Disabled");
                    broadcastIntent.putExtra("meterNrValue", 0);
                    broadcastIntent.putExtra("textViewLteValue", "Disabled");
                    broadcastIntent.putExtra("meterLteValue", 0);
                    broadcastIntent.putExtra("isLte", false);
                    broadcastIntent.putExtra("lteBand", 0);
                    broadcastIntent.putExtra("lteLabel", lteLabel);
                    broadcastIntent.putExtra("isNr", false);
                    broadcastIntent.putExtra("nrLabel", nrLabel);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
                // Unknown states keep the signal active, mark calls unavailable and show the raw
                // state number.
                default:
                    Log.w(LOG_TAG, "ServiceState changed: UNKNOWN (" + serviceState + "), isLte=" + isLte);
                    ssLabel = "UNKNOWN (" + serviceState + ")";
                    signalActive = true;
                    callStatusText = "\nUnknown ServiceState [" + serviceState + "]";
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
            }
            // The operator fields are refreshed for the remaining states; the out-of-service and
            // power-off cases read them in their own branches.
            if (serviceState != ServiceState.STATE_OUT_OF_SERVICE && serviceState != ServiceState.STATE_POWER_OFF) {
                ssSource = state.getOperatorNumeric();
                ssDetail = state.getOperatorAlphaLong();
                if (voiceProvider != null) {
                    Mint.addExtraData("provider1x", voiceProvider);
                } else {
                    Mint.addExtraData("provider1x", "NULL");
                }
            }
            broadcastIntent.putExtra("is800", is800);
            if ((voiceProvider == null) || (voiceProvider.length() == 0))
                voiceProvider = "-";
            broadcastIntent.putExtra("textViewNetworkValue", connectedPrefix + dataTech);
            notificationTop = dataTech + " (" + providerName + ")";
            if (is800) {
                cdmaNotificationTitle = "1X 800 (" +
                        voiceProvider + ")";
            } else {
                cdmaNotificationTitle = "1xRTT (" + voiceProvider + ")";
            }
            // The alert check runs before updateNotifications because the latter posts the
            // no-signal alert when alertFlags is 1.
            checkNoSignalAlert();
            updateNotifications();
            updateWidget();
            broadcaster.sendBroadcast(broadcastIntent);
        }

        /**
         * Runs one refresh pass. It reads the cell location and cell info after a permission
         * check, parses the SignalStrength text and overlays values from the CellInfo helpers. It
         * then builds, in turn, the CDMA, EV-DO, GSM, LTE, Wi-Fi, network type, color,
         * notification text, diagnostics and alert state. Each step reads fields that earlier
         * steps wrote in this pass, or, where not yet rewritten, in the previous pass. With
         * signalActive it ends by updating notifications, the widget and the site log and sending
         * broadcastIntent.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // An unchanged SignalStrength text ends the pass early, unless use_stale_workaround is
            // on, which forces a full pass on every callback.
            if (!prefs.getBoolean("use_stale_workaround", false) && lastSignalString.equals(signalStrength.toString())) {
                return;
            }
            lastSignalString = signalStrength.toString();
            dataSuffix = "";
            cellIdText = "";
            wcdmaSsText = "";
            lastBandInfo = "";
            tacText = "";
            ecioText = "";
            // The text is split into tokens: " = " becomes "=", ", " becomes "/", a lone ","
            // becomes a space, and the result is split on spaces. Tokens 1–12 are read by position
            // as GSM ASU and BER; CDMA dBm and Ec/Io; EV-DO dBm, Ec/Io and SNR; and LTE ASU, RSRP,
            // RSRQ, RSSNR and CQI. On API 29+, keyed tokens such as "ssRsrp=-95" are matched by
            // name.
            signalParts = signalStrength.toString().replace(" = ", "=").replace(", ", "/").replace(",", " ").split(" ");
            updateSignalState();

            // What this callback sets is what the rest of the pass reads. If it has not run by the
            // time checkPermissions returns, the values from the previous pass remain.
            permissionManager.checkPermissions(Collections.singleton("android.permission.ACCESS_FINE_LOCATION"), new PermissionManager.PermissionRequestListener() {
                @Override
                @SuppressLint("MissingPermission")
                @TargetApi(17)
                public void onPermissionGranted() {
                    try {
                        cellLocation = telephonyManager.getCellLocation();
                        if (sdkVersion >= 17) {
                            cellInfoList = telephonyManager.getAllCellInfo();
                        }
                        // On API 29+ a fresh cell info request is queued on the serial executor.
                        // Its result replaces cellInfoList for a later pass, and an empty or null
                        // result keeps the current list.
                        if (sdkVersion >= 29) {
                            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                                @Override
                                public void onCellInfo(List<CellInfo> cellInfo) {
                                    if (cellInfo != null && !cellInfo.isEmpty()) {
                                        cellInfoList = cellInfo;
                                    } else {
                                        Log.w("SignalCheckProService", "CellInfoCallback: Empty/Null");
                                    }
                                }
                            };
                            telephonyManager.requestCellInfoUpdate(AsyncTask.SERIAL_EXECUTOR, cellInfoCallback);
                        }
                        // Registered and neighbor entries are sorted into the lists that
                        // updateSignalState cleared at the start of the pass.
                        if (cellInfoList != null) {
                            for (CellInfo info : cellInfoList) {
                                if (info.isRegistered()) {
                                    registeredCells.add(info);
                                } else {
                                    neighborCells.add(info);
                                }
                            }
                        }
                        // Background location is requested only while it has not been permanently
                        // denied and the background service preference is on. A permanent denial
                        // sets backgroundLocationEnabled to false for the life of the service.
                        if (sdkVersion >= 29 && backgroundLocationEnabled && prefs.getBoolean("enable_background_service", true)) {
                            permissionManager.checkPermissions(Collections.singleton("android.permission.ACCESS_BACKGROUND_LOCATION"), new PermissionManager.PermissionRequestListener() {
                                @Override
                                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                    Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().shouldShowRationale()) {
                                            Log.w("SignalCheckProService", "BACKGROUND_LOCATION permission denied; user warned");
                                            showToast(getString(R.string.perm_denied_location_background));
                                        } else {
                                            Log.w("SignalCheckProService", "BACKGROUND_LOCATION permission permanently denied, user will not be warned");
                                            backgroundLocationEnabled = false;
                                        }
                                    }
                                }

                                @Override
                                public void onPermissionGranted() {
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("SignalCheckProService", "Exception obtaining cell info... ", e);
                        // On failure both are cleared, so the helpers below skip their CellInfo
                        // paths.
                        cellLocation = null;
                        cellInfoList = null;
                    }
                }

                @Override
                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                    Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().shouldShowRationale()) {
                            Log.w("SignalCheckProService", "LOCATION permission denied, getCellLocation() and getAllCellInfo() blocked");
                            cellLocation = null;
                            cellInfoList = null;
                            showToast(getString(R.string.perm_denied_location));
                        } else {
                            Log.w("SignalCheckProService", "LOCATION permission permanently denied, getCellLocation() and getAllCellInfo() blocked");
                            cellLocation = null;
                            cellInfoList = null;
                        }
                    }
                }
            });

            simOperator = telephonyManager.getSimOperator();
            simOperatorName = telephonyManager.getSimOperatorName();
            // activePlmn and carrierName start every pass from the telephony manager. The WCDMA,
            // NR and LTE steps may then replace activePlmn with codes reported by the cells.
            activePlmn = telephonyManager.getNetworkOperator();
            carrierName = telephonyManager.getNetworkOperatorName();
            // A GsmCellLocation marks a GSM-family connection. The legacy values come first, and
            // readGsmCells and readWcdmaCells then override them with in-range cell info values.
            // RSSI is derived from ASU as |2*ASU - 113|, so ASU 14 gives 85.
            if (cellLocation instanceof GsmCellLocation) {
                isGsm = true;
                is800 = false;
                gsmCellLocation = (GsmCellLocation) cellLocation;
                if (gsmCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    gsmLac = gsmCellLocation.getLac();
                    gsmCidRaw = gsmCellLocation.getCid();
                    gsmPsc = gsmCellLocation.getPsc();
                    gsmAsu = Math.abs(AppUtil.safeIntOptionalLog(signalParts[1], false));
                    gsmBer = Math.abs(AppUtil.safeIntOptionalLog(signalParts[2], false));
                    gsmRssi = Math.abs(gsmAsu * 2 - 113);
                }
                readGsmCells();
                readWcdmaCells();
                // The CID keeps the low 16 bits of the raw value; for example, 0x0123ABCD
                // (19114957) gives 0xABCD (43981). The raw value stays in gsmCidRaw for the LTE
                // GCI fallback.
                gsmCid = gsmCidRaw & 0xffff;
            }
            // A CdmaCellLocation clears isGsm and supplies the SID, NID, BID and base station
            // position.
            if (cellLocation instanceof CdmaCellLocation) {
                isGsm = false;
                cdmaCellLocation = (CdmaCellLocation) cellLocation;
                if (cdmaCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    cdmaSid = cdmaCellLocation.getSystemId();
                    cdmaNid = cdmaCellLocation.getNetworkId();
                    cdmaBid = cdmaCellLocation.getBaseStationId();
                    // Site validity rules: a positive BID is valid, BID 0 is valid only with NID
                    // 500–506, and a negative BID is invalid, which clears the BSL data below.
                    if (cdmaBid > 0) {
                        cdmaSiteValid = true;
                    } else if (cdmaBid == 0) {
                        if (cdmaNid >= 500 && cdmaNid <= 506) {
                            cdmaSiteValid = true;
                        } else {
                            cdmaSiteValid = false;
                        }
                    } else {
                        cdmaSiteValid = false;
                    }
                    // Site hints apply to BIDs above 256 and depend on site_hints. The first style
                    // takes the last hex digit as the sector and the rest as the site number; the
                    // other two take the third digit from the end as the sector. For example, BID
                    // 4660 (hex 1234) gives "Site Hint: 291 (Sector 4)" in the first style and
                    // "Site Hint: 291 (Sector 2)" in the others.
                    if (cdmaBid > 256) {
                        cdmaBidHex = String.format("%X", cdmaBid);
                        if (prefs.getString("site_hints", "none").equals("sprint1") || prefs.getString("site_hints", "none").equals("uscc1")) {
                            siteHintSector = cdmaBidHex.substring(cdmaBidHex.length() - 1);
                            siteHintBaseHex = cdmaBidHex.substring(0, cdmaBidHex.length() - 1);
                            if (siteHintBaseHex != null && siteHintBaseHex.length() > 0) {
                                siteHintNumber = Integer.parseInt(String.valueOf(siteHintBaseHex), 16);
                            } else {
                                siteHintNumber = 0;
                            }
                            siteHintNumberText = String.format("%03d", siteHintNumber);
                            siteHintText = "\nSite Hint: " + siteHintNumberText + " (Sector " + siteHintSector + ")";
                        } else if (prefs.getString("site_hints", "none").equals("sprint3")) {
                            siteHintSector = cdmaBidHex.substring(cdmaBidHex.length() - 3, cdmaBidHex.length() - 2);
                            siteHintBaseHex = cdmaBidHex.substring(0, cdmaBidHex.length() - 1);
                            if (siteHintBaseHex != null && siteHintBaseHex.length() > 0) {
                                siteHintNumber = Integer.parseInt(String.valueOf(siteHintBaseHex), 16);
                            } else {
                                siteHintNumber = 0;
                            }
                            siteHintNumberText = String.format("%03d", siteHintNumber);
                            siteHintText = "\nSite Hint: " + siteHintNumberText + " (Sector " + siteHintSector + ")";
                        } else if (prefs.getString("site_hints", "none").equals("vzw3")) {
                            siteHintSector = cdmaBidHex.substring(cdmaBidHex.length() - 3, cdmaBidHex.length() - 2);
                            siteHintBaseHex = cdmaBidHex.substring(0, cdmaBidHex.length() - 1);
                            if (siteHintBaseHex != null && siteHintBaseHex.length() > 0) {
                                siteHintNumber = Integer.parseInt(String.valueOf(siteHintBaseHex), 16);
                            } else {
                                siteHintNumber = 0;
                            }
                            siteHintNumberText = String.format("%03d", siteHintNumber);
                            siteHintText = "\nSite Hint: " + siteHintNumberText + " (Sector " + siteHintSector + ")";
                        } else {
                            siteHintText = "";
                        }
                    } else if (cdmaSiteValid) {
                        // BIDs 1–256, or 0 on NID 500–506, show only their hex form and no site
                        // hint.
                        cdmaBidHex = String.format("%X", cdmaBid);
                        siteHintText = "";
                    } else {
                        cdmaBidHex = "-";
                        siteHintText = "";
                        bslAddress = null;
                        bslLatitude = 0.0;
                        bslLongitude = 0.0;
                    }
                    // During a call the BSL coordinates are zeroed and the address lookup is
                    // skipped.
                    if (offHook) {
                        bslLatitude = 0.0;
                        bslLongitude = 0.0;
                    } else {
                        // On API 26, for one device brand, the latitude and longitude getters are
                        // read crosswise.
                        if (sdkVersion == 26 && "google".equalsIgnoreCase(deviceBrand)) {
                            bslLatitude = cdmaCellLocation.getBaseStationLongitude();
                            bslLongitude = cdmaCellLocation.getBaseStationLatitude();
                        } else {
                            bslLatitude = cdmaCellLocation.getBaseStationLatitude();
                            bslLongitude = cdmaCellLocation.getBaseStationLongitude();
                        }
                        // Base station coordinates are reported in units of 0.25 seconds
                        bslLatitude = bslLatitude / 14400.0;
                        // For example, 586800 / 14400 = 40.75, which is then rounded to six
                        // decimals. A latitude outside ±90 or a longitude outside ±180 becomes
                        // 0.0.
                        bslLatitude = Math.round(bslLatitude * 1E06) / 1E06;
                        bslLongitude = bslLongitude / 14400.0;
                        bslLongitude = Math.round(bslLongitude * 1E06) / 1E06;
                        if (bslLongitude < -180.0 || bslLongitude > 180.0) {
                            bslLongitude = 0.0;
                        }
                        if (bslLatitude < -90.0 || bslLatitude > 90.0) {
                            bslLatitude = 0.0;
                        }
                        // The address is looked up in BslCache only when both coordinates are
                        // non-zero. An empty result is stored as null.
                        if (bslLongitude != 0.0 && bslLatitude != 0.0) {
                            BslCache bslCache = new BslCache(getApplicationContext());
                            bslAddress = bslCache.lookupAddress(bslLatitude, bslLongitude);
                        } else {
                            bslAddress = null;
                        }
                        if (bslAddress == null || bslAddress.length() == 0) {
                            bslAddress = null;
                        }
                    }
                    broadcastIntent.putExtra("cdmaLat", bslLatitude);
                    broadcastIntent.putExtra("cdmaLong", bslLongitude);
                }
            }
            // Positional CDMA and EV-DO tokens are read only when the text has enough tokens, so a
            // shorter text leaves the previous values.
            int partCount = signalParts.length;
            if (partCount > 3) {
                cdmaRssi = Math.abs(AppUtil.safeIntOptionalLog(signalParts[3], false));
            }
            if (partCount > 4) {
                cdmaEcio = Math.abs(AppUtil.safeIntOptionalLog(signalParts[4], false));
            }
            if (partCount > 5) {
                evdoRssi = Math.abs(AppUtil.safeIntOptionalLog(signalParts[5], false));
            }
            if (partCount > 6) {
                evdoEcio = Math.abs(AppUtil.safeIntOptionalLog(signalParts[6], false));
            }
            if (partCount > 7) {
                evdoSnr = Math.abs(AppUtil.safeIntOptionalLog(signalParts[7], false));
            }
            // On API 29+, keyed tokens fill any CDMA or EV-DO value that is still 0; for example,
            // "cdmaDbm=-85" gives 85.
            if (sdkVersion >= 29) {
                if (partCount > 1 && cdmaRssi == 0 && signalParts[1].startsWith("cdmaDbm=")) cdmaRssi = Math.abs(AppUtil.safeIntOptionalLog(signalParts[1].substring(8), false));
                if (partCount > 2 && cdmaEcio == 0 && signalParts[2].startsWith("cdmaEcio=")) cdmaEcio = Math.abs(AppUtil.safeIntOptionalLog(signalParts[2].substring(9), false));
                if (partCount > 3 && evdoRssi == 0 && signalParts[3].startsWith("evdoDbm=")) evdoRssi = Math.abs(AppUtil.safeIntOptionalLog(signalParts[3].substring(8), false));
                if (partCount > 4 && evdoEcio == 0 && signalParts[4].startsWith("evdoEcio=")) evdoEcio = Math.abs(AppUtil.safeIntOptionalLog(signalParts[4].substring(9), false));
                if (partCount > 5 && evdoSnr == 0 && signalParts[5].startsWith("evdoSnr=")) evdoSnr = Math.abs(AppUtil.safeIntOptionalLog(signalParts[5].substring(8), false));
            }
            readCdmaCellInfo();
            // Ec/Io is kept in tenths of a dB, so 75 gives 7.5 dB for display.
            if (cdmaEcio < Integer.MAX_VALUE) {
                cdmaEcioDb = cdmaEcio * 0.1;
            } else {
                cdmaEcioDb = 0.0;
            }
            if (evdoEcio < Integer.MAX_VALUE) {
                evdoEcioDb = evdoEcio * 0.1;
            } else {
                evdoEcioDb = 0.0;
            }
            broadcastIntent.putExtra("isGsm", isGsm);
            // isGsm is broadcast and also written to preferences on each full pass.
            prefsEditor.putBoolean("isGsm", isGsm).apply();
            // The LTE tokens are read from positions 8–12. A text with fewer tokens throws, and
            // any exception here marks the device as not LTE-capable, which changes the no-LTE
            // text.
            try {
                lteAsu = Math.abs(AppUtil.safeIntOptionalLog(signalParts[8], false));
                lteRsrp = Math.abs(AppUtil.safeIntOptionalLog(signalParts[9], false));
                lteRsrq = Math.abs(AppUtil.safeIntOptionalLog(signalParts[10], false));
                lteRssnr = AppUtil.safeIntOptionalLog(signalParts[11], false);
                lteCqi = Math.abs(AppUtil.safeIntOptionalLog(signalParts[12], false));
                lteCapable = true;
            } catch (Exception e) {
                Log.i("SignalCheckProService", "Exception reading LTE signal information.. perhaps not an LTE-capable device.");
                lteCapable = false;
            }
            readLteCells();

            // An ASU above 99, including the 999 start value, produces no ASU label.
            if (lteAsu > 99) {
                lteAsuLabel = "";
            } else {
                lteAsuLabel = "(" + lteAsu + " asu)";
            }
            if (lteRsrq >= 3 && lteRsrq <= 20) {
                rsrqLabel = "\nRSRQ: -" + lteRsrq + " dB";
            } else {
                rsrqLabel = "";
            }
            // For example, RSSNR 125 gives "SNR: 12.5 dB". It joins the RSRQ line with ", ", or
            // starts its own line when there is no RSRQ label. CQI follows the same rule relative
            // to RSRQ and SNR.
            if (lteRssnr > -200 && lteRssnr < 300 && lteRssnr != 0) {
                lteSnrDb = lteRssnr * 0.1;
                snrLabel = "SNR: " + String.format("%.1f", lteSnrDb) + " dB";
                if (rsrqLabel.length() > 0) {
                    snrLabel = ", " + snrLabel;
                } else {
                    snrLabel = "\n" + snrLabel;
                }
            } else {
                snrLabel = "";
            }
            if (lteCqi > 0 && lteCqi <= 15) {
                cqiLabel = "CQI: " + lteCqi;
                if (rsrqLabel.length() <= 0 && snrLabel.length() <= 0) {
                    cqiLabel = "\n" + cqiLabel;
                } else {
                    cqiLabel = ", " + cqiLabel;
                }
            } else {
                cqiLabel = "";
            }
            // With show_hidden_data off, readings from technologies not in use are zeroed.
            // dataTech here still holds the value from the previous pass or service state
            // callback, because this method sets it further down.
            if (!prefs.getBoolean("show_hidden_data", true)) {
                if (!dataTech.contains("EV-DO") && !"eHRPD".equals(dataTech)) {
                    evdoRssi = 0;
                }
                if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_LTE && telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_IWLAN) {
                    lteRsrp = 0;
                }
            }
            // On API 29+ the NR fields restart from their no-reading values on every pass and are
            // filled from keyed tokens; for example, "ssRsrp=-95" gives 95. readNrCells then
            // overlays the cell info values.
            if (sdkVersion >= 29) {
                nrText = "No connection";
                nrMcc = 0;
                nrMnc = 0;
                nrPci = -1;
                nrNci = -1L;
                nrNciHex = "";
                nrTac = -1;
                nrArfcn = 0;
                nrRssi = 999;
                nrSsRsrp = 999;
                nrSsRsrq = 999;
                nrSsSinr = 999;
                nrCsiRsrp = 999;
                nrCsiRsrq = 999;
                nrCsiSinr = 999;
                for (int i = 1; i < signalParts.length; i++) {
                    if (signalParts[i].startsWith("csiRsrp=")) {
                        nrCsiRsrp = Math.abs(AppUtil.safeIntOptionalLog(signalParts[i].substring(8), false));
                    } else if (signalParts[i].startsWith("csiRsrq=")) {
                        nrCsiRsrq = Math.abs(AppUtil.safeIntOptionalLog(signalParts[i].substring(8), false));
                    } else if (signalParts[i].startsWith("csiSinr=")) {
                        nrCsiSinr = AppUtil.safeIntOptionalLog(signalParts[i].substring(8), false);
                    } else if (signalParts[i].startsWith("ssRsrp=")) {
                        nrSsRsrp = Math.abs(AppUtil.safeIntOptionalLog(signalParts[i].substring(7), false));
                    } else if (signalParts[i].startsWith("ssRsrq=")) {
                        nrSsRsrq = Math.abs(AppUtil.safeIntOptionalLog(signalParts[i].substring(7), false));
                    } else if (signalParts[i].startsWith("ssSinr=")) {
                        nrSsSinr = AppUtil.safeIntOptionalLog(signalParts[i].substring(7), false);
                    }
                }
            }
            readNrCells();
            broadcastIntent.putExtra("textViewNrValue", nrText);
            broadcastIntent.putExtra("meterNrValue", meterNr);
            broadcastIntent.putExtra("nrLabel", nrLabel);
            broadcastIntent.putExtra("isNr", isNr);
            // --- CDMA values ---
            if (cdmaRssi < 120 && cdmaRssi >= 30) {
                // This branch runs for a 1X RSSI magnitude of 30–119. A positive SID drives the
                // provider lookup. Otherwise the SID, provider and note are cleared and the
                // provider shows "N/A".
                if (cdmaSid > 0) {
                    // The provider name is looked up only when the SID changes, and cdmaSidOld
                    // remembers the last SID looked up. An empty lookup keeps the previous name.
                    if (cdmaSid != cdmaSidOld) {
                        Log.i("SignalCheckProService", "SID changed from [" + cdmaSidOld + "] to [" + cdmaSid + "], looking up provider name...");
                        String sidProvider = providerDatabase.lookupValue("sid", cdmaSid);
                        if (sidProvider != null && sidProvider.length() > 0) {
                            voiceProvider = sidProvider;
                        }
                        cdmaSidOld = cdmaSid;
                    }
                    // A voiceProvider with the prefix tested here is narrowed into one of three
                    // fixed labels, first by NID 500–506 and then by SID 22000–22999.
                    if (voiceProvider != null && voiceProvider.startsWith("Sprint")) {
                        if (cdmaNid >= 500 && cdmaNid <= 506) {
                            voiceProvider = "Sprint Airave";
                        } else if (cdmaSid >= 22000 && cdmaSid < 23000) {
                            voiceProvider = "Sprint 800";
                        } else {
                            voiceProvider = "Sprint";
                        }
                    }
                    if (cdmaSiteValid) {
                        cdmaSiteNote = siteNotes.getCdmaSiteNote(cdmaSid, cdmaNid, cdmaBid);
                    }
                } else {
                    cdmaSid = 0;
                    cdmaSidOld = 0;
                    voiceProvider = "N/A";
                    cdmaSiteNote = "";
                }
                // An empty or placeholder provider falls back to the network operator name, and
                // cdmaSidOld is cleared so the SID lookup runs again on the next pass.
                if (voiceProvider == null || voiceProvider.length() == 0 || "-".equals(voiceProvider)) {
                    Log.w("SignalCheckProService", "Provider lookup invalid: [" + voiceProvider + "], setting to [" + carrierName + "]");
                    voiceProvider = carrierName;
                    cdmaSidOld = 0;
                }
                // providerName follows the 1X provider only when dataTech, from the previous pass,
                // names a 1X connection.
                if (dataTech.contains("1xRTT") || dataTech.contains("1X")) {
                    providerName = voiceProvider;
                }
                // For example, RSSI 85 and Ec/Io 75 give "RSSI: -85 dBm, Ec/Io: -7.5 dB".
                cdmaText = "RSSI: -" + cdmaRssi + " dBm, Ec/Io: -" + String.format("%.1f", cdmaEcioDb) + " dB";
                // Site details appear only off a call and with a SID of 1 or more. Otherwise the
                // provider, site text, address and note are cleared.
                if (!offHook && cdmaSid >= 1) {
                    cdmaText += "\nSID: " + cdmaSid + ", NID: " + cdmaNid + ", BID: " + cdmaBid;
                    if (cdmaSiteValid) cdmaText += " (x" + cdmaBidHex + ")";
                    cdmaText += siteHintText;
                    cdmaSiteText = "S: " + cdmaSid + "  N: " + cdmaNid + "  B: " + cdmaBid;
                    if (cdmaSiteValid) cdmaSiteText += " (x" + cdmaBidHex + ")";
                    if (voiceProvider != null && voiceProvider.length() > 1) {
                        cdmaText += "\nProvider: " + voiceProvider;
                    }
                    if (cdmaSiteValid) {
                        if (cdmaSiteNote != null && cdmaSiteNote.length() > 0) {
                            cdmaText += "\nNote: " + cdmaSiteNote;
                        } else if (!prefs.getBoolean("hide_blank_notes", false)) {
                            cdmaText += "\nNote: (None, click to add)";
                        }
                    }
                } else {
                    voiceProvider = "";
                    cdmaSiteText = "";
                    bslAddress = null;
                    cdmaSiteNote = "";
                }
                // SID 22000–22999 sets is800 and latches was800 for the lost alert. For example,
                // RSSI 85 gives the prefix "800: -85  " and a meter of 150 - 85 = 65.
                if (cdmaSid >= 22000 && cdmaSid < 23000) {
                    is800 = true;
                    was800 = true;
                    cdmaPrefixText = "800: -" + cdmaRssi + "  ";
                } else {
                    is800 = false;
                    cdmaPrefixText = "1X: -" + cdmaRssi + "  ";
                }
                meterCdma = 150 - cdmaRssi;
            } else {
                // Without a 1X reading the text is "No connection". In LTE-only or EV-DO-only
                // service it is "Disabled" and the 1X notification is also cancelled. BID, BSL,
                // notes and the 800 state are reset.
                if (!isLteOnly && !isEvdoOnly) {
                    cdmaText = "No connection";
                } else {
                    cdmaText = "Disabled";
                    notificationManager.cancel(R.integer.notif_1x);
                }
                is800 = false;
                cdmaPrefixText = "";
                meterCdma = 0;
                cdmaRssi = 0;
                cdmaBid = -1;
                cdmaBidHex = "";
                cdmaSidOld = 0;
                found800Count = 0;
                bslLatitude = 0.0;
                bslLongitude = 0.0;
                cdmaSiteNote = "";
                bslAddress = null;
            }
            broadcastIntent.putExtra("textViewCdmaValue", cdmaText + callStatusText + callStatusHint);
            broadcastIntent.putExtra("is800", is800);
            broadcastIntent.putExtra("cdmaBid", cdmaBid);
            broadcastIntent.putExtra("cdmaNid", cdmaNid);
            broadcastIntent.putExtra("cdmaSid", cdmaSid);
            broadcastIntent.putExtra("meterCdmaValue", meterCdma);
            broadcastIntent.putExtra("cdmaSiteNote", cdmaSiteNote);
            // --- EV-DO values ---
            if (evdoRssi < 120 && evdoRssi >= 30) {
                // EV-DO counts for an RSSI magnitude of 30–119. The sector ID is read from the
                // vendor service when present. "\nID: " is five characters, so substring(5, 13)
                // takes the first eight characters of the ID, and a changed sector triggers a
                // provider lookup.
                evdoSectorText = "";
                if (htcTelephony != null) {
                    try {
                        Method method = htcTelephony.getClass().getMethod("getSectorId", int.class);
                        evdoSectorText = "\nID: " + method.invoke(htcTelephony, 0);
                    } catch (Exception e) {
                        Log.e("SignalCheckProService", "Exception obtaining HTC EV-DO Sector ID:" + e.getCause());
                    }
                    if (evdoSectorText != null && evdoSectorText.length() >= 13) {
                        evdoSector = evdoSectorText.substring(5, 13).toUpperCase(Locale.US);
                        if (!evdoSector.equals(lastEvdoSector)) {
                            evdoProvider = providerDatabase.lookupName(evdoSector);
                            if (evdoProvider == null || evdoProvider.length() <= 0) {
                                evdoProvider = "Unknown";
                            }
                            providerName = evdoProvider;
                            evdoProviderText = "\nProvider: " + evdoProvider;
                        }
                        lastEvdoSector = evdoSector;
                    } else {
                        evdoSectorText = "";
                        evdoProvider = "";
                        evdoProviderText = "";
                        lastEvdoSector = "";
                    }
                } else {
                    // Without the vendor service, the data provider follows the voice provider,
                    // shortened to the tested prefix when it starts with that prefix.
                    providerName = voiceProvider;
                    if (providerName.startsWith("Sprint")) providerName = "Sprint";
                }
                if (!prefs.getBoolean("show_evdo_sector", true)) {
                    evdoSectorText = "";
                }
                // For example, RSSI 80, Ec/Io 30 and SNR 8 give "RSSI: -80 dBm, Ec/Io: -3.0 dB,
                // SNR: 8 dB", followed by the provider and sector parts.
                evdoText = "RSSI: -" + evdoRssi + " dBm, Ec/Io: -" + String.format("%.1f", evdoEcioDb) + " dB, SNR: " + evdoSnr + " dB" + evdoProviderText + evdoSectorText;
                // The prefix reads "EH" when data is on eHRPD or LTE, and "EV" otherwise.
                // meterEvdo is 150 minus the magnitude.
                if (!"eHRPD".equals(dataTech) && !"LTE".equals(dataTech)) {
                    evdoPrefixText = "EV: -" + evdoRssi + "  ";
                } else {
                    evdoPrefixText = "EH: -" + evdoRssi + "  ";
                }
                meterEvdo = 150 - evdoRssi;
            } else {
                if (isLteOnly) {
                    evdoText = "Disabled";
                } else {
                    evdoText = "No connection";
                }
                evdoPrefixText = "";
                meterEvdo = 0;
                evdoRssi = 0;
                lastEvdoSector = "";
            }
            broadcastIntent.putExtra("textViewEvdoValue", evdoText);
            broadcastIntent.putExtra("meterEvdoValue", meterEvdo);
            // --- GSM values ---
            if (isGsm && gsmAsu > 0 && gsmAsu < 99) {
                // GSM counts when a GSM location was seen and ASU is 1–98. A PLMN that fails to
                // parse is set to null, so the provider block is skipped.
                try {
                    gsmPlmnCode = AppUtil.safeInt(activePlmn);
                } catch (Exception e) {
                    activePlmn = null;
                }
                if (activePlmn != null && activePlmn.length() > 0 && gsmPlmnCode > 0) {
                    // The provider is looked up only when the PLMN changes. It tries the provider
                    // database, then the network operator name, then the SIM operator name when
                    // the PLMN is the SIM's own, and otherwise uses "ID: <plmn>".
                    if (!activePlmn.equals(lastGsmPlmn)) {
                        gsmProviderText = providerDatabase.lookupValue("mccmnc", AppUtil.safeInt(activePlmn));
                        if (gsmProviderText != null && gsmProviderText.length() > 1) {
                            providerName = voiceProvider = gsmProviderText;
                            gsmProviderText = "\nProvider: " + gsmProviderText + " (" + activePlmn + ")";
                        } else if (carrierName != null && carrierName.length() > 0) {
                            providerName = voiceProvider = carrierName;
                            gsmProviderText = "\nProvider: " + providerName + " (" + activePlmn + ")";
                        } else if (activePlmn.equals(simOperator)) {
                            providerName = voiceProvider = simOperatorName;
                            gsmProviderText = "\nProvider: " + providerName + " (" + activePlmn + ")";
                        } else {
                            voiceProvider = "ID: " + activePlmn;
                            providerName = voiceProvider;
                            gsmProviderText = "\nProvider: Unknown (" + activePlmn + ")";
                        }
                        lastGsmPlmn = activePlmn;
                    }
                    // PLMN 20815 picks one of two band labels by CID. 20–23, and otherwise any CID
                    // below 32768, get the first label; 91–93, and any CID above 32767, get the
                    // second. 91–93 is tested before the below-32768 rule, so CID 92 gets the
                    // second label.
                    if ("20815".equals(activePlmn)) {
                        if (gsmCid >= 20 && gsmCid <= 23) {
                            gsmProviderText = "\nProvider: Free Mobile B1 (20815)";
                        } else if (gsmCid >= 91 && gsmCid <= 93) {
                            gsmProviderText = "\nProvider: Free Mobile B8 (20815)";
                        } else if (gsmCid < 32768) {
                            gsmProviderText = "\nProvider: Free Mobile B1 (20815)";
                        } else if (gsmCid > 32767) {
                            gsmProviderText = "\nProvider: Free Mobile B8 (20815)";
                        }
                    }
                    gsmSiteNote = siteNotes.getGsmSiteNote(activePlmn, gsmLac, gsmCid);
                } else {
                    gsmProviderText = "";
                    gsmSiteNote = "";
                }
                String pscText;
                if (gsmPsc >= 0 && gsmPsc <= 511) {
                    gsmPscHex = String.format("%03X", gsmPsc);
                    pscText = ", PSC: " + gsmPsc + " (x" + gsmPscHex + ")";
                } else {
                    pscText = "";
                }
                // BER 0–98 is shown. For example, RSSI 85, ASU 14, BER 0, LAC 1234, CID 43981 and
                // PSC 300 give "RSSI: -85 dBm (14 asu), BER: 0%\nLAC: 1234, CID: 43981, PSC: 300
                // (x12C)", followed by the provider line.
                String berText = gsmBer >= 0 && gsmBer < 99 ? ", BER: " + gsmBer + "%" : "";
                gsmText = "RSSI: -" + gsmRssi + " dBm (" + gsmAsu + " asu)" + berText + "\nLAC: " + gsmLac + ", CID: " + gsmCid + pscText + gsmProviderText;
                if (gsmSiteNote != null && gsmSiteNote.length() > 0) {
                    gsmText += "\nNote: " + gsmSiteNote;
                } else if (!prefs.getBoolean("hide_blank_notes", false)) {
                    gsmText += "\nNote: (None, click to add)";
                }
                gsmPrefixText = "GSM: -" + gsmRssi + "  ";
                // meterGsm is 150 minus the magnitude, so 85 gives 65.
                meterGsm = 150 - gsmRssi;
                if (prefs.getBoolean("show_neighbor_cells", true)) {
                    gsmNeighborText = "";
                    int neighborCount = 0;
                    if (sdkVersion >= 17 && cellInfoList != null) {
                        int index = 0;
                        // Only the run of CellInfoGsm entries at the start of the list is read.
                        // The loop stops at the first entry of another type.
                        while (index < cellInfoList.size() && cellInfoList.get(index) instanceof CellInfoGsm) {
                            try {
                                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfoList.get(index);
                                if (!cellInfoGsm.isRegistered()) {
                                    int mcc = cellInfoGsm.getCellIdentity().getMcc();
                                    // An MCC or MNC above 999 becomes 0, and a resulting "00"
                                    // shows as "Unknown". A LAC or CID outside 1–65534 is treated
                                    // as 0.
                                    if (mcc > 999) mcc = 0;
                                    int mnc = cellInfoGsm.getCellIdentity().getMnc();
                                    if (mnc > 999) mnc = 0;
                                    String plmnText = String.valueOf(mcc) + mnc;
                                    if ("00".equals(plmnText)) plmnText = "Unknown";
                                    int lac = cellInfoGsm.getCellIdentity().getLac();
                                    if (lac <= 0 || lac >= 65535) lac = 0;
                                    int cid = cellInfoGsm.getCellIdentity().getCid();
                                    if (cid <= 0 || cid >= 65535) cid = 0;
                                    int dbm = cellInfoGsm.getCellSignalStrength().getDbm();
                                    String lacCid;
                                    // For example, LAC 1234 and CID 5678 give ": 1234/5678 ". With
                                    // both 0, only a space remains.
                                    if (lac <= 0 && cid <= 0) {
                                        lacCid = " ";
                                    } else {
                                        lacCid = ": " + lac + "/" + cid + " ";
                                    }
                                    String note;
                                    if (mcc > 0 && mnc > 0 && lac > 0 && cid > 0) {
                                        note = siteNotes.getGsmSiteNote(plmnText, lac, cid);
                                    } else {
                                        note = "";
                                    }
                                    if (note != null && note.length() > 0) {
                                        gsmNeighborText += "\n" + plmnText + lacCid + "(" + dbm + " dBm):\n" + note;
                                    } else {
                                        gsmNeighborText += "\n" + plmnText + lacCid + "(" + dbm + " dBm)";
                                    }
                                    neighborCount++;
                                }
                                index++;
                            } catch (Exception e) {
                                Log.e("SignalCheckProService", "Exception reading neighbor CellInfoGsm information.", e);
                                index++;
                            }
                        }
                    }
                    if (sdkVersion >= 18 && cellInfoList != null) {
                        int index = 0;
                        // As in the GSM loop, only the leading run of CellInfoWcdma entries is
                        // read.
                        while (index < cellInfoList.size() && cellInfoList.get(index) instanceof CellInfoWcdma) {
                            try {
                                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfoList.get(index);
                                String strengthText = cellInfoWcdma.getCellSignalStrength().toString();
                                if (!cellInfoWcdma.isRegistered()) {
                                    int psc = cellInfoWcdma.getCellIdentity().getPsc();
                                    int dbm = cellInfoWcdma.getCellSignalStrength().getDbm();
                                    // A dBm outside 1–119 is replaced by the number after "ss=-"
                                    // in the strength text. The shown value is that number
                                    // negated, so 85 shows as -85.
                                    if (dbm <= 0 || dbm >= 120) {
                                        // Fall back to the signal value printed in the strength text
                                        String ssText = strengthText.substring(strengthText.indexOf("ss=-") + 4);
                                        dbm = AppUtil.safeInt(ssText.substring(0, ssText.indexOf(" ")));
                                    }
                                    int signal = dbm * -1;
                                    if (psc < 0 || psc > 511) {
                                        gsmNeighborText += "\nPSC: Unknown (" + signal + " dBm)";
                                    } else {
                                        String pscLabel;
                                        // The PSC shows in hex by default, for example 300 as
                                        // "12C", or in decimal when show_neighbor_pschex is off.
                                        if (prefs.getBoolean("show_neighbor_pschex", true)) {
                                            pscLabel = String.format("%03X", psc);
                                        } else {
                                            pscLabel = String.valueOf(psc);
                                        }
                                        String note;
                                        // Notes come from the position-based lookup when
                                        // alt_neighbor_notes is on and a fix exists. Otherwise
                                        // they come from the PSC and the serving LAC.
                                        // noplmn_neighbor_notes replaces the PLMN with "0" in
                                        // either lookup.
                                        if (prefs.getBoolean("alt_neighbor_notes", false) && locationLatitude != 0.0 && locationLongitude != 0.0) {
                                            if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                                note = siteNotes.getGsmNeighborNote("0", psc, locationLatitude, locationLongitude);
                                            } else {
                                                note = siteNotes.getGsmNeighborNote(activePlmn, psc, locationLatitude, locationLongitude);
                                            }
                                        } else if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                            note = siteNotes.getGsmNoteByPscLac("0", gsmLac, psc);
                                        } else {
                                            note = siteNotes.getGsmNoteByPscLac(activePlmn, gsmLac, psc);
                                        }
                                        if (note != null && note.length() > 0) {
                                            gsmNeighborText += "\nPSC: " + pscLabel + " (" + signal + "): " + note;
                                        } else {
                                            gsmNeighborText += "\nPSC: " + pscLabel + " (" + signal + " dBm)";
                                        }
                                    }
                                    neighborCount++;
                                }
                                index++;
                            } catch (Exception e) {
                                Log.e("SignalCheckProService", "Exception reading neighbor CellInfoWcdma information.", e);
                                index++;
                            }
                        }
                        // Below API 29 an empty neighbor list triggers a location permission check
                        // and leaves the neighbor text empty.
                        if (neighborCount == 0 && sdkVersion < 29) {
                            permissionManager.checkPermissions(Collections.singleton("android.permission.ACCESS_FINE_LOCATION"), new PermissionManager.PermissionRequestListener() {
                                @Override
                                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                    Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().shouldShowRationale()) {
                                            Log.w("SignalCheckProService", "Location permission denied, getNeighboringCellInfo() blocked");
                                            cellLocation = null;
                                            showToast(getString(R.string.perm_denied_location));
                                        } else {
                                            Log.w("SignalCheckProService", "Location permission permanently denied, getNeighboringCellInfo() blocked");
                                            cellLocation = null;
                                            showToast(getString(R.string.perm_denied_location));
                                        }
                                    }
                                }

                                @Override
                                @SuppressLint("MissingPermission")
                                public void onPermissionGranted() {
                                }
                            });
                            gsmNeighborText = "";
                        }
                        // A header with the count is put in front, for example "\n\n2 Neighbor
                        // Cells:".
                        if (neighborCount == 1) {
                            gsmNeighborText = "\n\n1 Neighbor Cell:" + gsmNeighborText;
                        } else if (neighborCount > 1) {
                            gsmNeighborText = "\n\n" + neighborCount + " Neighbor Cells:" + gsmNeighborText;
                        } else {
                            gsmNeighborText = "";
                        }
                    } else {
                        gsmNeighborText = "";
                    }
                }
            } else {
                if (!isLteOnly && !isEvdoOnly) {
                    gsmText = "No connection";
                } else {
                    gsmText = "Disabled";
                }
                gsmPrefixText = "";
                meterGsm = 0;
                gsmRssi = 0;
                gsmSiteNote = "";
                gsmNeighborText = "";
            }
            gsmText += gsmNeighborText;
            broadcastIntent.putExtra("textViewGsmValue", gsmText + callStatusText + callStatusHint);
            broadcastIntent.putExtra("meterGsmValue", meterGsm);
            broadcastIntent.putExtra("activePlmn", activePlmn);
            broadcastIntent.putExtra("gsmLac", gsmLac);
            broadcastIntent.putExtra("gsmCid", gsmCid);
            broadcastIntent.putExtra("gsmPsc", gsmPsc);
            broadcastIntent.putExtra("gsmSiteNote", gsmSiteNote);
            // --- LTE values ---
            lteBand = 0;
            // The band, labels and GCI start empty on every pass and are rebuilt only when LTE is
            // present.
            lteBandGuess = 0;
            lteBandGuessAlt = 0;
            lteBandLabel = "";
            lteLabel = "LTE";
            lteCi = 0;
            lteGci = "";
            // LTE counts for an RSRP magnitude of 45–139. A reading with RSRQ 20 and SNR 12.0
            // together is rejected.
            if (lteRsrp > 44 && lteRsrp < 140 && (lteRsrq != 20 || lteSnrDb != 12.0)) {
                // A modem query is sent on every LTE pass. Its reply reaches modemOutputLines
                // later, through the cat shell.
                queryModemEcho();
                isLte = true;
                wasLte = true;
                // With the vendor service, the GCI (hex, more than four characters) and the last
                // element of the RF band info array, used as the downlink EARFCN, are read by
                // reflection. Status tags go to the diagnostics.
                if (htcTelephony == null) {
                    htcGci = "";
                    htcLteStatus = "[No data]";
                } else {
                    try {
                        Method method = htcTelephony.getClass().getMethod("getSectorId", int.class);
                        htcGci = (String) method.invoke(htcTelephony, 1);
                        if (htcGci != null && htcGci.length() > 4) {
                            lteCi = Integer.parseInt(String.valueOf(htcGci), 16);
                            htcLteStatus = "[GCI OK]";
                        } else {
                            htcLteStatus = "[GCI Invalid (" + htcGci + ")]";
                            htcGci = "";
                        }
                    } catch (Exception e) {
                        Log.i("SignalCheckProService", "Exception reading LTE GCI via HTCTM: " + e + "\n-----Cause: " + e.getCause());
                        htcGci = "";
                        htcLteStatus = "[GCI Exception]";
                    }
                    try {
                        int[] bandInfo = (int[]) htcTelephony.getClass().getMethod("requestGetLTERFBandInfo").invoke(htcTelephony);
                        if (bandInfo != null) {
                            dlEarfcn = bandInfo[bandInfo.length - 1];
                        } else {
                            htcLteStatus += "[RF null]";
                        }
                    } catch (Exception e) {
                        Log.i("SignalCheckProService", "Exception reading LTE RFBandInfo via HTCTM: " + e + "\n-----Cause: " + e.getCause());
                        htcLteStatus += "[RF Exception]";
                    }
                }
                // Registered LTE entries set the identity fields, and the last one wins. When
                // registeredLteCount is above 1, " [n]" is added to the label.
                try {
                    if (sdkVersion >= 17 && cellInfoList != null) {
                        lteCellDump = "";
                        registeredLteCount = 0;
                        lteNeighborText = "";
                        int neighborCount = 0;
                        int unknownCount = 0;
                        for (int index = 0; index < cellInfoList.size(); index++) {
                            if (!(cellInfoList.get(index) instanceof CellInfoLte)) {
                                continue;
                            }
                            if (cellInfoList.get(index).isRegistered()) {
                                registeredLteCount++;
                                try {
                                    CellInfoLte cellInfoLte = (CellInfoLte) cellInfoList.get(index);
                                    CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                                    lteMcc = cellIdentity.getMcc();
                                    lteMnc = cellIdentity.getMnc();
                                    lteTac = cellIdentity.getTac();
                                    lteCi = cellIdentity.getCi();
                                    ltePci = cellIdentity.getPci();
                                    timingAdvance = cellInfoLte.getCellSignalStrength().getTimingAdvance();
                                    if (sdkVersion >= 28) {
                                        lteBandwidth = cellIdentity.getBandwidth();
                                    }
                                    // On API 24+ a positive EARFCN from the API replaces dlEarfcn
                                    // and sets earfcnFromApi.
                                    if (sdkVersion >= 24) {
                                        if (cellIdentity.getEarfcn() > 0) {
                                            earfcnFromApi = true;
                                            dlEarfcn = cellIdentity.getEarfcn();
                                        } else {
                                            earfcnFromApi = false;
                                        }
                                    }
                                    // MCC 200–998 and MNC 10–998 rebuild activePlmn: always on API
                                    // 24+, and below that only over an empty or placeholder value.
                                    // For example, MCC 310 and MNC 260 give "310260".
                                    if (lteMcc >= 200 && lteMcc < 999 && lteMnc >= 10 && lteMnc < 999
                                            && (sdkVersion >= 24 || activePlmn == null || activePlmn.trim().isEmpty() || "0".equals(activePlmn)
                                            || "31000".equals(activePlmn) || "310000".equals(activePlmn) || "310120".equals(activePlmn))) {
                                        activePlmn = String.valueOf(lteMcc) + lteMnc;
                                    }
                                    // TAC 1–65534 and PCI 0–503 are kept. Other values reset to 0
                                    // and -1 and produce no label.
                                    if (lteTac > 0 && lteTac < 65535) {
                                        lteTacLabel = ", TAC: " + lteTac;
                                    } else {
                                        lteTacLabel = "";
                                        lteTac = 0;
                                    }
                                    if (ltePci >= 0 && ltePci <= 503) {
                                        ltePciLabel = "PCI: " + ltePci;
                                    } else {
                                        ltePciLabel = "";
                                        ltePci = -1;
                                    }
                                    lteCellDump = lteCellDump + "[R" + index + "]: " + cellIdentity.toString() + "\n" + cellInfoLte.getCellSignalStrength().toString() + "\n\n";
                                    lteCellInfoStatus = "[CellInfoLte OK][" + registeredLteCount + "R]";
                                } catch (Exception e) {
                                    Log.e("SignalCheckProService", "Exception reading CellInfoLte information via API 17+.", e);
                                    lteCellInfoStatus = "[CellInfoLte Exception]";
                                    lteDetail = "";
                                } catch (Error e) {
                                    Log.e("SignalCheckProService", "Error reading CellInfoLte information via API 17+.", e);
                                    lteCellInfoStatus = "[CellInfoLte Error]";
                                    lteDetail = "";
                                }
                            } else if (!prefs.getBoolean("show_neighbor_cells", true)) {
                                // With neighbor display off, the counters are reset at each
                                // neighbor entry, so no header is produced.
                                lteNeighborText = "";
                                neighborCount = 0;
                                unknownCount = 0;
                            } else {
                                try {
                                    CellInfoLte cellInfoLte = (CellInfoLte) cellInfoList.get(index);
                                    int mcc = cellInfoLte.getCellIdentity().getMcc();
                                    int mnc = cellInfoLte.getCellIdentity().getMnc();
                                    String operatorText;
                                    // A neighbor on another PLMN is prefixed with its provider
                                    // name from the database, or with the raw code when no name is
                                    // found, for example "310410 ".
                                    if (mcc >= 200 && mcc <= 999 && mnc >= 0 && mnc <= 999) {
                                        String plmnText = String.valueOf(mcc) + mnc;
                                        if (!activePlmn.equals(plmnText)) {
                                            String plmnName = providerDatabase.lookupValue("mccmnc", Integer.valueOf(plmnText));
                                            if (plmnName != null) {
                                                plmnText = plmnName;
                                            }
                                            operatorText = plmnText + " ";
                                        } else {
                                            operatorText = "";
                                        }
                                    } else {
                                        operatorText = "";
                                    }
                                    int pci = cellInfoLte.getCellIdentity().getPci();
                                    int dbm = cellInfoLte.getCellSignalStrength().getDbm();
                                    if (dbm >= Integer.MAX_VALUE) {
                                        dbm = 0;
                                    }
                                    String bandText = "";
                                    // On API 24+ the band comes from the EARFCN. It is skipped for
                                    // EARFCNs up to 599 when activePlmn starts with "31". It shows
                                    // as "B<band> ", or as "[<band>:<earfcn>] " with
                                    // show_neighbor_earfcn.
                                    if (sdkVersion >= 24) {
                                        int earfcn = cellInfoLte.getCellIdentity().getEarfcn();
                                        if (!(activePlmn.startsWith("31") && earfcn <= 599)) {
                                            int band = EarfcnTable.bandForEarfcn(earfcn);
                                            if (band > 0) {
                                                if (prefs.getBoolean("show_neighbor_earfcn", false)) {
                                                    bandText = "[" + band + ":" + earfcn + "] ";
                                                } else {
                                                    bandText = "B" + band + " ";
                                                }
                                            }
                                        }
                                    }
                                    lteCellDump = lteCellDump + "[N" + index + "]: " + cellInfoLte.getCellIdentity().toString() + "\n" + cellInfoLte.getCellSignalStrength().toString() + "\n\n";
                                    String note;
                                    // Same note source rules as for GSM neighbors, keyed by PCI
                                    // and the serving TAC instead of PSC and LAC.
                                    if (prefs.getBoolean("alt_neighbor_notes", false) && locationLatitude != 0.0 && locationLongitude != 0.0) {
                                        if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                            note = siteNotes.getLteNeighborNote("0", pci, locationLatitude, locationLongitude);
                                        } else {
                                            note = siteNotes.getLteNeighborNote(activePlmn, pci, locationLatitude, locationLongitude);
                                        }
                                    } else if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                        note = siteNotes.getLteNoteByPciTac("0", pci, lteTac);
                                    } else {
                                        note = siteNotes.getLteNoteByPciTac(activePlmn, pci, lteTac);
                                    }
                                    // A neighbor with PCI 0–503 and a non-zero dBm is listed, and
                                    // a dBm above 200 is divided by -10, so 950 becomes -95. Other
                                    // neighbors are counted as unknown unless
                                    // show_unknown_neighbors lists them.
                                    if (pci >= 0 && pci <= 503 && dbm != 0) {
                                        if (dbm > 200) {
                                            dbm /= -10;
                                        }
                                        if (note != null && note.length() > 0) {
                                            lteNeighborText += "\n" + operatorText + pci + " " + bandText + "(" + dbm + "): " + note;
                                        } else {
                                            lteNeighborText += "\n" + operatorText + pci + " " + bandText + "(" + dbm + " dBm)";
                                        }
                                        // On API 28+ serving carriers are tagged [SCC] or [PCC].
                                        if (sdkVersion >= 28) {
                                            if (cellInfoLte.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING) {
                                                lteNeighborText += " [SCC]";
                                            } else if (cellInfoLte.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING) {
                                                lteNeighborText += " [PCC]";
                                            }
                                        }
                                    } else if (!prefs.getBoolean("show_unknown_neighbors", false)) {
                                        unknownCount++;
                                    } else {
                                        lteNeighborText += "\n" + operatorText + "Unknown " + bandText + "(" + dbm + " dBm)";
                                    }
                                    // When a modem reply is held, field index*3+1 is appended; for
                                    // list index 2 that is element 7.
                                    if (modemOutputLines != null) {
                                        int lineIndex = index * 3 + 1;
                                        if (modemOutputLines.size() > lineIndex) {
                                            lteNeighborText += " [" + modemOutputLines.get(lineIndex) + "]";
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("SignalCheckProService", "Exception reading neighbor CellInfoLte information.", e);
                                }
                                // Every non-registered LTE entry counts toward the header,
                                // including entries that failed to read.
                                neighborCount++;
                            }
                        }
                        // For example, three neighbors with one unknown give "\n\n3 Neighbor Cells
                        // (1 unknown):" followed by the listed lines.
                        if (neighborCount == 1) {
                            if (unknownCount > 0) {
                                lteNeighborText = "\n\n1 Neighbor Cell (unknown)";
                            } else {
                                lteNeighborText = "\n\n1 Neighbor Cell:" + lteNeighborText;
                            }
                        } else if (neighborCount > 1) {
                            if (unknownCount > 0) {
                                if (neighborCount == unknownCount) {
                                    lteNeighborText = "\n\n" + neighborCount + " Neighbor Cells (all unknown)";
                                } else {
                                    lteNeighborText = "\n\n" + neighborCount + " Neighbor Cells (" + unknownCount + " unknown):" + lteNeighborText;
                                }
                            } else {
                                lteNeighborText = "\n\n" + neighborCount + " Neighbor Cells:" + lteNeighborText;
                            }
                        } else {
                            lteNeighborText = "";
                        }
                    } else {
                        lteDetail = "";
                        lteCellInfoStatus = "[Pre-17 or no CellInfoLte]";
                    }
                } catch (Exception e) {
                    Log.e("SignalCheckProService", "Exception checking API 17 LTE info... " + e);
                    lteDetail = "";
                    lteCellInfoStatus = "[CellInfoLte Exception]";
                }
                // The GCI source order is the vendor GCI, then the cell info CI as eight hex
                // digits, then the raw GSM CID. For example, CI 0x0A1B2C03 gives "0A1B2C03".
                if (htcGci != null && htcGci.length() > 4) {
                    lteCi = Integer.parseInt(String.valueOf(htcGci), 16);
                    lteGci = htcGci;
                    htcGci = "";
                } else if (lteCi > 0 && lteCi < Integer.MAX_VALUE) {
                    lteGci = String.format("%08X", lteCi);
                } else if (gsmCidRaw > 0 && gsmCidRaw < Integer.MAX_VALUE) {
                    lteCi = gsmCidRaw;
                    lteGci = String.format("%08X", gsmCidRaw);
                } else {
                    lteCi = 0;
                    lteGci = "";
                    lteGciLabel = "";
                    enbText = "";
                    lteSiteNote = "";
                }
                // With eight or more digits, the label follows lte_cellid_style: "decimal" shows
                // the CI, "decsectorhex" splits it (so "0A1B2C03" gives "ECI: 662316-03"), and the
                // default shows "GCI: 0A1B2C03".
                if (lteGci != null && lteGci.length() >= 8) {
                    if (prefs.getString("lte_cellid_style", "hex").equals("decimal")) {
                        lteGciLabel = "ECI: " + lteCi;
                    } else if (prefs.getString("lte_cellid_style", "hex").equals("decsectorhex")) {
                        lteGciLabel = "ECI: " + Integer.parseInt(lteGci.substring(0, 6), 16) + "-" + lteGci.substring(6, 8);
                    } else {
                        lteGciLabel = "GCI: " + lteGci;
                    }
                    enbText = formatEnbText(lteCi);
                    lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, lteGci);
                }
                secondaryGci = "";
                // The detail line joins the GCI and PCI labels, then the TAC and eNB; for example,
                // "\nGCI: 0A1B2C03, PCI: 120, TAC: 12345, eNB: 662316".
                if (lteGciLabel.equals("") && ltePciLabel.equals("")) {
                    lteDetail = "";
                } else if (lteGciLabel.equals("")) {
                    lteDetail = "\n" + ltePciLabel;
                } else if (ltePciLabel.equals("")) {
                    lteDetail = "\n" + lteGciLabel;
                } else {
                    lteDetail = "\n" + lteGciLabel + ", " + ltePciLabel;
                }
                lteDetail = lteDetail + lteTacLabel + enbText;
                // Kept so the "last seen" text can show it after LTE drops.
                lastLteDetail = lteDetail;
                if (dlEarfcn > 0) {
                    // For PLMNs starting with "31", EARFCNs up to 599 are dropped for one device
                    // manufacturer. Otherwise those, together with 1200–1949 and 2650–4949, are
                    // shifted by 65536, so 300 becomes 65836. The band, uplink EARFCN and
                    // frequencies then come from EarfcnTable.
                    if (activePlmn.startsWith("31") && dlEarfcn <= 599 && "samsung".equalsIgnoreCase(deviceManufacturer)) {
                        Log.w("SignalCheckProService", "Reported LTE B1 EARFCN [" + dlEarfcn + "] is invalid in US; ignoring");
                        dlEarfcn = 0;
                    } else {
                        if (activePlmn.startsWith("31") && dlEarfcn <= 599) {
                            dlEarfcn = dlEarfcn + 65536;
                        } else if (activePlmn.startsWith("31") && dlEarfcn <= 1949 && dlEarfcn >= 1200) {
                            dlEarfcn = dlEarfcn + 65536;
                        } else if (activePlmn.startsWith("31") && dlEarfcn <= 4949 && dlEarfcn >= 2650) {
                            dlEarfcn = dlEarfcn + 65536;
                        }
                        lteBand = EarfcnTable.bandForEarfcn(dlEarfcn);
                        ulEarfcn = EarfcnTable.normalizeEarfcn(dlEarfcn);
                        ulFrequency = EarfcnTable.earfcnToFrequencyExtended(ulEarfcn);
                        dlFrequency = EarfcnTable.earfcnToFrequency(dlEarfcn);
                        if (lteBand > 0) {
                            lteBandLabel = "B" + lteBand;
                        }
                    }
                }
                // Band guessing runs inside the labelled block bandGuess. Each branch sets
                // lteBandGuess and lteBandLabel, and sometimes providerName and secondaryGci, then
                // leaves with break bandGuess.
                if (activePlmn != null && activePlmn.length() > 0 && AppUtil.safeInt(activePlmn) > 0) {
                    // Guess the band from each carrier's GCI layout
                    bandGuess:
                    {
                        // The first group is PLMNs 310120 and 312530, or 311490 and 311870 only
                        // when the SIM operator name starts with the tested text, in each case
                        // with a GCI longer than four characters. && binds tighter than ||, so
                        // each SIM name check applies only to its own PLMN.
                        if (("310120".equals(activePlmn) || "312530".equals(activePlmn)
                                || "311490".equals(activePlmn) && telephonyManager.getSimOperatorName().startsWith("Virgin")
                                || "311870".equals(activePlmn) && telephonyManager.getSimOperatorName().startsWith("Boost"))
                                && lteGci != null && lteGci.length() > 4) {
                            if ("310120".equals(activePlmn)) {
                                providerName = "Sprint";
                            }
                            if ("312530".equals(activePlmn)) {
                                providerName = "Sprint";
                            }
                            if ("311490".equals(activePlmn)) {
                                providerName = "Virgin Mobile";
                            }
                            if ("311870".equals(activePlmn)) {
                                providerName = "Boost Mobile";
                            }
                            // The ECI-range flag is set for CI 123731968–195035135 (hex
                            // 07600000–0B9FFFFF) or for a GCI starting with "062".
                            if (lteCi >= 123731968 && lteCi <= 195035135 || lteGci.startsWith("062")) {
                                inSprintEciRange = true;
                            } else {
                                inSprintEciRange = false;
                            }
                            // GCI prefixes 0FE and 0FF mark isCsgCell, which blocks the suffix
                            // rules that require it to be clear.
                            if (!lteGci.startsWith("0FE") && !lteGci.startsWith("0FF")) {
                                isCsgCell = false;
                            } else {
                                isCsgCell = true;
                            }
                            boolean evenSiteDigit;
                            // True when the third GCI character is an even hex digit. For example,
                            // "0A1B2C03" has '1' there, which is odd.
                            if (lteGci.charAt(2) != '0' && lteGci.charAt(2) != '2' && lteGci.charAt(2) != '4' && lteGci.charAt(2) != '6'
                                    && lteGci.charAt(2) != '8' && lteGci.charAt(2) != 'A' && lteGci.charAt(2) != 'C' && lteGci.charAt(2) != 'E') {
                                evenSiteDigit = false;
                            } else {
                                evenSiteDigit = true;
                            }
                            lteGci.substring(3, 6);
                            // siteBase is GCI characters 3–5 read as hex, so "B2C" gives 2860. The
                            // suffix rules below need at least 2304.
                            int siteBase = Integer.parseInt(String.valueOf(lteGci.substring(3, 6)), 16);
                            // The prefix rules come first: 0E8/0EA, 0EC–0F9 and 0FB–0FC, and 0FA
                            // each give band 41 with their own label.
                            if (lteGci.startsWith("0E8") || lteGci.startsWith("0EA")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 Airave/S1000";
                                break bandGuess;
                            }
                            if (lteGci.startsWith("0EC") || lteGci.startsWith("0ED") || lteGci.startsWith("0EE") || lteGci.startsWith("0EF")
                                    || lteGci.startsWith("0F0") || lteGci.startsWith("0F1") || lteGci.startsWith("0F2") || lteGci.startsWith("0F3")
                                    || lteGci.startsWith("0F4") || lteGci.startsWith("0F5") || lteGci.startsWith("0F6") || lteGci.startsWith("0F7")
                                    || lteGci.startsWith("0F8") || lteGci.startsWith("0F9") || lteGci.startsWith("0FB") || lteGci.startsWith("0FC")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MB";
                                break bandGuess;
                            }
                            if (lteGci.startsWith("0FA")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 Airave/MB";
                                break bandGuess;
                            }
                            // With an even third digit, a site base of 2304 or more and no CSG
                            // prefix, the last two GCI characters pick one of several band 41
                            // labels.
                            if (evenSiteDigit && siteBase >= 2304 && lteGci.endsWith("01") && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 SC";
                                break bandGuess;
                            }
                            if (evenSiteDigit && siteBase >= 2304 && (lteGci.endsWith("32") || lteGci.endsWith("33")) && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MM";
                                break bandGuess;
                            }
                            if (evenSiteDigit && siteBase >= 2304 && lteGci.endsWith("31") && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MM/SC";
                                break bandGuess;
                            }
                            if (evenSiteDigit && siteBase >= 2304 && (lteGci.endsWith("3A") || lteGci.endsWith("3B")) && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MM\u00b2";
                                break bandGuess;
                            }
                            if (evenSiteDigit && siteBase >= 2304 && lteGci.endsWith("39") && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MM\u00b2/SC\u00b2";
                                break bandGuess;
                            }
                            if (evenSiteDigit && siteBase >= 2304 && (lteGci.endsWith("34") || lteGci.endsWith("35") || lteGci.endsWith("36")
                                    || lteGci.endsWith("3C") || lteGci.endsWith("3D") || lteGci.endsWith("3E")) && !isCsgCell) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41 MM HC";
                                break bandGuess;
                            }
                            // An odd third digit means band 41, with the label chosen by suffix.
                            // secondaryGci is the CI minus 1331200, so 0x0A1B2C03 gives
                            // "0A06DC03". When the current note is empty, the note stored under
                            // that GCI is used and copied to the current GCI.
                            if (!evenSiteDigit) {
                                secondaryGci = String.format("%08X", lteCi - 1331200);
                                if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                    lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                    if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                        siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                    }
                                }
                                lteBandGuess = 41;
                                if (lteGci.endsWith("03") || lteGci.endsWith("04") || lteGci.endsWith("05") || lteGci.endsWith("39") || lteGci.endsWith("3A") || lteGci.endsWith("3B")) {
                                    lteBandLabel = "B41\u00b2";
                                } else if (lteGci.endsWith("06") || lteGci.endsWith("07") || lteGci.endsWith("08") || lteGci.endsWith("41") || lteGci.endsWith("42") || lteGci.endsWith("43")) {
                                    lteBandLabel = "B41\u00b3";
                                } else if (lteGci.endsWith("09") || lteGci.endsWith("0A") || lteGci.endsWith("0B")) {
                                    lteBandLabel = "B41 TB";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("0D") || lteGci.endsWith("0E")) {
                                    lteBandLabel = "B41\u2075";
                                } else if (lteGci.endsWith("0F") || lteGci.endsWith("10") || lteGci.endsWith("11")) {
                                    lteBandLabel = "B41\u2076";
                                } else {
                                    lteBandLabel = "B41";
                                }
                                break bandGuess;
                            }
                            // With the 2018 layout preference on and the ECI-range flag set, the
                            // suffix alone picks band 25, 26 or 41, and the block ends even when
                            // no suffix matched.
                            if (prefs.getBoolean("use_sprint_samsung_2018", false) && inSprintEciRange) {
                                if (lteGci.endsWith("00") || lteGci.endsWith("09") || lteGci.endsWith("12")) {
                                    lteBandGuess = 25;
                                    lteBandLabel = "B25";
                                } else if (lteGci.endsWith("01") || lteGci.endsWith("0A") || lteGci.endsWith("13")) {
                                    lteBandGuess = 25;
                                    lteBandLabel = "B25\u00b2";
                                } else if (lteGci.endsWith("02") || lteGci.endsWith("0B") || lteGci.endsWith("14")) {
                                    lteBandGuess = 26;
                                    lteBandLabel = "B26";
                                } else if (lteGci.endsWith("03") || lteGci.endsWith("04") || lteGci.endsWith("05")) {
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("0D") || lteGci.endsWith("0E")) {
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41\u00b2";
                                } else if (lteGci.endsWith("06") || lteGci.endsWith("07") || lteGci.endsWith("08")) {
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41\u00b3";
                                }
                                break bandGuess;
                            }
                            // These suffixes give band 26 and use the note stored under the CI
                            // plus 1331200. && binds tighter than ||, so the ECI-range condition
                            // applies only to suffix 11.
                            if (lteGci.endsWith("0F") || lteGci.endsWith("10") || inSprintEciRange && lteGci.endsWith("11")
                                    || lteGci.endsWith("19") || lteGci.endsWith("1A") || lteGci.endsWith("1B")) {
                                secondaryGci = String.format("%08X", lteCi + 1331200);
                                if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                    lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                    if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                        siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                    }
                                }
                                lteBandGuess = 26;
                                lteBandLabel = "B26";
                                break bandGuess;
                            }
                            // All remaining GCIs of this group look up the note under the CI plus
                            // 1331200 and get a band 25 label by suffix. An unmatched suffix
                            // leaves no guess.
                            secondaryGci = String.format("%08X", lteCi + 1331200);
                            if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                    siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                }
                            }
                            if (lteGci.endsWith("00") || lteGci.endsWith("01") || lteGci.endsWith("02")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25";
                            } else if (!inSprintEciRange && lteGci.endsWith("03")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25";
                            } else if (inSprintEciRange && lteGci.endsWith("03") || lteGci.endsWith("04") || lteGci.endsWith("05")
                                    || lteGci.endsWith("09") || lteGci.endsWith("0A") || lteGci.endsWith("0B")) {
                                // Reached for suffix 03 inside the ECI range, or for 04, 05, 09,
                                // 0A or 0B anywhere, because && binds tighter than ||.
                                lteBandGuess = 25;
                                lteBandLabel = "B25\u00b2";
                            } else if (inSprintEciRange && (lteGci.endsWith("06") || lteGci.endsWith("07") || lteGci.endsWith("08"))) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25\u00b2 10x10";
                            } else if (!inSprintEciRange && (lteGci.endsWith("11") || lteGci.endsWith("12") || lteGci.endsWith("13"))) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25\u00b2 10x10";
                            } else if (!inSprintEciRange && (lteGci.endsWith("07") || lteGci.endsWith("08"))) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25 oDAS";
                            }
                            break bandGuess;
                        }
                        // Outside the first group, PLMNs 311490, 311870 and 311940 go to the final
                        // else, which sets a fixed provider and labels by suffix. Other PLMNs are
                        // tested one by one.
                        if (!"311490".equals(activePlmn) && !"311870".equals(activePlmn) && !"311940".equals(activePlmn)) {
                            // For PLMNs 310470 and 312190, GCIs starting 018 get band 25 or 26 by
                            // suffix, with the note under the CI plus 2560000. GCIs starting 01A
                            // or 01B get band 41 by suffix, with the CI minus 2560000. Any other
                            // prefix leaves no guess.
                            if (("310470".equals(activePlmn) || "312190".equals(activePlmn)) && lteGci != null && lteGci.length() > 4) {
                                providerName = "Shentel";
                                if (lteGci.startsWith("018")) {
                                    if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03")) {
                                        secondaryGci = String.format("%08X", lteCi + 2560000);
                                        if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                        lteBandGuess = 25;
                                        lteBandLabel = "B25";
                                    } else if (lteGci.endsWith("0D") || lteGci.endsWith("17") || lteGci.endsWith("21")) {
                                        secondaryGci = String.format("%08X", lteCi + 2560000);
                                        if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                        lteBandGuess = 25;
                                        lteBandLabel = "B25\u00b2";
                                    } else if (lteGci.endsWith("0C") || lteGci.endsWith("16") || lteGci.endsWith("20")) {
                                        lteBandGuess = 26;
                                        lteBandLabel = "B26";
                                    }
                                    break bandGuess;
                                }
                                if (!lteGci.startsWith("01A") && !lteGci.startsWith("01B")) {
                                    break bandGuess;
                                }
                                if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03")) {
                                    secondaryGci = String.format("%08X", lteCi - 2560000);
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        }
                                    }
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("16") || lteGci.endsWith("20")) {
                                    secondaryGci = String.format("%08X", lteCi - 2560000);
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        }
                                    }
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41\u00b2";
                                }
                                break bandGuess;
                            }
                            // PLMN 310260 with PCI 498–503 is labelled band 4: one label for PCI
                            // 498–500, another for 501–503.
                            if ("310260".equals(activePlmn) && ltePci >= 498 && ltePci <= 503) {
                                providerName = "T-Mobile";
                                lteBandGuess = 4;
                                if (ltePci < 501) {
                                    lteBandLabel = "B4 In-Store Pico";
                                } else {
                                    lteBandLabel = "B4 Cellspot";
                                }
                                break bandGuess;
                            }
                            if ("310260".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "T-Mobile";
                                // The TAC-range flag covers TAC 30000–49999 and the hundred-wide
                                // blocks starting at 11300, 13400, 13600 and 15700. Several suffix
                                // rules need it set, and some suffixes end the block with no guess
                                // when it is clear.
                                inTmoTacRange = false;
                                if (lteTac >= 30000 && lteTac <= 39999) {
                                    inTmoTacRange = true;
                                } else if (lteTac >= 40000 && lteTac <= 49999) {
                                    inTmoTacRange = true;
                                } else if (lteTac >= 11300 && lteTac <= 11399) {
                                    inTmoTacRange = true;
                                } else if (lteTac >= 13400 && lteTac <= 13499) {
                                    inTmoTacRange = true;
                                } else if (lteTac >= 13600 && lteTac <= 13699) {
                                    inTmoTacRange = true;
                                } else if (lteTac >= 15700 && lteTac <= 15799) {
                                    inTmoTacRange = true;
                                }
                                if (inTmoTacRange && (lteGci.endsWith("0B") || lteGci.endsWith("0C") || lteGci.endsWith("0D")
                                        || lteGci.endsWith("0E") || lteGci.endsWith("10") || lteGci.endsWith("11"))) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2";
                                    break bandGuess;
                                }
                                if (!inTmoTacRange && (lteGci.endsWith("07") || lteGci.endsWith("08") || lteGci.endsWith("09"))) {
                                    break bandGuess;
                                }
                                if (inTmoTacRange && (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03")
                                        || lteGci.endsWith("04") || lteGci.endsWith("05") || lteGci.endsWith("06"))) {
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4";
                                    break bandGuess;
                                }
                                if (!inTmoTacRange && (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03"))) {
                                    break bandGuess;
                                }
                                if (inTmoTacRange && (lteGci.endsWith("65") || lteGci.endsWith("66") || lteGci.endsWith("67")
                                        || lteGci.endsWith("68") || lteGci.endsWith("69") || lteGci.endsWith("70"))) {
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4\u00b2";
                                    break bandGuess;
                                }
                                // Suffixes 29–2C, 30 and 31 give band 5 regardless of the TAC
                                // range.
                                if (lteGci.endsWith("29") || lteGci.endsWith("2A") || lteGci.endsWith("2B")
                                        || lteGci.endsWith("2C") || lteGci.endsWith("30") || lteGci.endsWith("31")) {
                                    lteBandGuess = 5;
                                    lteBandLabel = "B5";
                                    break bandGuess;
                                }
                                if (inTmoTacRange && (lteGci.endsWith("15") || lteGci.endsWith("16") || lteGci.endsWith("17")
                                        || lteGci.endsWith("18") || lteGci.endsWith("19") || lteGci.endsWith("1A"))) {
                                    lteBandGuess = 12;
                                    lteBandLabel = "B12";
                                    break bandGuess;
                                }
                                if (!inTmoTacRange && (lteGci.endsWith("04") || lteGci.endsWith("05") || lteGci.endsWith("06"))) {
                                    break bandGuess;
                                }
                                if (inTmoTacRange && (lteGci.endsWith("3D") || lteGci.endsWith("3E") || lteGci.endsWith("3F")
                                        || lteGci.endsWith("40") || lteGci.endsWith("41") || lteGci.endsWith("42"))) {
                                    lteBandGuess = 71;
                                    lteBandLabel = "B71";
                                }
                                break bandGuess;
                            }
                            // PLMN 310410 is labelled by GCI suffix alone. Combined labels such as
                            // "B4/B66" also set lteBandGuessAlt, so a reported band of either
                            // number is accepted further down.
                            if ("310410".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "AT&T";
                                if (lteGci.endsWith("08") || lteGci.endsWith("09") || lteGci.endsWith("0A") || lteGci.endsWith("0B")
                                        || lteGci.endsWith("0C") || lteGci.endsWith("0D")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2";
                                } else if (lteGci.endsWith("24") || lteGci.endsWith("25") || lteGci.endsWith("26") || lteGci.endsWith("27")
                                        || lteGci.endsWith("AB") || lteGci.endsWith("AC") || lteGci.endsWith("AD") || lteGci.endsWith("AE")
                                        || lteGci.endsWith("B3") || lteGci.endsWith("B4") || lteGci.endsWith("B5") || lteGci.endsWith("B6")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2\u00b2";
                                } else if (lteGci.endsWith("7B") || lteGci.endsWith("7C") || lteGci.endsWith("7D") || lteGci.endsWith("7E")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2 iDAS";
                                } else if (lteGci.endsWith("5B") || lteGci.endsWith("5C") || lteGci.endsWith("5D") || lteGci.endsWith("5E")
                                        || lteGci.endsWith("5F") || lteGci.endsWith("60") || lteGci.endsWith("61") || lteGci.endsWith("62")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2 oDAS";
                                } else if (lteGci.endsWith("23") || lteGci.endsWith("3F") || lteGci.endsWith("63")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2 SC";
                                } else if (lteGci.endsWith("16") || lteGci.endsWith("17") || lteGci.endsWith("18") || lteGci.endsWith("19")
                                        || lteGci.endsWith("1A") || lteGci.endsWith("1B")) {
                                    lteBandGuess = 4;
                                    lteBandGuessAlt = 66;
                                    lteBandLabel = "B4/B66";
                                } else if (lteGci.endsWith("32") || lteGci.endsWith("33") || lteGci.endsWith("34") || lteGci.endsWith("35")
                                        || lteGci.endsWith("B7") || lteGci.endsWith("B8") || lteGci.endsWith("BA") || lteGci.endsWith("BB")
                                        || lteGci.endsWith("BC") || lteGci.endsWith("BD") || lteGci.endsWith("E0") || lteGci.endsWith("E1")
                                        || lteGci.endsWith("E2") || lteGci.endsWith("E3")) {
                                    lteBandGuess = 4;
                                    lteBandGuessAlt = 66;
                                    lteBandLabel = "B4/B66\u00b2";
                                } else if (lteGci.endsWith("31") || lteGci.endsWith("4D") || lteGci.endsWith("73")) {
                                    lteBandGuess = 4;
                                    lteBandGuessAlt = 66;
                                    lteBandLabel = "B4/B66 SC";
                                } else if (lteGci.endsWith("8B") || lteGci.endsWith("8C") || lteGci.endsWith("8D") || lteGci.endsWith("8E")) {
                                    lteBandGuess = 4;
                                    lteBandGuessAlt = 66;
                                    lteBandLabel = "B4/B66 iDAS";
                                } else if (lteGci.endsWith("6C") || lteGci.endsWith("6D") || lteGci.endsWith("6E")) {
                                    lteBandGuess = 4;
                                    lteBandGuessAlt = 66;
                                    lteBandLabel = "B4/B66 oDAS";
                                } else if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03") || lteGci.endsWith("04")
                                        || lteGci.endsWith("05") || lteGci.endsWith("06")) {
                                    lteBandGuess = 5;
                                    lteBandLabel = "B5";
                                } else if (lteGci.endsWith("74") || lteGci.endsWith("75")) {
                                    lteBandGuess = 5;
                                    lteBandLabel = "B5 iDAS";
                                } else if (lteGci.endsWith("0F") || lteGci.endsWith("10") || lteGci.endsWith("11") || lteGci.endsWith("12")
                                        || lteGci.endsWith("13") || lteGci.endsWith("14")) {
                                    lteBandGuess = 17;
                                    lteBandGuessAlt = 12;
                                    lteBandLabel = "B12/B17";
                                } else if (lteGci.endsWith("2A") || lteGci.endsWith("6B")) {
                                    lteBandGuess = 17;
                                    lteBandGuessAlt = 12;
                                    lteBandLabel = "B12/B17 SC";
                                } else if (lteGci.endsWith("0E")) {
                                    lteBandGuess = 17;
                                    lteBandGuessAlt = 12;
                                    lteBandLabel = "B12/B17 SS";
                                } else if (lteGci.endsWith("84") || lteGci.endsWith("85") || lteGci.endsWith("86") || lteGci.endsWith("87")) {
                                    lteBandGuess = 17;
                                    lteBandGuessAlt = 12;
                                    lteBandLabel = "B12/B17 iDAS";
                                } else if (lteGci.endsWith("64") || lteGci.endsWith("65") || lteGci.endsWith("66") || lteGci.endsWith("67")) {
                                    lteBandGuess = 17;
                                    lteBandGuessAlt = 12;
                                    lteBandLabel = "B12/B17 oDAS";
                                } else if (lteGci.endsWith("D7") || lteGci.endsWith("D8") || lteGci.endsWith("D9") || lteGci.endsWith("DA")
                                        || lteGci.endsWith("DD") || lteGci.endsWith("DE") || lteGci.endsWith("DF")) {
                                    lteBandGuess = 14;
                                    lteBandLabel = "B14 FirstNet";
                                } else if (lteGci.endsWith("95") || lteGci.endsWith("96") || lteGci.endsWith("97") || lteGci.endsWith("98")
                                        || lteGci.endsWith("99") || lteGci.endsWith("9A")) {
                                    lteBandGuess = 30;
                                    lteBandLabel = "B30";
                                } else if (lteGci.endsWith("A3") || lteGci.endsWith("A4") || lteGci.endsWith("A5") || lteGci.endsWith("A6")
                                        || lteGci.endsWith("A7") || lteGci.endsWith("A8")) {
                                    lteBandGuess = 30;
                                    lteBandLabel = "B30 iDAS";
                                }
                                break bandGuess;
                            }
                            // PLMN 311480 is labelled by suffix. For some suffixes an empty note
                            // is looked up under the CI shifted by the two offsets shown, tried in
                            // turn, and the first note found is copied to the current GCI.
                            if ("311480".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "Verizon";
                                if (lteGci.endsWith("0E") || lteGci.endsWith("18") || lteGci.endsWith("22") || lteGci.endsWith("2C")
                                        || lteGci.endsWith("36") || lteGci.endsWith("40")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 153600000);
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi - 76800000);
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("16") || lteGci.endsWith("20") || lteGci.endsWith("2A")
                                        || lteGci.endsWith("34") || lteGci.endsWith("3E")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 76800000);
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 76800000);
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4";
                                } else if (lteGci.endsWith("0D") || lteGci.endsWith("17") || lteGci.endsWith("21") || lteGci.endsWith("2B")
                                        || lteGci.endsWith("35") || lteGci.endsWith("3F")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 76800000);
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 76800000);
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4\u00b2";
                                } else if (lteGci.endsWith("11") || lteGci.endsWith("1B") || lteGci.endsWith("25") || lteGci.endsWith("2F")
                                        || lteGci.endsWith("39") || lteGci.endsWith("43")) {
                                    lteBandGuess = 5;
                                    lteBandLabel = "B5";
                                } else if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03") || lteGci.endsWith("04")
                                        || lteGci.endsWith("05") || lteGci.endsWith("06")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi + 76800000);
                                        lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 153600000);
                                            lteSiteNote = siteNotes.getLteNoteByGci(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteUserNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 13;
                                    lteBandLabel = "B13";
                                }
                                break bandGuess;
                            }
                            // PLMN 302720 is labelled by suffix, with no note lookup.
                            if ("302720".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "Rogers";
                                if (lteGci.endsWith("0C") || lteGci.endsWith("0D") || lteGci.endsWith("0E")) {
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2";
                                } else if (lteGci.endsWith("04") || lteGci.endsWith("05") || lteGci.endsWith("06")) {
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4";
                                } else if (lteGci.endsWith("07") || lteGci.endsWith("08") || lteGci.endsWith("09")) {
                                    lteBandGuess = 7;
                                    lteBandLabel = "B7";
                                } else if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03")) {
                                    lteBandGuess = 17;
                                    lteBandLabel = "B17";
                                }
                                break bandGuess;
                            }
                            // Any other PLMN gets its provider from the database, falling back to
                            // the operator name. The lookup is skipped while the PLMN equals
                            // lastDataPlmn and lteProviderText has at least 12 characters, which
                            // the provider line built below normally has; providerName then keeps
                            // its previous value. PLMNs 31000 and 310000 are replaced by the SIM
                            // operator.
                            if (!"31000".equals(activePlmn) && !"310000".equals(activePlmn)) {
                                if (activePlmn.equals(lastDataPlmn) && lteProviderText != null && lteProviderText.length() >= 12) {
                                    break bandGuess;
                                }
                                lteProviderText = providerDatabase.lookupValue("mccmnc", AppUtil.safeInt(activePlmn));
                                if (lteProviderText != null && lteProviderText.length() > 0) {
                                    providerName = lteProviderText;
                                } else {
                                    providerName = carrierName;
                                }
                                lastDataPlmn = activePlmn;
                            } else {
                                providerName = simOperatorName;
                                activePlmn = simOperator;
                            }
                        } else {
                            providerName = "Clearwire";
                            if (lteGci.endsWith("09") || lteGci.endsWith("0A") || lteGci.endsWith("0B")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41\u00b2";
                            } else if (lteGci.endsWith("03") || lteGci.endsWith("04") || lteGci.endsWith("05")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41\u00b3";
                            }
                        }
                    }
                    // Site change tracking compares against lastDataPlmn and lastGci. A PLMN
                    // change with a new GCI marks the site unknown for checkNewSite and clears
                    // EARFCNs not from the API and the modem fields. A PLMN change with the same
                    // GCI marks the site invalid and clears the band. PLMNs handled by the general
                    // lookup already set lastDataPlmn there, so a new GCI on them takes the
                    // same-PLMN branch.
                    if (lteGci != null && lteGci.length() > 4) {
                        validLteSite = true;
                        if (!activePlmn.equals(lastDataPlmn)) {
                            Log.d("SignalCheckProService", "PLMN changed: [" + lastDataPlmn + "] to [" + activePlmn + "]..");
                            // caText is dropped on a PLMN change only when a previous PLMN was
                            // known.
                            if (lastDataPlmn != null && lastDataPlmn.length() > 4) {
                                caText = "";
                            }
                            if (!lteGci.equals(lastGci)) {
                                Log.d("SignalCheckProService", "and GCI changed: [" + lastGci + "] to [" + lteGci + "]");
                                lastGci = lteGci;
                                lastDataPlmn = activePlmn;
                                lteGciKnown = false;
                                if (!earfcnFromApi) {
                                    dlEarfcn = 0;
                                    ulEarfcn = 0;
                                }
                                if (modemOutputLines != null) modemOutputLines.clear();
                            } else {
                                Log.d("SignalCheckProService", "and GCI [" + lteGci + "] unchanged; possible problem?");
                                lteGciKnown = true;
                                validLteSite = false;
                                lteBand = 0;
                                lteBandGuess = 0;
                                lteBandGuessAlt = 0;
                                lteBandLabel = "";
                                lteLabel = "LTE";
                                lastDataPlmn = activePlmn;
                            }
                        } else if (!lteGci.equals(lastGci)) {
                            // Same PLMN, new GCI: caText is dropped unless this is the first GCI
                            // seen, and EARFCNs not from the API and the modem fields are cleared.
                            Log.d("SignalCheckProService", "PLMN same, GCI changed: [" + lastGci + "] to [" + lteGci + "]");
                            if (!lastGci.isEmpty()) {
                                caText = "";
                            }
                            lastGci = lteGci;
                            if (!earfcnFromApi) {
                                dlEarfcn = 0;
                                ulEarfcn = 0;
                            }
                            if (modemOutputLines != null) modemOutputLines.clear();
                        }
                    } else {
                        validLteSite = false;
                    }
                    // Reconciling with a reported band: a band that differs from both guesses
                    // replaces the label. A combined label has its pair replaced by the reported
                    // band, so "B4/B66 SC" with band 66 becomes "B66 SC". Otherwise the guess
                    // becomes lteBand.
                    if (lteBand > 0 && lteBand != lteBandGuess && lteBand != lteBandGuessAlt) {
                        lteBandLabel = "B" + lteBand;
                    } else if (lteBand > 0 && lteBandLabel.startsWith("B4/B66")) {
                        lteBandLabel = lteBandLabel.replace("B4/B66", "B" + lteBand);
                    } else if (lteBand > 0 && lteBandLabel.startsWith("B12/B17")) {
                        lteBandLabel = lteBandLabel.replace("B12/B17", "B" + lteBand);
                    } else {
                        lteBand = lteBandGuess;
                    }
                    if (lteBandLabel.length() > 0) {
                        // For example, "\nProvider: <name> B41 (310120)", or without the band part
                        // when there is no label.
                        lteProviderText = "\nProvider: " + providerName + " " + lteBandLabel + " (" + activePlmn + ")";
                    } else {
                        lteProviderText = "\nProvider: " + providerName + " (" + activePlmn + ")";
                    }
                } else {
                    // Without a usable PLMN the site is invalid and the provider line shows
                    // "Identifying..".
                    validLteSite = false;
                    lteProviderText = "\nProvider: Identifying..";
                }
                lteEarfcnText = "";
                // A dlEarfcn of -1 is shown as an error line instead of channel text.
                if (dlEarfcn == -1) {
                    lteEarfcnText = "\n(Error: No root/busybox)";
                } else if (dlEarfcn > 0) {
                    // UL and DL lines need frequencies of 452.5–5925 MHz and 462.5–5925 MHz
                    // respectively. Equal channels collapse into one UL/DL line. When neither
                    // frequency is in range, the raw EARFCNs are shown instead.
                    if (ulFrequency >= 452.5 && ulFrequency <= 5925.0 && !prefs.getBoolean("hide_lte_ul_channel", false)) {
                        lteEarfcnText = "\nUL EARFCN: " + ulEarfcn + " (" + ulFrequency + " MHz)";
                    }
                    if (dlFrequency >= 462.5 && dlFrequency <= 5925.0) {
                        lteEarfcnText += "\nDL EARFCN: " + dlEarfcn + " (" + dlFrequency + " MHz)";
                    }
                    if (dlEarfcn == ulEarfcn && !prefs.getBoolean("hide_lte_ul_channel", false)) {
                        lteEarfcnText = "\nUL/DL EARFCN: " + dlEarfcn + " (" + dlFrequency + " MHz)";
                    }
                    htcLteStatus += "[RF OK (" + dlEarfcn + ")]";
                    if (TextUtils.isEmpty(lteEarfcnText)) {
                        if (!prefs.getBoolean("hide_lte_ul_channel", false)) {
                            lteEarfcnText = "\nUL EARFCN: " + ulEarfcn + ", DL EARFCN: " + dlEarfcn;
                        } else {
                            lteEarfcnText = "\nDL EARFCN: " + dlEarfcn;
                        }
                        htcLteStatus += "[RF EARFCN only (" + dlEarfcn + ")]";
                    }
                } else {
                    lteEarfcnText = "";
                    htcLteStatus += "[RF Invalid (" + dlEarfcn + ")]";
                }
                if (lteBand > 0) {
                    lteLabel = "LTE " + EarfcnTable.bandLabel(lteBand);
                } else {
                    lteLabel = "LTE";
                }
                // A timing advance of 0–1282 is shown. Bands 33–53 subtract 19 first, and
                // adjust_lte_ta doubles the value. Each unit counts as 78.07 m, so TA 10 gives
                // 780.7 m, shown as "781.0 m" or, in miles, as 0.4851 rounded to "0.49 mi".
                if (timingAdvance >= 0 && timingAdvance <= 1282) {
                    if (lteBand >= 33 && lteBand <= 53) {
                        timingAdvance -= 19;
                    }
                    if (prefs.getBoolean("adjust_lte_ta", false)) {
                        timingAdvance *= 2;
                    }
                    double distance = timingAdvance * 78.07;
                    if (prefs.getBoolean("metric_units", false)) {
                        double meters = (int) Math.round(distance);
                        timingAdvanceText = "TA: " + timingAdvance + " (" + meters + " m)";
                    } else {
                        double miles = Math.round(distance * 0.0006213712 * 100.0);
                        timingAdvanceText = "TA: " + timingAdvance + " (" + miles / 100.0 + " mi)";
                    }
                    // The TA text starts a new line only when the RSRQ, SNR and CQI labels are all
                    // present; otherwise it follows with ", ".
                    if (rsrqLabel.length() > 0 && snrLabel.length() > 0 && cqiLabel.length() > 0) {
                        timingAdvanceText = "\n" + timingAdvanceText;
                    } else {
                        timingAdvanceText = ", " + timingAdvanceText;
                    }
                } else {
                    timingAdvanceText = "";
                    timingAdvance = -1;
                }
                bandwidthText = "";
                // With show_lte_bw on, a bandwidth of 100 or more is divided by 1000 in place, so
                // 20000 gives ", BW: 20 MHz". The "#.#" format shows one decimal only when needed,
                // as in 1.4.
                if (lteBandwidth >= 100.0 && lteBandwidth < 2.147483647E09 && prefs.getBoolean("show_lte_bw", false)) {
                    lteBandwidth /= 1000.0;
                    DecimalFormat decimalFormat = new DecimalFormat("#.#;#.#");
                    if (lteBandwidth >= 1.0) {
                        bandwidthText = ", BW: " + decimalFormat.format(lteBandwidth) + " MHz";
                    } else {
                        bandwidthText = "";
                    }
                }
                if (registeredLteCount > 1) {
                    lteLabel += " [" + registeredLteCount + "]";
                }
                if (NrUtil.isNrConnected(telephonyManager)) {
                    lteLabel += " + 5G";
                }
                lteText = "RSRP: -" + lteRsrp + " dBm " + lteAsuLabel + bandwidthText + rsrqLabel + snrLabel + cqiLabel + timingAdvanceText + lteProviderText + lteDetail + lteEarfcnText + caText;
                if (lteSiteNote != null && lteSiteNote.length() > 0) {
                    lteText += "\nNote: " + lteSiteNote + " [" + lteGci.substring(lteGci.length() - 2) + "]";
                } else if (!prefs.getBoolean("hide_blank_notes", false) && validLteSite && lteGci != null && lteGci.length() > 4) {
                    lteText += "\nNote: (None, click to add)";
                }
                lteText += lteNeighborText;
                ltePrefixText = "LTE: -" + lteRsrp + "  ";
                meterLte = 160 - lteRsrp;
            } else {
                if (prefs.getBoolean("show_hidden_data", true) && lastLteDetail.length() > 0) {
                    lteText = "No connection.. last seen:" + lastLteDetail;
                } else if (!lteCapable) {
                    lteText = "Not available";
                } else if (isEvdoOnly) {
                    lteText = "Disabled";
                } else {
                    lteText = "No connection";
                }
                isLte = false;
                ltePrefixText = "";
                meterLte = 0;
                lteRsrp = 0;
                lteCellInfoStatus = "[No LTE]";
                htcLteStatus = "[No LTE]";
                lteDetail = "";
                lteBand = 0;
                lteLabel = "LTE";
                dlEarfcn = 0;
                ulEarfcn = 0;
                lteSiteNote = "";
                if (modemOutputLines != null) modemOutputLines.clear();
            }
            broadcastIntent.putExtra("textViewLteValue", lteText);
            broadcastIntent.putExtra("meterLteValue", meterLte);
            broadcastIntent.putExtra("isLte", isLte);
            broadcastIntent.putExtra("activePlmn", activePlmn);
            broadcastIntent.putExtra("lteBand", lteBand);
            broadcastIntent.putExtra("lteLabel", lteLabel);
            broadcastIntent.putExtra("lteGci", lteGci);
            broadcastIntent.putExtra("secondaryGci", secondaryGci);
            broadcastIntent.putExtra("lteSiteNote", lteSiteNote);
            broadcastIntent.putExtra("validLteSite", validLteSite);
            broadcastIntent.putExtra("lteGciDisplay", lteGciLabel);
            // --- Wi-Fi values ---
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiText = "Disabled";
                meterWifi = 0;
                wifiRssi = 0;
                wifiPrefixText = "";
            } else {
                wifiRssi = Math.abs(wifiManager.getConnectionInfo().getRssi());
                if (wifiRssi >= 127) {
                    wifiText = "No connection";
                    meterWifi = 0;
                    wifiPrefixText = "";
                } else if (sdkVersion < 27) {
                    wifiPrefixText = updateWifiInfo(wifiManager);
                } else {
                    permissionManager.checkPermissions(Collections.singleton("android.permission.ACCESS_FINE_LOCATION"), new PermissionManager.PermissionRequestListener() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onPermissionGranted() {
                            wifiPrefixText = updateWifiInfo(wifiManager);
                        }

                        @Override
                        public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                            Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().shouldShowRationale()) {
                                    Log.w("SignalCheckProService", "LOCATION permission denied, getWifiData() limited");
                                    wifiPrefixText = updateWifiInfo(wifiManager);
                                    showToast(getString(R.string.perm_denied_location));
                                } else {
                                    Log.w("SignalCheckProService", "LOCATION permission permanently denied, getWifiData() limited");
                                    wifiPrefixText = updateWifiInfo(wifiManager);
                                }
                            }
                        }
                    });
                }
            }
            broadcastIntent.putExtra("textViewWifiValue", wifiText);
            broadcastIntent.putExtra("meterWifiValue", meterWifi);
            networkCode = telephonyManager.getNetworkType();
            if (networkCode == TelephonyManager.NETWORK_TYPE_IWLAN && sdkVersion >= 24) {
                permissionManager.checkPermissions(Collections.singleton("android.permission.READ_PHONE_STATE"), new PermissionManager.PermissionRequestListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    @TargetApi(24)
                    public void onPermissionGranted() {
                        if (telephonyManager.getVoiceNetworkType() > 0) {
                            networkCode = telephonyManager.getVoiceNetworkType();
                        }
                    }

                    @Override
                    public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                        Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().shouldShowRationale()) {
                                Log.w("SignalCheckProService", "PHONE permission denied, getVoiceNetworkType() blocked");
                                showToast(getString(R.string.perm_denied_phone));
                            } else {
                                Log.w("SignalCheckProService", "PHONE permission permanently denied, getVoiceNetworkType() blocked");
                            }
                        }
                    }
                });
            }
            if (!signalActive) networkCode = 0;
            if (signalActive) {
                connectedPrefix = "Connected to ";
            } else {
                connectedPrefix = "";
            }
            switch (networkCode) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    dataTech = "Connecting..";
                    connectedPrefix = "";
                    iconName = "blank";
                    connectionType = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    dataTech = "GPRS";
                    iconName = "gprs";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    dataTech = "EDGE";
                    iconName = "edge";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    dataTech = "WCDMA";
                    iconName = "wcdma";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    dataTech = "CDMA";
                    iconName = "cdma";
                    connectionType = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    dataTech = "EV-DO Rev. 0";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    dataTech = "EV-DO Rev. A";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    if (is800) {
                        dataTech = "1X 800";
                        iconName = "1x800";
                    } else if (voiceProvider != null && voiceProvider.startsWith("Sprint Airave")) {
                        dataTech = "1xRTT";
                        iconName = "air1x";
                    } else {
                        dataTech = "1xRTT";
                        iconName = "1xrtt";
                    }
                    connectionType = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    dataTech = "HSDPA";
                    iconName = "hsdpa";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    dataTech = "HSUPA";
                    iconName = "hsupa";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    dataTech = "HSPA";
                    iconName = "hspa";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    dataTech = "iDEN";
                    iconName = "blank";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    dataTech = "EV-DO Rev. B";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    dataTech = "LTE";
                    iconName = "lte";
                    connectionType = 4;
                    isLte = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    dataTech = "eHRPD";
                    iconName = "ehrpd";
                    connectionType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    dataTech = "HSPA+";
                    iconName = "hspap";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    dataTech = "GSM";
                    iconName = "gsm";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    dataTech = "TD-SCDMA";
                    iconName = "tdscdma";
                    connectionType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    dataTech = "IWLAN";
                    iconName = "iwlan";
                    if (isLte) {
                        connectionType = 4;
                        break;
                    }
                    connectionType = 1;
                    break;
                case 19:
                    dataTech = "LTE-CA";
                    iconName = "lte";
                    connectionType = 4;
                    isLte = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    dataTech = "5G-NR";
                    iconName = "5g";
                    connectionType = 4;
                    isNr = true;
                    break;
                default:
                    dataTech = "Unknown (" + networkCode + ")";
                    iconName = "blank";
                    connectionType = 0;
                    break;
            }
            broadcastIntent.putExtra("textViewNetworkValue", connectedPrefix + dataTech);
            broadcastIntent.putExtra("netType", dataTech);
            if (activePlmn != null) {
                if (activePlmn.equals("310120") || activePlmn.equals("311490") || activePlmn.equals("311870") || activePlmn.equals("311940") || activePlmn.equals("312530")) {
                    providerColor = Color.parseColor("#dec81f");
                } else if (activePlmn.equals("310260")) {
                    providerColor = Color.parseColor("#f50181");
                } else if (activePlmn.equals("311480")) {
                    providerColor = Color.parseColor("#ef1d1d");
                } else if (activePlmn.equals("310410")) {
                    providerColor = Color.parseColor("#0574ac");
                } else if (activePlmn.equals("311580")) {
                    providerColor = Color.parseColor("#5baa23");
                } else if (providerName != null) {
                    if (providerName.contains("Sprint") || providerName.contains("Shentel")) {
                        providerColor = Color.parseColor("#dec81f");
                    } else if (providerName.contains("T-Mobile")) {
                        providerColor = Color.parseColor("#f50181");
                    } else if (providerName.contains("Verizon")) {
                        providerColor = Color.parseColor("#ef1d1d");
                    } else if (providerName.contains("AT&T")) {
                        providerColor = Color.parseColor("#0574ac");
                    } else if (providerName.contains("US Cellular")) {
                        providerColor = Color.parseColor("#5baa23");
                    } else if (providerName.contains("Cricket")) {
                        providerColor = Color.parseColor("#5baa23");
                    }
                } else {
                    providerColor = 0;
                }
            } else {
                providerColor = 0;
            }
            if (voiceProvider == null) {
                provider1xColor = 0;
            } else if (voiceProvider.contains("Sprint") || voiceProvider.contains("Shentel")) {
                provider1xColor = Color.parseColor("#dec81f");
            } else if (voiceProvider.contains("Verizon")) {
                provider1xColor = Color.parseColor("#ef1d1d");
            } else if (voiceProvider.contains("US Cellular")) {
                provider1xColor = Color.parseColor("#5baa23");
            } else {
                provider1xColor = 0;
            }
            broadcastIntent.putExtra("providerColor", providerColor);
            broadcastIntent.putExtra("provider1xColor", provider1xColor);
            if (providerName != null && providerName.length() > 0) {
                if (isLte && lteBandLabel.length() > 0) {
                    notificationTop = dataTech + " (" + providerName + " " + lteBandLabel + ")";
                } else {
                    notificationTop = dataTech + " (" + providerName + ")";
                }
            } else {
                notificationTop = dataTech;
            }
            if (isLte && isNr) {
                notificationTop += " + 5G";
            }
            notificationBottom = cdmaPrefixText + gsmPrefixText + evdoPrefixText + nrPrefixText + ltePrefixText + wifiPrefixText;
            if (is800) {
                cdmaNotificationTitle = "1X 800 (" + voiceProvider + ")";
            } else {
                cdmaNotificationTitle = "1xRTT (" + voiceProvider + ")";
            }
            cdmaNotificationText = cdmaPrefixText + cdmaSiteText;
            if (notificationBottom.equals("")) {
                notificationBottom = "No connection";
            }
            if (cdmaNotificationText.equals("")) {
                cdmaNotificationText = "No connection";
            }
            if (prefs.getBoolean("show_timestamp", false)) {
                timeLocText = DateFormat.getDateTimeInstance().format(new Date());
            } else {
                timeLocText = "";
            }
            if (prefs.getBoolean("show_location", false) && locationLatitude != 0.0 && locationLongitude != 0.0) {
                if (!"".equals(timeLocText)) {
                    timeLocText += "\n";
                }
                timeLocText += locationLatitude + "," + locationLongitude;
            }
            broadcastIntent.putExtra("textViewTimelocValue", timeLocText);
            // --- Diagnostics ---
            diagnosticsText = deviceManufacturer + " " + deviceModel + " (" + deviceBrand + " " + deviceName + ")";
            diagnosticsText += "\n" + radioVersion;
            diagnosticsText += "\nAPI: " + sdkVersion + " (" + osRelease + "), App: 4.621, PID: " + android.os.Process.myPid() + "\n";
            for (int i = 1; i < signalParts.length; i++) {
                diagnosticsText += "C" + i + ": " + signalParts[i] + "\n";
            }
            rawNetworkType = telephonyManager.getNetworkType();
            diagnosticsText += "\n" + PermissionStatusUtil.describePermissions(getApplicationContext(), sdkVersion);
            diagnosticsText += "\ndbProviders: " + dbProviderCount + ", dbCache: " + dbCacheCount + "*";
            diagnosticsText += "\nE-CDMA: " + cdmaStatus;
            diagnosticsText += "\nE-LTE: " + lteCellInfoStatus;
            diagnosticsText += "\nE-NR: " + nrStatus;
            diagnosticsText += "\nE-HTC: " + htcLteStatus;
            diagnosticsText += "\nE-WCDMA: " + wcdmaStatus;
            diagnosticsText += "\nE-GSM: " + gsmStatus;
            diagnosticsText += "\nVoice provider: [" + voiceProvider + "]";
            diagnosticsText += "\nData provider: [" + providerName + "]";
            diagnosticsText += "\nActive: " + activePlmn;
            diagnosticsText += "\nHome: " + simOperator + " (" + simOperatorName + ")";
            diagnosticsText += "\nTM: " + telephonyManager.getNetworkOperator() + " (" + telephonyManager.getNetworkOperatorName() + ")";
            diagnosticsText += "\nSS: " + ssLabel + " (" + ssSource + "): " + ssDetail;
            diagnosticsText += "\nSIM: " + telephonyManager.getSimOperator() + " (" + telephonyManager.getSimOperatorName() + ")";
            diagnosticsText += "\nLTE17: " + lteMcc + "-" + lteMnc;
            diagnosticsText += "\nWCDMA18: " + wcdmaMcc + "-" + wcdmaMnc;
            diagnosticsText += "\nNR29: " + nrMcc + "-" + nrMnc;
            diagnosticsText += "\nType: " + dataTech + " (" + networkCode + ") [" + rawNetworkType + "]";
            if (sdkVersion >= 24) {
                permissionManager.checkPermissions(Collections.singleton("android.permission.READ_PHONE_STATE"), new PermissionManager.PermissionRequestListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    @TargetApi(24)
                    public void onPermissionGranted() {
                        diagnosticsText += ", VoiceType: [" + telephonyManager.getVoiceNetworkType() + "]";
                    }

                    @Override
                    public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                        Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().shouldShowRationale()) {
                                Log.w("SignalCheckProService", "PHONE permission denied, getVoiceNetworkType() blocked");
                                diagnosticsText += ", VoiceType: [PERM-DENIED]";
                                showToast(getString(R.string.perm_denied_phone));
                            } else {
                                Log.w("SignalCheckProService", "PHONE permission permanently denied, getVoiceNetworkType() blocked");
                                diagnosticsText += ", VoiceType: [PERM-DISABLED]";
                            }
                        }
                    }
                });
            }
            diagnosticsText += "\n1X Site: " + cdmaSid + "/" + cdmaNid + "/" + cdmaBid;
            diagnosticsText += "\ncdmaSidOld: " + cdmaSidOld;
            if (cdma1xLastValue > 0) {
                diagnosticsText += "\nnIcon: " + getString(cdma1xLastValue);
            } else {
                diagnosticsText += "\nnIcon: N/A";
            }
            if (cdma1xIconRes > 0) {
                diagnosticsText += "\nnIcon1x: " + getString(cdma1xIconRes);
            } else {
                diagnosticsText += "\nnIcon1x: N/A";
            }
            diagnosticsText += "\nnTop: " + notificationTop;
            diagnosticsText += "\nnBottom: " + notificationBottom;
            diagnosticsText += "\nMDN: " + mdn + mdnDetail;
            diagnosticsText += "\n1X BSL: " + bslLatitude + "," + bslLongitude;
            diagnosticsText += "\nLRF: [" + lteEarfcnText + "]";
            diagnosticsText += "\napiRF: " + earfcnFromApi + ", qcRF: ";
            if (modemOutputLines != null && modemOutputLines.size() > 1) {
                diagnosticsText += AppUtil.safeInt(modemOutputLines.get(1));
            } else {
                diagnosticsText += "NULL";
            }
            diagnosticsText += "\nlteBand: " + lteBand + ", lteBandGuess: " + lteBandGuess + "/" + lteBandGuessAlt;
            diagnosticsText += "\nvalidLteSite: " + validLteSite;
            diagnosticsText += "\nisGsm: " + isGsm + ", CIDraw: " + gsmCidRaw;
            diagnosticsText += "\nLAC: " + gsmLac + ", CID: " + gsmCid + ", PSC: " + gsmPsc + "(x" + gsmPscHex + ")";
            diagnosticsText += "\nis800: " + is800 + ", isLte: " + isLte + ", isLteOnly: " + isLteOnly;
            diagnosticsText += "\nwas800: " + was800 + ", wasLte: " + wasLte + ", isNewSite: " + newSite;
            diagnosticsText += "\nisNr: " + isNr + ", wasNr: " + wasNr;
            diagnosticsText += "\n5G: " + NrUtil.describeNrStatus(telephonyManager) + ", FR: " + NrUtil.describeFrequencyRange(telephonyManager);
            diagnosticsText += "\nisEvdoOnly: " + isEvdoOnly + ", lteCapable: " + lteCapable;
            diagnosticsText += "\nsignalActive: " + signalActive + ", offHook: " + offHook;
            diagnosticsText += "\nfound800Count: " + found800Count + ", foundLteCount: " + foundLteCount;
            diagnosticsText += "\napMAC: " + apMac + ", freq: " + wifiFrequency + ", bw: " + wifiBandwidth;
            diagnosticsText += "\ndefaultFolder: " + Environment.getExternalStorageDirectory().getPath();
            diagnosticsText += "\ntone800Default: " + tone800Default;
            diagnosticsText += "\ntoneLteDefault: " + toneLteDefault;
            diagnosticsText += "\n----- cInfo -----\n";
            if (cellInfoList == null) {
                diagnosticsText += "[null]";
            } else {
                diagnosticsText += cellInfoList.toString();
            }
            diagnosticsText += "\n----- Last CDMA Cells -----\n" + cdmaCellDump;
            diagnosticsText += "\n----- Last GSM Cells -----\n" + gsmCellDump;
            diagnosticsText += "\n----- Last WCDMA Cells -----\n" + wcdmaCellDump;
            diagnosticsText += "\n----- Last LTE Cells -----\n" + lteCellDump;
            diagnosticsText += "\n----- Last NR Cells -----\n" + nrCellDump;
            diagnosticsText += "\n----- CDMA -----\n" + cdmaText;
            diagnosticsText += "\n----- EV-DO -----\n" + evdoText;
            diagnosticsText += "\n----- GSM (" + dataTech + ") -----\n" + gsmText;
            diagnosticsText += "\n----- " + lteLabel + " -----\n" + lteText;
            diagnosticsText += "\n----- " + nrLabel + " -----\n" + nrText;
            diagnosticsText += "\n----- Wi-Fi -----\n" + wifiText;
            diagnosticsText += "\n----- Prefs Start -----";
            for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(prefs.getAll()).entrySet()) {
                if (entry.getKey().contains("password")) {
                    diagnosticsText += "\n" + entry.getKey() + ": [hidden]";
                } else {
                    diagnosticsText += "\n" + entry.getKey() + ": " + entry.getValue().toString();
                }
            }
            diagnosticsText += "\n----- Prefs End -----";
            diagnosticsText += "\n" + DateFormat.getDateTimeInstance().format(new Date());
            broadcastIntent.putExtra("textViewDiagnosticsValue", diagnosticsText);
            if (networkCode != TelephonyManager.NETWORK_TYPE_IWLAN && rawNetworkType != TelephonyManager.NETWORK_TYPE_IWLAN) {
                broadcastIntent.putExtra("wifiCalling", false);
            } else {
                broadcastIntent.putExtra("wifiCalling", true);
                dataSuffix = "\nWi-Fi calling active";
            }
            // --- Alerts ---
            if (sdkVersion >= 26 && isLte && (sdkVersion < 28 || sdkVersion >= 28 && canPostNotification(notificationManager, lteBandChannel))) {
                int previousBandHit = broadcastIntent.getIntExtra("lteBandHit", 0);
                if (alertOnLteBand(lteBand)) {
                    lteBandCount++;
                    int currentBandHit = broadcastIntent.getIntExtra("lteBandHit", 0);
                    Log.d("SignalCheckProService", "LTE Band HitNew[" + currentBandHit + "] LTE Band HitOld[" + previousBandHit + "]");
                    if (currentBandHit != previousBandHit) {
                        lteBandAlerted = false;
                    }
                    if (!lteBandAlerted) {
                        builderLteBand.setSmallIcon(R.drawable.signalcheckmono);
                        builderLteBand.setTicker("LTE Band " + lteBand + " connection found");
                        builderLteBand.setContentTitle("LTE Band " + lteBand + " Connection Found");
                        builderLteBand.setContentText("Connected to " + providerName + " " + lteBandLabel + " " + lteGci);
                        builderLteBand.setWhen(System.currentTimeMillis());
                        lteBandCount = 1;
                        Log.d("SignalCheckProService", ">>> LTE Band alert [" + lteBandLabel + "] scheduled.");
                    }
                    Log.d("SignalCheckProService", "ALERT: LTE Band " + lteBand + " signal found (" + lteBandCount + ") did=" + lteBandAlerted);
                    lteBandIntent.setAction("com.tortario.signalcheck.lteBand");
                    sendBroadcast(lteBandIntent);
                    lteBandAlerted = true;
                } else {
                    lteBandAlerted = false;
                    lteBandCount = 0;
                }
            } else {
                lteBandAlerted = false;
                lteBandCount = 0;
            }
            if (sdkVersion >= 26 && isLte && (sdkVersion < 28 || sdkVersion >= 28 && canPostNotification(notificationManager, lteCustomChannel))) {
                String customTrigger = prefs.getString("alertchan_made_ltecustom", "");
                String previousCustomHit = broadcastIntent.getStringExtra("lteCustomHit");
                if (alertOnLteCustom(customTrigger)) {
                    lteCustomCount++;
                    String currentCustomHit = broadcastIntent.getStringExtra("lteCustomHit");
                    if (!lteCustomAlerted || !previousCustomHit.equals(currentCustomHit)) {
                        builderLteCustom.setSmallIcon(R.drawable.signalcheckmono);
                        builderLteCustom.setTicker("LTE Custom Alert: \"" + currentCustomHit + "\"");
                        builderLteCustom.setContentTitle("LTE Custom Alert: \"" + currentCustomHit + "\"");
                        builderLteCustom.setContentText("Connected to " + providerName + " " + lteBandLabel + " " + lteGci);
                        builderLteCustom.setWhen(System.currentTimeMillis());
                        lteCustomCount = 1;
                        Log.d("SignalCheckProService", ">>> LTE Custom Trigger alert [" + customTrigger + "] scheduled.");
                    }
                    Log.d("SignalCheckProService", "ALERT: LTE Custom Trigger found (" + lteCustomCount + ") did=" + lteCustomAlerted);
                    lteCustomIntent.setAction("com.tortario.signalcheck.lteCustom");
                    sendBroadcast(lteCustomIntent);
                    lteCustomAlerted = true;
                } else {
                    lteCustomAlerted = false;
                    lteCustomCount = 0;
                }
            } else {
                lteCustomAlerted = false;
                lteCustomCount = 0;
            }
            if (wasLte && !isLte) {
                wasLte = false;
                if (prefs.getBoolean("alert_ltelost_audio", false) || prefs.getBoolean("alert_ltelost_vibrate", false)
                        || sdkVersion >= 28 && canPostNotification(notificationManager, lteLostChannel)) {
                    lteLostCount++;
                    if (lteLostAlerted) {
                        builderLteLost.setVibrate(null);
                        builderLteLost.setSound(null);
                    } else {
                        if (sdkVersion < 26) {
                            if (prefs.getBoolean("alert_ltelost_vibrate", false)) {
                                builderLteLost.setVibrate(vibratePatternLteLost);
                                Log.d("SignalCheckProService", ">>> LTE Lost vibrate alert scheduled.");
                            } else {
                                builderLteLost.setVibrate(null);
                            }
                            if (prefs.getBoolean("alert_ltelost_audio", false)) {
                                builderLteLost.setSound(Uri.parse(prefs.getString("alert_ltelost_audio_tone", toneLteDefault)));
                                Log.d("SignalCheckProService", ">>> LTE Lost audio alert scheduled.");
                            } else {
                                builderLteLost.setSound(null);
                            }
                        }
                        if (sdkVersion >= 23) {
                            builderLteLost.setSmallIcon(R.drawable.signalcheckmono);
                            builderLteLost.setTicker("LTE connection lost");
                            builderLteLost.setContentTitle("LTE Connection Lost");
                            builderLteLost.setContentText("Lost connection " + lastGci);
                            builderLteLost.setWhen(System.currentTimeMillis());
                            Log.d("SignalCheckProService", ">>> LTE Lost alert scheduled.");
                        }
                        lteLostAlerted = true;
                    }
                    Log.d("SignalCheckProService", "ALERT: LTE signal lost (" + lteLostCount + ") did=" + lteLostAlerted);
                    lteLostIntent.setAction("com.tortario.signalcheck.LTElost");
                    sendBroadcast(lteLostIntent);
                }
            } else {
                builderLteLost.setVibrate(null);
                builderLteLost.setSound(null);
                lteLostAlerted = false;
                lteLostCount = 0;
            }
            if (is800 && (prefs.getBoolean("alert_800_audio", true) || prefs.getBoolean("alert_800_vibrate", true)
                    || sdkVersion >= 28 && canPostNotification(notificationManager, found800Channel))) {
                found800Count++;
                if (alerted800Found) {
                    builder800Found.setVibrate(null);
                    builder800Found.setSound(null);
                } else {
                    if (sdkVersion < 26) {
                        if (prefs.getBoolean("alert_800_vibrate", true)) {
                            builder800Found.setVibrate(vibratePattern800);
                            Log.d("SignalCheckProService", ">>> 1x800 Found vibrate alert scheduled.");
                        } else {
                            builder800Found.setVibrate(null);
                        }
                        if (prefs.getBoolean("alert_800_audio", true)) {
                            builder800Found.setSound(Uri.parse(prefs.getString("alert_800_audio_tone", tone800Default)));
                            Log.d("SignalCheckProService", ">>> 1x800 Found audio alert scheduled.");
                        } else {
                            builder800Found.setSound(null);
                        }
                    }
                    if (sdkVersion >= 23) {
                        builder800Found.setSmallIcon(R.drawable.signalcheckmono);
                        builder800Found.setTicker("Sprint 1X 800 connection found");
                        builder800Found.setContentTitle("Sprint 1X 800 Connection Found");
                        builder800Found.setContentText("Connected to " + providerName + " " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid);
                        builder800Found.setWhen(System.currentTimeMillis());
                        Log.d("SignalCheckProService", ">>> 1x800 Found alert scheduled.");
                    }
                    alerted800Found = true;
                }
                Log.d("SignalCheckProService", "ALERT: 1x800 signal found (" + found800Count + ") did=" + alerted800Found);
                band800Intent.setAction("com.tortario.signalcheck.800");
                sendBroadcast(band800Intent);
            } else {
                builder800Found.setVibrate(null);
                builder800Found.setSound(null);
                alerted800Found = false;
                found800Count = 0;
            }
            if (was800 && !is800) {
                was800 = false;
                if (prefs.getBoolean("alert_800Lost_audio", false) || prefs.getBoolean("alert_800Lost_vibrate", false)
                        || sdkVersion >= 28 && canPostNotification(notificationManager, lost800Channel)) {
                    lost800Count++;
                    if (alerted800Lost) {
                        builder800Lost.setVibrate(null);
                        builder800Lost.setSound(null);
                    } else {
                        if (sdkVersion < 26) {
                            if (prefs.getBoolean("alert_800Lost_vibrate", false)) {
                                builder800Lost.setVibrate(vibratePattern800Lost);
                                Log.d("SignalCheckProService", ">>> 1x800 Lost vibrate alert scheduled.");
                            } else {
                                builder800Lost.setVibrate(null);
                            }
                            if (prefs.getBoolean("alert_800Lost_audio", false)) {
                                builder800Lost.setSound(Uri.parse(prefs.getString("alert_800lost_audio_tone", tone800Default)));
                                Log.d("SignalCheckProService", ">>> 1x800 Lost audio alert scheduled.");
                            } else {
                                builder800Lost.setSound(null);
                            }
                        }
                        if (sdkVersion >= 23) {
                            builder800Lost.setSmallIcon(R.drawable.signalcheckmono);
                            builder800Lost.setTicker("Sprint 1X 800 connection lost");
                            builder800Lost.setContentTitle("Sprint 1X 800 Connection Lost");
                            builder800Lost.setContentText("Lost connection");
                            builder800Lost.setWhen(System.currentTimeMillis());
                            Log.d("SignalCheckProService", ">>> 1x800 Lost alert scheduled.");
                        }
                        alerted800Lost = true;
                    }
                    Log.d("SignalCheckProService", "ALERT: 1x800 signal lost (" + lost800Count + ") did=" + alerted800Lost);
                    band800LostIntent.setAction("com.tortario.signalcheck.800Lost");
                    sendBroadcast(band800LostIntent);
                }
            } else {
                builder800Lost.setVibrate(null);
                builder800Lost.setSound(null);
                alerted800Lost = false;
                lost800Count = 0;
            }
            if (sdkVersion >= 29 && isNr && canPostNotification(notificationManager, nrFoundChannel)) {
                nrFoundCount++;
                if (!nrFoundAlerted) {
                    builder5gFound.setSmallIcon(R.drawable.t_5g);
                    builder5gFound.setTicker("5G connection found");
                    builder5gFound.setContentTitle("5G Connection Found");
                    builder5gFound.setContentText("Connected to " + notificationTop);
                    builder5gFound.setWhen(System.currentTimeMillis());
                    Log.d("SignalCheckProService", ">>> 5G Found alert scheduled.");
                }
                Log.d("SignalCheckProService", "ALERT: 5G-NR signal found (" + nrFoundCount + ") did=" + nrFoundAlerted);
                nrIntent.setAction("com.tortario.signalcheck.nr");
                sendBroadcast(nrIntent);
            } else {
                nrFoundAlerted = false;
                nrFoundCount = 0;
            }
            if (wasNr && !isNr) {
                wasNr = false;
                if (sdkVersion >= 29 && canPostNotification(notificationManager, nrLostChannel)) {
                    nrLostCount++;
                    if (nrLostAlerted) {
                        builder5gLost.setVibrate(null);
                        builder5gLost.setSound(null);
                    } else {
                        builder5gLost.setSmallIcon(R.drawable.signalcheckmono);
                        builder5gLost.setTicker("5G connection lost");
                        builder5gLost.setContentTitle("5G Connection Lost");
                        builder5gLost.setContentText("Lost connection");
                        builder5gLost.setWhen(System.currentTimeMillis());
                        Log.d("SignalCheckProService", ">>> 5G Lost alert scheduled.");
                    }
                    nrLostAlerted = true;
                    Log.d("SignalCheckProService", "ALERT: 5G signal lost (" + nrLostCount + ") did=" + nrLostAlerted);
                    nrLostIntent.setAction("com.tortario.signalcheck.nrLost");
                    sendBroadcast(nrLostIntent);
                }
            } else {
                nrLostAlerted = false;
                nrLostCount = 0;
            }
            logCellRecords();
            if (signalActive) {
                broadcastIntent.putExtra("signalActive", true);
                broadcastIntent.putExtra("locLat", locationLatitude);
                broadcastIntent.putExtra("locLong", locationLongitude);
                logSubscriptions();
                updateNotifications();
                updateWidget();
                if (checkNewSite()) {
                    newSite = true;
                } else {
                    newSite = false;
                }
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
    }
}

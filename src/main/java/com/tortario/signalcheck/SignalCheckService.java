package com.tortario.signalcheck;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.intentfilter.androidpermissions.PermissionManager;
import java.util.ArrayList;
import java.util.List;

public class SignalCheckService extends Service {
    String operatorName;
    Intent lteBandIntent;
    String operatorNumeric;
    PendingIntent alarmPendingIntent;
    String simOperatorName;
    androidx.core.app.g.d builder1x;
    androidx.core.app.g.d builderLteCustom;
    String simOperatorNumeric;
    androidx.core.app.g.d builderLteBand;
    androidx.core.app.g.d builder800Found;
    String networkTypeText;
    androidx.core.app.g.b_2 bigTextStyle;
    NotificationChannel defaultChannel;
    String dataStateText;
    String nrCellText;
    androidx.core.app.g.d cdmaMeterBuilder;
    NotificationChannel alertChannel;
    String cdmaText;
    androidx.core.app.g.d builder800Lost;
    String gsmText;
    androidx.core.app.g.d builderLteLost;
    String lteText;
    Intent broadcastIntent;
    String nrText;
    androidx.core.app.g.d alertBuilder;
    String cdmaSiteText;
    int notificationId1x;
    int notificationIdLte;
    Intent lteCustomIntent;
    String evdoText;
    Intent band800Intent;
    int notificationId800;
    Intent noSignalIntent;
    int notificationId5g;
    eu.chainfire.libsuperuser.c_2.c_3 rootShell;
    int dataNetworkType;
    PermissionManager permissionManager;
    Intent lteLostIntent;
    eu.chainfire.libsuperuser.c_2.c_3 catShell;
    CellLocation cellLocation;
    CdmaCellLocation cdmaCellLocation;
    GsmCellLocation gsmCellLocation;
    String nrBandText;
    String nrArfcnText;
    SiteLogger siteLogger;
    CellMonitor cellMonitor;
    String lteBandText;
    String lteEarfcnText;
    SignalLogger signalLogger;
    String gsmBandText;
    a.l.a.a_2 broadcaster;
    String wcdmaText;
    int fiveGLostState;
    SignalStateListener phoneSignalListener;
    int fiveGFoundState;
    String lteCellText;
    String gsmCellText;
    String alertMessage800;
    String lowSignalMessage;
    private Object htcTelephony;
    Intent band800LostIntent;
    SharedPreferences prefs;
    Intent locationBroadcastIntent;
    SharedPreferences.Editor prefsEditor;
    String carrierName;
    NotificationChannel alertsChannel;
    PowerConnected powerConnectedReceiver;
    NotificationChannel channelSites;
    String carrierLabel;
    PowerDisconnected powerDisconnectedReceiver;
    NotificationChannel channelWifi;
    PowerLow powerLowReceiver;
    NotificationChannel channelLocation;
    String providerName;
    NotificationChannel channelAlarm;
    Intent settingsIntent;
    NotificationChannel channelService;
    String wifiInfoText;
    Intent nr5gLostIntent;
    androidx.core.app.g.d builder5gFound;
    androidx.core.app.g.d builder5gLost;
    TelephonyManager telephonyManager;
    String[] bandNames;
    String networkOperator;
    NotificationManager notificationManager;
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String osRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    final String deviceModel = Build.MODEL;
    String radioVersion = Build.RADIO;
    String deviceInfo = "";
    String phoneType = "";
    int signalLevel1x = 0;
    int meter1xValue = 0;
    int meterEvdoValue = 0;
    int meterLteValue = 0;
    int wifiMeterValue = 0;
    int meterGsmValue = 0;
    String dataActivityText = "";
    int sid = 0;
    int nid = 0;
    int bid = 0;
    int cdmaLatitude = 0;
    int cdmaLongitude = 0;
    int cdmaLevel = 0;
    int cdmaEcio = 0;
    double cdmaEcioDb = 0.0;
    int evdoLevel = 0;
    int evdoEcio = 0;
    double evdoEcioDb = 0.0;
    int evdoSnr = 0;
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
    int ltePci = 0;
    int lteEarfcn = -1;
    int lteBand = 0;
    String lteCellIdText = "";
    String lteEnbText = "";
    String lteSectorText = "";
    String ltePlmnText = "";
    String lteBandLabel = "";
    String lteDetailText = "";
    String lteStatus = "[No LTE]";
    String lteSignalStatus = "[No LTE]";
    String gsmDetailText = "";
    int wifiRssi = 0;
    int wifiLinkSpeed = 0;
    int wifiFrequency = 0;
    String wifiSsid = "N/A";
    String cdmaNotificationText = "";
    String evdoNotificationText = "";
    String lteNotificationText = "";
    String gsmNotificationText = "";
    String wifiNotificationText = "";
    boolean isRoaming = false;
    boolean isCdma = false;
    boolean isEvdo = false;
    boolean isLte = false;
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
    String wifiBssid = "";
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
    String cellInfoSummary = "";
    String cellInfoDetail = "";
    boolean logsDisabled = true;
    boolean sprintSite = false;
    boolean alarmEnabled = false;
    boolean notifyEnabled = false;
    int gsmSamples = 0;
    int wifiChannelWidth = -1;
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
    String cdmaCellDetail = "";
    String gsmStatus = "[No GSM]";
    String gsmPrefixText = "";
    boolean cdmaSiteFlag = false;
    String evdoSectorText = "";
    final List lteCellList = new ArrayList<>();
    final List alertHistory = new ArrayList<>();
    boolean cellPrinted = false;
    String nrStatusText = "";
    String lastNrCells = "";
    int nrCellCount = 0;
    String nrStatus = "";
    int nrPci = 0;
    int nrMcc = 0;
    int nrMnc = 0;
    int lastSiteRssi = -1;
    long lastSiteTime = -1L;
    String nrCellGlobalId = "";
    int nrTac = -1;
    int nrArfcn = 0;
    int nrBand = 0;
    int minRsrp = 999;
    int minRsrq = 999;
    int minRssnr = 999;
    int minCqi = 999;
    int minGsmRssi = 999;
    int minCdmaDbm = 999;
    int minEvdoDbm = 999;
    String lastStatus = "";
    String nrShortLabel = "";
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
    double latitude = 0.0;
    double longitude = 0.0;
    double accuracy = 0.0;
    String alertTitle = "";
    String alertBody = "";
    String alertTag = "";
    String alertAction = "";
    String alertCategory = "";
    boolean site4G = false;
    boolean site5G = false;
    boolean alertsEnabled = true;
    String alertGroup = "";
    String alertText2 = "";
    String alertSummary = "";
    /**
     * Vibration patterns start with a delay and then alternate on and off durations in ms. For
     * example, {0, 300, 150, 300} buzzes 300 ms, pauses 150 ms, then buzzes 300 ms again.
     */
    final long[] vibrateLowPattern = {0L, 100L, 50L, 100L, 50L, 100L};
    final long[] vibrateMidPattern = {0L, 300L, 150L, 300L};
    final long[] vibrateShortPattern = {0L, 150L, 50L, 150L};
    final long[] vibrateLongPattern = {0L, 200L, 100L, 200L};
    boolean alertActive = false;
    boolean alerted5GLost = false;
    boolean alerted800Lost = false;
    boolean alarmShown = false;
    /**
     * Both alert tones default to the system's default notification sound URI.
     */
    String alertLteTone = "content://settings/system/notification_sound";
    String alert800Tone = "content://settings/system/notification_sound";
    int alertLevel = 0;
    int alertRepeat = 0;
    int alertTimeout = 0;
    int alertFlags = 0;
    int alertId = 0;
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
    List<String> catOutputLines = new ArrayList<>();
    boolean modemCommandRunning = false;
    int commandTimeout = 5;
    String modemDevice = "smd11";
    /**
     * Assigned once in the constructor. It fills latitude, longitude and accuracy from incoming
     * broadcasts.
     */
    private final BroadcastReceiver locationReceiver;

    public SignalCheckService() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SignalCheckPowerConn", "recPower source connected..");
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(com.tortario.signalcheck.R.string.sharedprefsname),
                        0);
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
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras leave the last position untouched. A missing key
                // inside the extras reads as 0.0.
                if (intent.getExtras() != null) {
                    latitude = intent.getDoubleExtra("locLat", 0.0);
                    longitude = intent.getDoubleExtra("locLong", 0.0);
                    accuracy = intent.getDoubleExtra("locAcc", 0.0);
                    // Round coordinates to six decimal places
                    latitude = Math.round(latitude * 1E06) / 1E06;
                    // For example, 40.71284569 becomes 40.712846.
                    longitude = Math.round(longitude * 1E06) / 1E06;
                }
            }
        };
    }

    private String updateWifiInfo(WifiManager wifiManager) {
        wifiSsid = wifiManager.getConnectionInfo().getSSID();
        wifiLinkSpeed = Math.abs(wifiManager.getConnectionInfo().getLinkSpeed());
        try {
            // getBSSID returns null when there is no connection. If scan results exist, the equals
            // check below then throws, and the catch leaves frequency 0 and width -1.
            wifiBssid = wifiManager.getConnectionInfo().getBSSID();
        } catch (NullPointerException e) {
            wifiBssid = "NULL";
        }
        // The "\nIP: " prefix is 5 characters, so this empties the line only when the formatted
        // address adds fewer than 2.
        String ipAddress = "\nIP: " + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        if (ipAddress.length() < 7) {
            ipAddress = "";
        }
        // Reset before the lookup so a previous access point's frequency and width never carry
        // over. A width of -1 falls through to the estimate below.
        boolean found = false;
        wifiFrequency = 0;
        wifiChannelWidth = -1;
        try {
            // Look up the connected access point in the scan results for its frequency and channel width
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Stops at the first access point whose BSSID matches.
            for (int i = 0; !found && i < scanResults.size(); i++) {
                if (wifiBssid.equals(scanResults.get(i).BSSID)) {
                    wifiFrequency = scanResults.get(i).frequency;
                    // ScanResult.channelWidth exists only from API 23.
                    if (sdkVersion >= 23) {
                        wifiChannelWidth = scanResults.get(i).channelWidth;
                    }
                    found = true;
                }
            }
        } catch (Exception e) {
            Log.w("SignalCheckProService", "Exception obtaining Wi-Fi frequency: " + e);
        }
        // On API 21 and up the frequency from the connection info replaces the one found in the
        // scan results, which then only supply the channel width.
        if (sdkVersion >= 21) {
            wifiFrequency = wifiManager.getConnectionInfo().getFrequency();
        }
        String wifiChannel;
        // A frequency of 0 means it could not be found.
        if (wifiFrequency > 0) {
            wifiChannel = "\nChannel: " + frequencyToChannel(wifiFrequency) + " (" + wifiFrequency + " MHz)";
        } else {
            wifiChannel = "\nChannel: Unknown";
        }
        // Estimate the 802.11 standard and channel width from the link speed
        String modeText;
        String defaultWidthText;
        // Link speeds are whole Mbps, so fractional rates are truncated: 5.5 Mbps shows as 5 and
        // 72.2 as 72. Frequencies above 4900 MHz are treated as the 5 GHz band.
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
                modeText = wifiFrequency > 4900 ? " (a)" : " (g)";
                defaultWidthText = " @ 20 MHz";
                break;
            // On 5 GHz, 54 Mbps is shared by a and n, so no width is guessed and only a reported
            // width is shown.
            case 54:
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
        // Rates above 150 Mbps override the table: 151 to 720 is labelled ac, 721 to 1300 gets no
        // label, above 1300 is labelled ax, and none of them guess a width. For example, 433 Mbps
        // shows " (ac)" plus any reported width.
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
        // The cases are ScanResult.CHANNEL_WIDTH_20MHZ through CHANNEL_WIDTH_80MHZ_PLUS_MHZ (0 to
        // 4). A value of -1, meaning not found or below API 23, uses the estimate.
        switch (wifiChannelWidth) {
            case 0:
                widthText = " @ 20 MHz";
                break;
            case 1:
                widthText = " @ 40 MHz";
                break;
            case 2:
                widthText = " @ 80 MHz";
                break;
            case 3:
                widthText = " @ 160 MHz";
                break;
            case 4:
                widthText = " @ 80+80 MHz";
                break;
            default:
                widthText = defaultWidthText;
                break;
        }
        // A speed of 0 drops the speed, standard and width parts and keeps the SSID, RSSI, channel
        // and IP.
        if (wifiLinkSpeed == 0) {
            // wifiRssi holds the magnitude and is only printed here, never read from the system,
            // so it must be set before this call. A value of 70 prints as "-70 dBm".
            wifiInfoText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm " + wifiChannel + ipAddress;
        } else {
            wifiInfoText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm, Speed: " + wifiLinkSpeed + " Mbps"
                    + standardText + wifiChannel + widthText + ipAddress;
        }
        // Meter percentage, e.g. -70 dBm becomes 60%
        wifiMeterValue = 200 - wifiRssi * 2;
        wifiNotificationText = wifiSsid + ": -" + wifiRssi + "  ";
        // The meter spans 0 to 100 only for RSSI magnitudes 50 to 100; 40 would give 120.
        // broadcastIntent must be created before this runs, or this line throws.
        broadcastIntent.putExtra("textViewWifiValue", wifiInfoText);
        broadcastIntent.putExtra("meterWifiValue", wifiMeterValue);
        return wifiNotificationText;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readCdmaCellInfo() {
        // Runs only on API 24 or higher with a list already fetched. Otherwise just the status
        // text changes and every reading is left as it was.
        if (sdkVersion >= Build.VERSION_CODES.N && cellInfoList != null) {
            try {
                // Detail text is rebuilt from scratch on each call, while the numeric readings
                // carry over when no new valid value arrives.
                cdmaCellDetail = "";
                int cdmaCellCount = 0;
                for (int cdmaCellLoop = 0; cdmaCellLoop < cellInfoList.size(); cdmaCellLoop++) {
                    // Only registered CDMA cells count. With several, each later one overwrites
                    // the shared fields, and the bracketed index is the position in the full list,
                    // not the count.
                    if (cellInfoList.get(cdmaCellLoop) instanceof CellInfoCdma && cellInfoList.get(cdmaCellLoop).isRegistered()) {
                        cdmaCellCount++;
                        try {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfoList.get(cdmaCellLoop);
                            CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
                            // Values outside the valid range or unavailable are ignored
                            int cdmaDbmValue = Math.abs(cellSignalStrength.getCdmaDbm());
                            if (cdmaDbmValue >= 30 && cdmaDbmValue <= 120) {
                                cdmaLevel = cdmaDbmValue;
                            }
                            int cdmaEcioValue = Math.abs(cellSignalStrength.getCdmaEcio());
                            // Unavailable values are reported as Integer.MAX_VALUE, whose absolute
                            // value is unchanged, so this check drops them. Ec/Io comes in tenths
                            // of a dB, so 75 means -7.5 dB.
                            if (cdmaEcioValue < Integer.MAX_VALUE) {
                                cdmaEcio = cdmaEcioValue;
                            }
                            int evdoDbmValue = Math.abs(cellSignalStrength.getEvdoDbm());
                            if (evdoDbmValue >= 30 && evdoDbmValue <= 120) {
                                evdoLevel = evdoDbmValue;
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
                            cdmaCellDetail = cdmaCellDetail + "[R" + cdmaCellLoop + "]: " + cellInfoCdma.getCellSignalStrength().toString() + "\n\n";
                            // Status describes the last cell handled. If no registered CDMA cell
                            // is found, cdmaStatus keeps whatever the previous call left.
                            cdmaStatus = "[SSCdma OK][" + cdmaCellCount + "R]";
                        } catch (Exception e) {
                            // A failure on one cell marks the status but the loop goes on, and a
                            // later good cell sets it back to OK. Errors are caught here as well
                            // as exceptions.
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
}

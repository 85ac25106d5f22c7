package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Service that turns each SignalStrength update into display text, broadcast extras, notification
 * text and alerts. Most state lives in fields so one pass can compare against the previous one.
 * Many fields are read before they are rewritten in the same pass, so their values on entry are
 * the ones from the previous update.
 */
public class SignalCheckService extends Service {
    String carrierName;
    String providerName;
    String ssLabel;
    androidx.core.app.g.d builder5gLost;
    String ssSource;
    androidx.core.app.g.d builder5gFound;
    String simOperatorName;
    NotificationChannel channel5g;
    String simOperator;
    String tacText;
    androidx.core.app.g.d builderLteLost;
    String activePlmn;
    androidx.core.app.g.d builder800Found;
    String diagnosticsText;
    androidx.core.app.g.d builder800Lost;
    String lastGsmPlmn;
    Intent broadcastIntent;
    String timeLocText;
    String lastDataPlmn;
    Intent lteLostIntent;
    String connectedPrefix;
    Intent band800Intent;
    int notificationIconRes;
    Intent band800LostIntent;
    int notificationIcon1xRes;
    int networkCode;
    PermissionManager permissionManager;
    CellLocation cellLocation;
    CdmaCellLocation cdmaCellLocation;
    GsmCellLocation gsmCellLocation;
    String siteHintText;
    String bslAddress;
    SiteNoteStore siteNotes;
    String cellIdText;
    String lastBandInfo;
    ProviderDatabase providerDatabase;
    String ecioText;
    a.l.a.a_2 broadcastManager;
    int stateCounter;
    String ssDetail;
    String cdmaText;
    String secondaryGci;
    String lteGci;
    private Object htcTelephony;
    Intent lteBandIntent;
    SharedPreferences prefs;
    Intent lteCustomIntent;
    SharedPreferences.Editor prefsEditor;
    String evdoText;
    NotificationChannel channelLteLost;
    String gsmText;
    NotificationChannel channelLteBand;
    PowerLow powerLow;
    NotificationChannel channelLteCustom;
    String lteText;
    NotificationChannel channel800Lost;
    Intent nrIntent;
    NotificationChannel channel800;
    String wifiText;
    Intent nrLostIntent;
    androidx.core.app.g.d builderLteBand;
    androidx.core.app.g.d builderLteCustom;
    TelephonyManager telephonyManager;
    String[] signalParts;
    String voiceProvider;
    NotificationManager notificationManager;
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String osRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    final String deviceModel = Build.MODEL;
    String radioVersion = Build.RADIO;
    String callStatusText = "";
    String callStatusHint = "";
    int meterCdma = 0;
    int meterEvdo = 0;
    int meterGsm = 0;
    int meterLte = 0;
    int meterWifi = 0;
    int gsmPlmnCode = 0;
    String dataTech = "";
    int rawNetworkType = 0;
    int connectionType = 0;
    int gsmAsu = 0;
    int gsmBer = 0;
    int gsmRssi = 0;
    int cdmaRssi = 0;
    int cdmaEcio = 0;
    double cdmaEcioDb = 0.0;
    int evdoRssi = 0;
    int evdoEcio = 0;
    double evdoEcioDb = 0.0;
    int evdoSnr = 0;
    /**
     * For the LTE fields below, 999 marks a reading not yet parsed. Every range check further down
     * rejects 999, so it never prints.
     */
    int lteAsu = 999;
    String lteAsuLabel = "";
    int lteRsrp = 999;
    int lteRsrq = 999;
    String rsrqLabel = "";
    int lteRssnr = 999;
    double lteSnrDb = 999.0;
    String snrLabel = "";
    int lteCqi = 999;
    String cqiLabel = "";
    int lteMcc = 0;
    int lteMnc = 0;
    int lteCi = 0;
    /**
     * -1 means no valid PCI. Valid values are 0 to 503; anything else is reset to -1 when a
     * registered cell is read.
     */
    int ltePci = -1;
    int lteTac = 0;
    String lteDetail = "";
    String lteProviderText = "";
    String lteEarfcnText = "";
    String lteGciLabel = "";
    String ltePciLabel = "";
    String lteTacLabel = "";
    /**
     * These status strings appear only in the diagnostics text. The LTE section appends RF markers
     * to htcLteStatus on each pass and resets both strings to "[No LTE]" when LTE is absent.
     */
    String htcLteStatus = "[No LTE]";
    String lteCellInfoStatus = "[No LTE]";
    String lastLteDetail = "";
    int wifiRssi = 0;
    int wifiFrequency = 0;
    String cdmaPrefixText = "";
    String gsmPrefixText = "";
    String evdoPrefixText = "";
    String ltePrefixText = "";
    String wifiPrefixText = "";
    boolean signalActive = false;
    boolean isGsm = false;
    boolean is800 = false;
    boolean isLte = false;
    boolean isLteOnly = false;
    boolean isEvdoOnly = false;
    boolean offHook = false;
    /**
     * Starts true and becomes false only when the positional LTE tokens cannot be read. It only
     * decides whether the no-LTE text reads "Not available".
     */
    boolean lteCapable = true;
    int cdmaSid = 0;
    int cdmaSidOld = 0;
    int cdmaNid = 0;
    int cdmaBid = -1;
    String cdmaBidHex = "";
    int gsmLac = 0;
    int gsmCidRaw = 0;
    int gsmCid = 0;
    int gsmPsc = 0;
    String gsmProviderText = "";
    String htcGci = "";
    int dbProviderCount = 0;
    String evdoSectorText = "";
    String evdoProvider = "";
    String evdoProviderText = "";
    String evdoSector = "";
    String lastEvdoSector = "";
    String lastSignalString = "";
    String apMac = "";
    String mdn = "Unknown";
    String mdnDetail = "Unknown";
    int ulEarfcn = 0;
    int dlEarfcn = 0;
    double ulFrequency = 0.0;
    double dlFrequency = 0.0;
    boolean validLteSite = false;
    int lteBand = 0;
    int lteBandGuess = 0;
    String lteBandLabel = "";
    String lteLabel = "LTE";
    List<CellInfo> cellInfoList = null;
    String lteCellDump = "";
    String lastGci = "";
    boolean lteGciKnown = true;
    boolean inSprintEciRange = false;
    boolean inTmoTacRange = false;
    boolean earfcnFromApi = false;
    int registeredLteCount = 0;
    int wifiBandwidth = -1;
    int lteBandGuessAlt = 0;
    int timingAdvance = 0;
    String timingAdvanceText = "";
    String wcdmaStatus = "[No WCDMA]";
    String wcdmaCellDump = "";
    int wcdmaMcc = 0;
    int wcdmaMnc = 0;
    double lteBandwidth = 0.0;
    String bandwidthText = "";
    String caText = "";
    String cdmaStatus = "[No LTE]";
    String cdmaCellDump = "";
    String gsmStatus = "[No GSM]";
    String gsmCellDump = "";
    boolean cdmaSiteValid = false;
    String neighborSiteText = "";
    final List registeredCells = new ArrayList<>();
    final List neighborCells = new ArrayList<>();
    boolean isCsgCell = false;
    String gsmPscHex = "";
    String nrCellDump = "";
    String nrText = "";
    int meterNr = 0;
    int nrMcc = 0;
    int nrMnc = 0;
    int nrPci = -1;
    long nrNci = -1L;
    String nrNciHex = "";
    int nrTac = -1;
    int nrArfcn = 0;
    int nrRssi = 999;

    /**
     * Listener whose callback runs the whole refresh pass. Every field it writes is shared with
     * the service, so the order of sections inside the callback matters.
     */
    private class SignalStateListener extends PhoneStateListener {

        /**
         * One refresh pass runs in this order: parse the signal string, read cell location and
         * cell lists, then the CDMA, EV-DO, GSM, LTE and Wi-Fi sections, the data network type,
         * provider colors, notification text, diagnostics and alerts. dataTech and networkCode are
         * set near the end. So the hidden-data filter, the 1x provider copy and the EV-DO prefix
         * earlier in the pass all see the values from the previous pass.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Unless the stale workaround preference is on, an update whose text equals the last
            // one is dropped. Nothing below runs and nothing is rebroadcast.
            if (!prefs.getBoolean("use_stale_workaround", false) && lastSignalString.equals(signalStrength.toString())) {
                return;
            }
            lastSignalString = signalStrength.toString();
            dataSuffix = "";
            cellIdText = "";
            neighborSiteText = "";
            lastBandInfo = "";
            tacText = "";
            ecioText = "";
            // Turns SignalStrength.toString() into space-separated tokens: " = " becomes "=", ", "
            // becomes "/", and any other comma becomes a space. For example "a = 1, b = 2" becomes
            // the single token "a=1/b=2". Index 0 is never read as a value. Indexes 1 to 12 are
            // read by position, while API 29+ keys are matched by prefix further down.
            signalParts = signalStrength.toString().replace(" = ", "=").replace(", ", "/").replace(",", " ").split(" ");
            updateSignalState();

            // Cell location and cell lists are read only through this permission check. The code
            // below uses cellLocation and cellInfoList as they stand when the call returns. On
            // denial both are nulled, which turns off the GSM and CDMA location branches and every
            // CellInfo loop for this pass.
            permissionManager.checkPermissions(Collections.singleton("android.permission.ACCESS_FINE_LOCATION"), new PermissionManager.PermissionRequestListener() {
                @Override
                @SuppressLint("MissingPermission")
                @TargetApi(17)
                public void onPermissionGranted() {
                    try {
                        cellLocation = telephonyManager.getCellLocation();
                        // getAllCellInfo needs API 17. Below that, cellInfoList keeps whatever it
                        // held, which is null by default.
                        if (sdkVersion >= 17) {
                            cellInfoList = telephonyManager.getAllCellInfo();
                        }
                        // On API 29+ a fresh list is requested as well. The callback arrives on
                        // the serial executor, so its list replaces cellInfoList for a later pass,
                        // not this one. A null or empty result leaves the current list in place.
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
                        // Each entry goes into registeredCells or neighborCells according to its
                        // registration state.
                        if (cellInfoList != null) {
                            for (CellInfo info : cellInfoList) {
                                if (info.isRegistered()) {
                                    registeredCells.add(info);
                                } else {
                                    neighborCells.add(info);
                                }
                            }
                        }
                        // The background location check runs only while backgroundLocationEnabled
                        // is still set and the background-service preference is on.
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
                                            // A permanent denial clears backgroundLocationEnabled,
                                            // so neither this check nor its warning is repeated on
                                            // later passes.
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
                        // Any failure while reading cell data nulls both values, so the rest of
                        // the pass treats location and cell lists as unavailable rather than
                        // partly read.
                        Log.e("SignalCheckProService", "Exception obtaining cell info... ", e);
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
            activePlmn = telephonyManager.getNetworkOperator();
            carrierName = telephonyManager.getNetworkOperatorName();
            // At most one of the two location branches runs. When cellLocation is null, neither
            // runs and isGsm keeps its previous value.
            if (cellLocation instanceof GsmCellLocation) {
                isGsm = true;
                is800 = false;
                gsmCellLocation = (GsmCellLocation) cellLocation;
                if (gsmCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    gsmLac = gsmCellLocation.getLac();
                    gsmCidRaw = gsmCellLocation.getCid();
                    gsmPsc = gsmCellLocation.getPsc();
                    // Positional tokens 1 and 2 carry GSM ASU and bit error rate. RSSI is stored
                    // as a positive number: ASU 15 gives |15*2 - 113| = 83, shown as "-83 dBm".
                    gsmAsu = Math.abs(AppUtil.parseSignal(signalParts[1], false));
                    gsmBer = Math.abs(AppUtil.parseSignal(signalParts[2], false));
                    gsmRssi = Math.abs(gsmAsu * 2 - 113);
                }
                readGsmCells();
                readWcdmaCells();
                // Only the low 16 bits are shown as the GSM CID; the full value stays in gsmCidRaw
                // as the last fallback for the LTE GCI. Example: raw 0x01A2B3C4 gives 0xB3C4 =
                // 46020. This runs after readGsmCells and readWcdmaCells.
                gsmCid = gsmCidRaw & 0xffff;
            }
            if (cellLocation instanceof CdmaCellLocation) {
                isGsm = false;
                cdmaCellLocation = (CdmaCellLocation) cellLocation;
                if (cdmaCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    cdmaSid = cdmaCellLocation.getSystemId();
                    cdmaNid = cdmaCellLocation.getNetworkId();
                    cdmaBid = cdmaCellLocation.getBaseStationId();
                    // A positive BID is valid; BID 0 is valid only with NID 500 to 506; a negative
                    // BID never is. cdmaSiteValid decides whether the BID hex, the note and the
                    // hex suffix are shown.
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
                    // Site hints need a BID above 256, which always has at least three hex digits
                    // (257 is 0x101). So the substrings below stay in range and the site part is
                    // never empty.
                    if (cdmaBid > 256) {
                        cdmaBidHex = String.format("%X", cdmaBid);
                        if (prefs.getString("site_hints", "none").equals("sprint1") || prefs.getString("site_hints", "none").equals("uscc1")) {
                            // For sprint1 and uscc1, the last hex digit is the sector and the rest
                            // is the site number. BID 6699 = 0x1A2B gives sector "B" and site
                            // 0x1A2 = 418.
                            siteHintSector = cdmaBidHex.substring(cdmaBidHex.length() - 1);
                            siteHintBaseHex = cdmaBidHex.substring(0, cdmaBidHex.length() - 1);
                            if (siteHintBaseHex != null && siteHintBaseHex.length() > 0) {
                                siteHintNumber = Integer.parseInt(String.valueOf(siteHintBaseHex), 16);
                            } else {
                                siteHintNumber = 0;
                            }
                            // %03d pads short site numbers: BID 257 = 0x101 gives site 0x10 = 16,
                            // shown as "016".
                            siteHintNumberText = String.format("%03d", siteHintNumber);
                            siteHintText = "\nSite Hint: " + siteHintNumberText + " (Sector " + siteHintSector + ")";
                        } else if (prefs.getString("site_hints", "none").equals("sprint3")) {
                            // For sprint3 and vzw3, the sector is the third hex digit from the
                            // end, while the site number is still every digit but the last. For
                            // 0x1A2B the sector is "A" and the site is 0x1A2 = 418.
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
                        // A valid BID of 256 or less, including BID 0 under NID 500 to 506, shows
                        // its hex but no site hint.
                        cdmaBidHex = String.format("%X", cdmaBid);
                        siteHintText = "";
                    } else {
                        // An invalid BID also clears the cached base-station address and
                        // coordinates.
                        cdmaBidHex = "-";
                        siteHintText = "";
                        bslAddress = null;
                        bslLatitude = 0.0;
                        bslLongitude = 0.0;
                    }
                    // While off hook, the base-station coordinates are zeroed instead of read.
                    if (offHook) {
                        bslLatitude = 0.0;
                        bslLongitude = 0.0;
                    } else {
                        // For the brand matched here on API 26, the two getters are read
                        // crosswise: latitude from getBaseStationLongitude and longitude from
                        // getBaseStationLatitude.
                        if (sdkVersion == 26 && "google".equalsIgnoreCase(deviceBrand)) {
                            bslLatitude = cdmaCellLocation.getBaseStationLongitude();
                            bslLongitude = cdmaCellLocation.getBaseStationLatitude();
                        } else {
                            bslLatitude = cdmaCellLocation.getBaseStationLatitude();
                            bslLongitude = cdmaCellLocation.getBaseStationLongitude();
                        }
                        // Base station coordinates are reported in units of 0.25 seconds
                        bslLatitude = bslLatitude / 14400.0;
                        // 14400 quarter-seconds make one degree, so a raw 576000 becomes 40.0. The
                        // result is rounded to six decimals, e.g. 40.1234567 becomes 40.123457.
                        bslLatitude = Math.round(bslLatitude * 1E06) / 1E06;
                        bslLongitude = bslLongitude / 14400.0;
                        bslLongitude = Math.round(bslLongitude * 1E06) / 1E06;
                        // Out-of-range results drop to 0.0, and 0.0 in either axis counts as no
                        // position; the address lookup below needs both values non-zero.
                        if (bslLongitude < -180.0 || bslLongitude > 180.0) {
                            bslLongitude = 0.0;
                        }
                        if (bslLatitude < -90.0 || bslLatitude > 90.0) {
                            bslLatitude = 0.0;
                        }
                        if (bslLongitude != 0.0 && bslLatitude != 0.0) {
                            BslCache bslCache = new BslCache(getApplicationContext());
                            bslAddress = bslCache.lookupAddress(bslLatitude, bslLongitude);
                        } else {
                            bslAddress = null;
                        }
                        // An empty address is stored as null, so null is the only "no address"
                        // value.
                        if (bslAddress == null || bslAddress.length() == 0) {
                            bslAddress = null;
                        }
                    }
                    // On the CDMA location path both coordinate extras are always set, zeroed or
                    // not.
                    broadcastIntent.putExtra("cdmaLat", bslLatitude);
                    broadcastIntent.putExtra("cdmaLong", bslLongitude);
                }
            }
            // Positional CDMA and EV-DO tokens 3 to 7 are read only when present; a shorter array
            // leaves the previous values in place. Readings are kept as positive numbers, e.g. -85
            // becomes 85.
            int partCount = signalParts.length;
            if (partCount > 3) {
                cdmaRssi = Math.abs(AppUtil.parseSignal(signalParts[3], false));
            }
            if (partCount > 4) {
                cdmaEcio = Math.abs(AppUtil.parseSignal(signalParts[4], false));
            }
            if (partCount > 5) {
                evdoRssi = Math.abs(AppUtil.parseSignal(signalParts[5], false));
            }
            if (partCount > 6) {
                evdoEcio = Math.abs(AppUtil.parseSignal(signalParts[6], false));
            }
            if (partCount > 7) {
                evdoSnr = Math.abs(AppUtil.parseSignal(signalParts[7], false));
            }
            // API 29+ strings carry key=value tokens, so a value still 0 after the positional read
            // is retried by key at tokens 1 to 5. Each substring offset equals its key length:
            // "cdmaDbm=" is 8 characters, "cdmaEcio=" is 9.
            if (sdkVersion >= 29) {
                if (partCount > 1 && cdmaRssi == 0 && signalParts[1].startsWith("cdmaDbm=")) cdmaRssi = Math.abs(AppUtil.parseSignal(signalParts[1].substring(8), false));
                if (partCount > 2 && cdmaEcio == 0 && signalParts[2].startsWith("cdmaEcio=")) cdmaEcio = Math.abs(AppUtil.parseSignal(signalParts[2].substring(9), false));
                if (partCount > 3 && evdoRssi == 0 && signalParts[3].startsWith("evdoDbm=")) evdoRssi = Math.abs(AppUtil.parseSignal(signalParts[3].substring(8), false));
                if (partCount > 4 && evdoEcio == 0 && signalParts[4].startsWith("evdoEcio=")) evdoEcio = Math.abs(AppUtil.parseSignal(signalParts[4].substring(9), false));
                if (partCount > 5 && evdoSnr == 0 && signalParts[5].startsWith("evdoSnr=")) evdoSnr = Math.abs(AppUtil.parseSignal(signalParts[5].substring(8), false));
            }
            readCdmaCellInfo();
            // Math.abs leaves Integer.MAX_VALUE unchanged, so an unavailable Ec/Io still reaches
            // this test and becomes 0.0. Otherwise the value is in tenths of a dB: 75 becomes 7.5,
            // shown as "-7.5 dB".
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
            // isGsm is persisted on every pass; apply() writes asynchronously.
            prefsEditor.putBoolean("isGsm", isGsm).apply();
            try {
                // Tokens 8 to 12 are LTE ASU, RSRP, RSRQ, RSSNR and CQI, by position. RSSNR keeps
                // its sign and the others are made positive. A short array throws here; fields
                // read before the throw keep their new values, and this is the only place
                // lteCapable becomes false.
                lteAsu = Math.abs(AppUtil.parseSignal(signalParts[8], false));
                lteRsrp = Math.abs(AppUtil.parseSignal(signalParts[9], false));
                lteRsrq = Math.abs(AppUtil.parseSignal(signalParts[10], false));
                lteRssnr = AppUtil.parseSignal(signalParts[11], false);
                lteCqi = Math.abs(AppUtil.parseSignal(signalParts[12], false));
                lteCapable = true;
            } catch (Exception e) {
                Log.i("SignalCheckProService", "Exception reading LTE signal information.. perhaps not an LTE-capable device.");
                lteCapable = false;
            }
            readLteCells();

            // ASU above 99, including the initial 999, hides the ASU label.
            if (lteAsu > 99) {
                lteAsuLabel = "";
            } else {
                lteAsuLabel = "(" + lteAsu + " asu)";
            }
            // RSRQ is shown only from 3 to 20, always with a minus sign: 11 prints as "RSRQ: -11
            // dB".
            if (lteRsrq >= 3 && lteRsrq <= 20) {
                rsrqLabel = "\nRSRQ: -" + lteRsrq + " dB";
            } else {
                rsrqLabel = "";
            }
            // RSSNR is in tenths of a dB, and 0 counts as absent: 125 gives 12.5 dB. lteSnrDb is
            // set only here, so when RSSNR is out of range it keeps the last valid value, and the
            // LTE presence test further down still reads that value.
            if (lteRssnr > -200 && lteRssnr < 300 && lteRssnr != 0) {
                lteSnrDb = lteRssnr * 0.1;
                snrLabel = "SNR: " + String.format("%.1f", lteSnrDb) + " dB";
                // The separators keep RSRQ, SNR and CQI on one line. SNR starts a new line only
                // when no RSRQ is shown, and CQI only when neither RSRQ nor SNR is.
                if (rsrqLabel.length() > 0) {
                    snrLabel = ", " + snrLabel;
                } else {
                    snrLabel = "\n" + snrLabel;
                }
            } else {
                snrLabel = "";
            }
            // CQI is shown only from 1 to 15.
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
            // With hidden data off, EV-DO and LTE readings are zeroed unless the matching
            // technology is in use, which sends those sections into their no-connection branches.
            // dataTech here still holds the value from the previous pass; network types 13 and 18
            // are LTE and IWLAN.
            if (!prefs.getBoolean("show_hidden_data", true)) {
                if (!dataTech.contains("EV-DO") && !"eHRPD".equals(dataTech)) {
                    evdoRssi = 0;
                }
                if (telephonyManager.getNetworkType() != 13 && telephonyManager.getNetworkType() != 18) {
                    lteRsrp = 0;
                }
            }
            // On API 29+ every NR field is reset before the scan. A reading missing from this
            // update therefore shows as absent rather than stale: 999 marks a value not read, and
            // -1 marks no PCI, NCI or TAC.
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
                // NR keys may sit at any token index. Each offset matches its key length
                // ("csiRsrp=" is 8 characters, "ssRsrp=" is 7). SINR values keep their sign; the
                // others are made positive.
                for (int i = 1; i < signalParts.length; i++) {
                    if (signalParts[i].startsWith("csiRsrp=")) {
                        nrCsiRsrp = Math.abs(AppUtil.parseSignal(signalParts[i].substring(8), false));
                    } else if (signalParts[i].startsWith("csiRsrq=")) {
                        nrCsiRsrq = Math.abs(AppUtil.parseSignal(signalParts[i].substring(8), false));
                    } else if (signalParts[i].startsWith("csiSinr=")) {
                        nrCsiSinr = AppUtil.parseSignal(signalParts[i].substring(8), false);
                    } else if (signalParts[i].startsWith("ssRsrp=")) {
                        nrSsRsrp = Math.abs(AppUtil.parseSignal(signalParts[i].substring(7), false));
                    } else if (signalParts[i].startsWith("ssRsrq=")) {
                        nrSsRsrq = Math.abs(AppUtil.parseSignal(signalParts[i].substring(7), false));
                    } else if (signalParts[i].startsWith("ssSinr=")) {
                        nrSsSinr = AppUtil.parseSignal(signalParts[i].substring(7), false);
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
                if (cdmaSid > 0) {
                    // The provider name is looked up only when the SID changes; cdmaSidOld holds
                    // the SID of the last lookup. A failed lookup leaves the previous
                    // voiceProvider in place.
                    if (cdmaSid != cdmaSidOld) {
                        Log.i("SignalCheckProService", "SID changed from [" + cdmaSidOld + "] to [" + cdmaSid + "], looking up provider name...");
                        String sidProvider = providerDatabase.lookupValue("sid", cdmaSid);
                        if (sidProvider != null && sidProvider.length() > 0) {
                            voiceProvider = sidProvider;
                        }
                        cdmaSidOld = cdmaSid;
                    }
                    // Names with the prefix tested here are rewritten on every pass: NID 500 to
                    // 506 gives the first label, SID 22000 to 22999 the second, and anything else
                    // the plain name.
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
                // An empty or "-" name falls back to the network operator name. cdmaSidOld is also
                // cleared, so the next pass repeats the database lookup for the same SID.
                if (voiceProvider == null || voiceProvider.length() == 0 || "-".equals(voiceProvider)) {
                    Log.w("SignalCheckProService", "Provider lookup invalid: [" + voiceProvider + "], setting to [" + carrierName + "]");
                    voiceProvider = carrierName;
                    cdmaSidOld = 0;
                }
                // The 1x provider becomes the data provider only when the previous pass's data
                // technology was 1x.
                if (dataTech.contains("1xRTT") || dataTech.contains("1X")) {
                    providerName = voiceProvider;
                }
                cdmaText = "RSSI: -" + cdmaRssi + " dBm, Ec/Io: -" + String.format("%.1f", cdmaEcioDb) + " dB";
                // Site details are shown only when not off hook and with a SID of at least 1;
                // otherwise the provider, site text, address and note are cleared.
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
                // SID 22000 to 22999 sets is800 and latches was800. was800 is cleared only by the
                // 800-lost alert block at the end of the pass.
                if (cdmaSid >= 22000 && cdmaSid < 23000) {
                    is800 = true;
                    was800 = true;
                    cdmaPrefixText = "800: -" + cdmaRssi + "  ";
                } else {
                    is800 = false;
                    cdmaPrefixText = "1X: -" + cdmaRssi + "  ";
                }
                // The meter is 150 minus the positive RSSI: 85 gives 65, and the weakest accepted
                // value, 119, gives 31.
                meterCdma = 150 - cdmaRssi;
            } else {
                // With no CDMA signal, "Disabled" is shown in LTE-only or EV-DO-only mode, and the
                // 1x notification is cancelled.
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
                evdoSectorText = "";
                // The sector ID comes from htcTelephony through reflection, with index 0. If the
                // call throws, evdoSectorText stays empty and the length test below clears the
                // provider fields.
                if (htcTelephony != null) {
                    try {
                        Method method = htcTelephony.getClass().getMethod("getSectorId", int.class);
                        evdoSectorText = "\nID: " + method.invoke(htcTelephony, 0);
                    } catch (Exception e) {
                        Log.e("SignalCheckProService", "Exception obtaining HTC EV-DO Sector ID:" + e.getCause());
                    }
                    // The text starts with the five characters "\nID: ", so characters 5 to 12 are
                    // the first eight of the ID, and at least 13 characters are needed. A null
                    // result prints as "\nID: null", which is too short and is cleared.
                    if (evdoSectorText != null && evdoSectorText.length() >= 13) {
                        evdoSector = evdoSectorText.substring(5, 13).toUpperCase(Locale.US);
                        // The provider lookup runs only when the eight-character sector changes;
                        // otherwise evdoProviderText from the earlier lookup is reused.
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
                    providerName = voiceProvider;
                    if (providerName.startsWith("Sprint")) providerName = "Sprint";
                }
                if (!prefs.getBoolean("show_evdo_sector", true)) {
                    evdoSectorText = "";
                }
                evdoText = "RSSI: -" + evdoRssi + " dBm, Ec/Io: -" + String.format("%.1f", evdoEcioDb) + " dB, SNR: " + evdoSnr + " dB" + evdoProviderText + evdoSectorText;
                // The "EH" prefix marks EV-DO under eHRPD or LTE data, judged by the previous
                // pass's dataTech.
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
                try {
                    // A PLMN that does not parse is nulled, which skips the provider and note
                    // lookups below.
                    gsmPlmnCode = AppUtil.parseNumber(activePlmn);
                } catch (Exception e) {
                    activePlmn = null;
                }
                if (activePlmn != null && activePlmn.length() > 0 && gsmPlmnCode > 0) {
                    // The provider text is rebuilt only when the PLMN changes; lastGsmPlmn holds
                    // the PLMN of the last lookup. Fallback order: a database name of two or more
                    // characters, then the network operator name, then the SIM operator name when
                    // the PLMN is the SIM's own, and finally "ID: <plmn>".
                    if (!activePlmn.equals(lastGsmPlmn)) {
                        gsmProviderText = providerDatabase.lookupValue("mccmnc", AppUtil.parseNumber(activePlmn));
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
                    // For PLMN 20815 the provider line is replaced by one chosen from the CID. The
                    // small ranges are tested first, so CIDs 91 to 93 get the second label even
                    // though they are below 32768; every other CID splits at 32768.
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
                // A PSC from 0 to 511 is shown with three hex digits: 300 prints as "(x12C)".
                if (gsmPsc >= 0 && gsmPsc <= 511) {
                    gsmPscHex = String.format("%03X", gsmPsc);
                    pscText = ", PSC: " + gsmPsc + " (x" + gsmPscHex + ")";
                } else {
                    pscText = "";
                }
                // BER is shown only from 0 to 98.
                String berText = gsmBer >= 0 && gsmBer < 99 ? ", BER: " + gsmBer + "%" : "";
                gsmText = "RSSI: -" + gsmRssi + " dBm (" + gsmAsu + " asu)" + berText + "\nLAC: " + gsmLac + ", CID: " + gsmCid + pscText + gsmProviderText;
                if (gsmSiteNote != null && gsmSiteNote.length() > 0) {
                    gsmText += "\nNote: " + gsmSiteNote;
                } else if (!prefs.getBoolean("hide_blank_notes", false)) {
                    gsmText += "\nNote: (None, click to add)";
                }
                gsmPrefixText = "GSM: -" + gsmRssi + "  ";
                // Same 150-minus-RSSI meter as CDMA: 83 gives 67.
                meterGsm = 150 - gsmRssi;
                if (prefs.getBoolean("show_neighbor_cells", true)) {
                    gsmNeighborText = "";
                    int neighborCount = 0;
                    if (sdkVersion >= 17 && cellInfoList != null) {
                        int index = 0;
                        // Only the leading run of CellInfoGsm entries is scanned. The loop ends at
                        // the first entry of another type, so GSM entries after it are not listed.
                        while (index < cellInfoList.size() && cellInfoList.get(index) instanceof CellInfoGsm) {
                            try {
                                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfoList.get(index);
                                if (!cellInfoGsm.isRegistered()) {
                                    int mcc = cellInfoGsm.getCellIdentity().getMcc();
                                    // An MCC or MNC above 999 counts as unavailable and is set to
                                    // 0. The PLMN text joins the two numbers without padding: MCC
                                    // 310 with MNC 26 gives "31026", and 0 with 0 gives "00",
                                    // shown as "Unknown".
                                    if (mcc > 999) mcc = 0;
                                    int mnc = cellInfoGsm.getCellIdentity().getMnc();
                                    if (mnc > 999) mnc = 0;
                                    String plmnText = String.valueOf(mcc) + mnc;
                                    if ("00".equals(plmnText)) plmnText = "Unknown";
                                    int lac = cellInfoGsm.getCellIdentity().getLac();
                                    // LAC and CID outside 1 to 65534 become 0. When both are 0,
                                    // the location part is left out of the line.
                                    if (lac <= 0 || lac >= 65535) lac = 0;
                                    int cid = cellInfoGsm.getCellIdentity().getCid();
                                    if (cid <= 0 || cid >= 65535) cid = 0;
                                    int dbm = cellInfoGsm.getCellSignalStrength().getDbm();
                                    String lacCid;
                                    if (lac <= 0 && cid <= 0) {
                                        lacCid = " ";
                                    } else {
                                        lacCid = ": " + lac + "/" + cid + " ";
                                    }
                                    String note;
                                    // A neighbor note is looked up only when all four identifiers
                                    // are known.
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
                        // This loop also starts at index 0 and reads only a leading run of
                        // CellInfoWcdma entries. A list that begins with any other type yields no
                        // WCDMA neighbors here.
                        while (index < cellInfoList.size() && cellInfoList.get(index) instanceof CellInfoWcdma) {
                            try {
                                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfoList.get(index);
                                String strengthText = cellInfoWcdma.getCellSignalStrength().toString();
                                if (!cellInfoWcdma.isRegistered()) {
                                    int psc = cellInfoWcdma.getCellIdentity().getPsc();
                                    int dbm = cellInfoWcdma.getCellSignalStrength().getDbm();
                                    if (dbm <= 0 || dbm >= 120) {
                                        // Fall back to the signal value printed in the strength text
                                        String ssText = strengthText.substring(strengthText.indexOf("ss=-") + 4);
                                        // The text after "ss=-" up to the next space is parsed, so
                                        // "ss=-95 " gives 95 and the neighbor shows -95. If no
                                        // space follows, substring throws and the catch below
                                        // skips this cell.
                                        dbm = AppUtil.parseNumber(ssText.substring(0, ssText.indexOf(" ")));
                                    }
                                    int signal = dbm * -1;
                                    if (psc < 0 || psc > 511) {
                                        gsmNeighborText += "\nPSC: Unknown (" + signal + " dBm)";
                                    } else {
                                        String pscLabel;
                                        if (prefs.getBoolean("show_neighbor_pschex", true)) {
                                            pscLabel = String.format("%03X", psc);
                                        } else {
                                            pscLabel = String.valueOf(psc);
                                        }
                                        String note;
                                        // Neighbor notes: with alt_neighbor_notes on and a known
                                        // location, the lookup searches near that location by PSC;
                                        // otherwise it uses the PSC and the serving LAC.
                                        // noplmn_neighbor_notes puts "0" in place of the PLMN.
                                        if (prefs.getBoolean("alt_neighbor_notes", false) && locationLatitude != 0.0 && locationLongitude != 0.0) {
                                            if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                                note = siteNotes.getWcdmaNeighborNoteNear("0", psc, locationLatitude, locationLongitude);
                                            } else {
                                                note = siteNotes.getWcdmaNeighborNoteNear(activePlmn, psc, locationLatitude, locationLongitude);
                                            }
                                        } else if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                            note = siteNotes.getWcdmaNeighborNote("0", psc, gsmLac);
                                        } else {
                                            note = siteNotes.getWcdmaNeighborNote(activePlmn, psc, gsmLac);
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
                        // Below API 29, a scan that found no neighbors reruns the location check
                        // so that a denial can be reported, and drops the neighbor text.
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
                        // The header counts listed neighbors; a single one reads "1 Neighbor
                        // Cell:".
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
            lteBandGuess = 0;
            lteBandGuessAlt = 0;
            lteBandLabel = "";
            lteLabel = "LTE";
            lteCi = 0;
            lteGci = "";
            // LTE counts as present for a positive RSRP of 45 to 139. The one exception is RSRQ 20
            // together with an SNR of exactly 12.0 dB, which is treated as no LTE.
            if (lteRsrp > 44 && lteRsrp < 140 && (lteRsrq != 20 || lteSnrDb != 12.0)) {
                queryModemEcho();
                isLte = true;
                wasLte = true;
                // With htcTelephony available, sector index 1 gives the GCI as hex text, and
                // anything of five or more characters is parsed into lteCi. A value above 7FFFFFFF
                // makes parseInt throw and is reported as a GCI exception.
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
                            // The last element of the RF band info array is taken as the downlink
                            // EARFCN.
                            dlEarfcn = bandInfo[bandInfo.length - 1];
                        } else {
                            htcLteStatus += "[RF null]";
                        }
                    } catch (Exception e) {
                        Log.i("SignalCheckProService", "Exception reading LTE RFBandInfo via HTCTM: " + e + "\n-----Cause: " + e.getCause());
                        htcLteStatus += "[RF Exception]";
                    }
                }
                try {
                    if (sdkVersion >= 17 && cellInfoList != null) {
                        lteCellDump = "";
                        registeredLteCount = 0;
                        lteNeighborText = "";
                        int neighborCount = 0;
                        int unknownCount = 0;
                        // Every registered LTE entry overwrites the serving fields, so with
                        // several registered cells the last one in the list wins.
                        // registeredLteCount is added to the label as "[n]" when it is above 1.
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
                                    // From API 24 the EARFCN from the API is used when it is
                                    // positive. earfcnFromApi then keeps a GCI change further down
                                    // from clearing dlEarfcn.
                                    if (sdkVersion >= 24) {
                                        if (cellIdentity.getEarfcn() > 0) {
                                            earfcnFromApi = true;
                                            dlEarfcn = cellIdentity.getEarfcn();
                                        } else {
                                            earfcnFromApi = false;
                                        }
                                    }
                                    // The PLMN of the registered cell replaces activePlmn when MCC
                                    // is 200 to 998 and MNC is 10 to 998. From API 24 this always
                                    // happens; below that, only when activePlmn is blank, "0" or
                                    // one of the listed codes. An MNC below 10 never replaces it.
                                    if (lteMcc >= 200 && lteMcc < 999 && lteMnc >= 10 && lteMnc < 999
                                            && (sdkVersion >= 24 || activePlmn == null || activePlmn.trim().isEmpty() || "0".equals(activePlmn)
                                            || "31000".equals(activePlmn) || "310000".equals(activePlmn) || "310120".equals(activePlmn))) {
                                        activePlmn = String.valueOf(lteMcc) + lteMnc;
                                    }
                                    // TAC is shown for 1 to 65534 and otherwise stored as 0; PCI
                                    // is shown for 0 to 503 and otherwise stored as -1.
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
                                    // The dump is only for diagnostics. [R<n>] and [N<n>] tag
                                    // registered and neighbor entries by their list index.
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
                                lteNeighborText = "";
                                neighborCount = 0;
                                unknownCount = 0;
                            } else {
                                try {
                                    CellInfoLte cellInfoLte = (CellInfoLte) cellInfoList.get(index);
                                    int mcc = cellInfoLte.getCellIdentity().getMcc();
                                    int mnc = cellInfoLte.getCellIdentity().getMnc();
                                    String operatorText;
                                    // The operator is prefixed only for a valid PLMN that differs
                                    // from activePlmn; the database name replaces the number when
                                    // one is found.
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
                                    // Integer.MAX_VALUE from getDbm means unavailable and becomes
                                    // 0, which sends the cell to the unknown branch below.
                                    if (dbm >= Integer.MAX_VALUE) {
                                        dbm = 0;
                                    }
                                    String bandText = "";
                                    if (sdkVersion >= 24) {
                                        int earfcn = cellInfoLte.getCellIdentity().getEarfcn();
                                        // Band text is skipped for EARFCN 0 to 599 under a PLMN
                                        // starting with "31". Otherwise it shows as "B<band> ", or
                                        // as "[<band>:<earfcn>] " with show_neighbor_earfcn on.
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
                                    // Same choice of note lookup as for WCDMA neighbors, keyed by
                                    // PCI and the serving TAC.
                                    if (prefs.getBoolean("alt_neighbor_notes", false) && locationLatitude != 0.0 && locationLongitude != 0.0) {
                                        if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                            note = siteNotes.getLteNeighborNoteNear("0", pci, locationLatitude, locationLongitude);
                                        } else {
                                            note = siteNotes.getLteNeighborNoteNear(activePlmn, pci, locationLatitude, locationLongitude);
                                        }
                                    } else if (prefs.getBoolean("noplmn_neighbor_notes", false)) {
                                        note = siteNotes.getLteNeighborNote("0", pci, lteTac);
                                    } else {
                                        note = siteNotes.getLteNeighborNote(activePlmn, pci, lteTac);
                                    }
                                    if (pci >= 0 && pci <= 503 && dbm != 0) {
                                        // Values above 200 are divided by -10: 1050 prints as
                                        // -105.
                                        if (dbm > 200) {
                                            dbm /= -10;
                                        }
                                        if (note != null && note.length() > 0) {
                                            lteNeighborText += "\n" + operatorText + pci + " " + bandText + "(" + dbm + "): " + note;
                                        } else {
                                            lteNeighborText += "\n" + operatorText + pci + " " + bandText + "(" + dbm + " dBm)";
                                        }
                                        // On API 28+, connection status 1 (primary serving) and 2
                                        // (secondary serving) are tagged [PCC] and [SCC].
                                        if (sdkVersion >= 28) {
                                            if (cellInfoLte.getCellConnectionStatus() == 2) {
                                                lteNeighborText += " [SCC]";
                                            } else if (cellInfoLte.getCellConnectionStatus() == 1) {
                                                lteNeighborText += " [PCC]";
                                            }
                                        }
                                    } else if (!prefs.getBoolean("show_unknown_neighbors", false)) {
                                        unknownCount++;
                                    } else {
                                        lteNeighborText += "\n" + operatorText + "Unknown " + bandText + "(" + dbm + " dBm)";
                                    }
                                    // Modem output is read three lines per list index, taking the
                                    // second line of each group: index 2 reads line 7. Lines past
                                    // the end are skipped.
                                    if (modemOutputLines != null) {
                                        int lineIndex = index * 3 + 1;
                                        if (modemOutputLines.size() > lineIndex) {
                                            lteNeighborText += " [" + modemOutputLines.get(lineIndex) + "]";
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("SignalCheckProService", "Exception reading neighbor CellInfoLte information.", e);
                                }
                                // neighborCount rises even when reading the entry threw, so the
                                // header can count cells that were not listed.
                                neighborCount++;
                            }
                        }
                        // Header rules: with unknowns present, a single neighbor or an all-unknown
                        // set shows only the count. A mixed set shows the count, the number of
                        // unknowns and the listed cells.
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
                // The GCI source, in order of priority: the htcTelephony sector text, then the
                // CellInfo ECI, then the raw GSM CID; with none of them, everything site-related
                // is cleared. %08X pads to eight hex digits, so 0x0A1B2C03 gives "0A1B2C03".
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
                // The ECI label needs all eight digits. decsectorhex shows the first six hex
                // digits as decimal and the last two as hex: "0A1B2C03" gives "662316-03".
                if (lteGci != null && lteGci.length() >= 8) {
                    if (prefs.getString("lte_cellid_style", "hex").equals("decimal")) {
                        lteGciLabel = "ECI: " + lteCi;
                    } else if (prefs.getString("lte_cellid_style", "hex").equals("decsectorhex")) {
                        lteGciLabel = "ECI: " + Integer.parseInt(lteGci.substring(0, 6), 16) + "-" + lteGci.substring(6, 8);
                    } else {
                        lteGciLabel = "GCI: " + lteGci;
                    }
                    enbText = formatEnbText(lteCi);
                    lteSiteNote = siteNotes.getLteSiteNote(activePlmn, lteGci);
                }
                secondaryGci = "";
                // lteDetail joins the GCI and PCI labels after a leading newline, then adds the
                // TAC and eNB text. lastLteDetail keeps it for the "last seen" text when LTE
                // drops.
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
                lastLteDetail = lteDetail;
                // EARFCN handling for PLMNs starting with "31". On the manufacturer matched here,
                // a value of 599 or below is discarded. Otherwise values in 0–599, 1200–1949 and
                // 2650–4949 are moved up by 65536 before the band and frequencies are looked up;
                // for example, 1300 becomes 66836.
                if (dlEarfcn > 0) {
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
                // Band guessing runs only when activePlmn parses to a positive number.
                if (activePlmn != null && activePlmn.length() > 0 && AppUtil.parseNumber(activePlmn) > 0) {
                    // Guess the band from each carrier's GCI layout
                    bandGuess:
                    {
                        // && binds tighter than ||. PLMNs 311490 and 311870 enter only when the
                        // SIM operator name starts with the tested prefix, while 310120 and 312530
                        // enter on the PLMN alone. All four also need a GCI longer than four
                        // characters.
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
                            // inSprintEciRange marks ECIs from 123731968 to 195035135, or GCIs
                            // starting with "062"; several suffix rules below depend on it.
                            if (lteCi >= 123731968 && lteCi <= 195035135 || lteGci.startsWith("062")) {
                                inSprintEciRange = true;
                            } else {
                                inSprintEciRange = false;
                            }
                            if (!lteGci.startsWith("0FE") && !lteGci.startsWith("0FF")) {
                                isCsgCell = false;
                            } else {
                                isCsgCell = true;
                            }
                            // evenSiteDigit is true when the third GCI character is an even hex
                            // digit.
                            boolean evenSiteDigit;
                            if (lteGci.charAt(2) != '0' && lteGci.charAt(2) != '2' && lteGci.charAt(2) != '4' && lteGci.charAt(2) != '6'
                                    && lteGci.charAt(2) != '8' && lteGci.charAt(2) != 'A' && lteGci.charAt(2) != 'C' && lteGci.charAt(2) != 'E') {
                                evenSiteDigit = false;
                            } else {
                                evenSiteDigit = true;
                            }
                            lteGci.substring(3, 6);
                            // siteBase is GCI characters 3 to 5 read as hex, so 2304 corresponds
                            // to "900": "0A2900xx" qualifies and "0A28FFxx" does not.
                            int siteBase = Integer.parseInt(String.valueOf(lteGci.substring(3, 6)), 16);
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
                            // The even-digit rules apply only with siteBase at least 2304 and
                            // outside the CSG prefixes. Each one matches on the last two GCI
                            // characters.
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
                            // An odd third digit is taken as B41. When this GCI has no note, the
                            // note of the GCI 1331200 lower is copied and saved under this GCI, so
                            // later passes find it directly. %08X of a negative difference prints
                            // two's complement, e.g. -1 prints as "FFFFFFFF".
                            if (!evenSiteDigit) {
                                secondaryGci = String.format("%08X", lteCi - 1331200);
                                if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                    lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                    if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                        siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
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
                            // The 2018 layout preference applies only inside inSprintEciRange. A
                            // suffix missing from its table still leaves the block with no guess.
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
                            // Only the "11" suffix depends on inSprintEciRange here; the other
                            // five suffixes match regardless. The note fallback for these cells
                            // uses the GCI 1331200 higher.
                            if (lteGci.endsWith("0F") || lteGci.endsWith("10") || inSprintEciRange && lteGci.endsWith("11")
                                    || lteGci.endsWith("19") || lteGci.endsWith("1A") || lteGci.endsWith("1B")) {
                                secondaryGci = String.format("%08X", lteCi + 1331200);
                                if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                    lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                    if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                        siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                    }
                                }
                                lteBandGuess = 26;
                                lteBandLabel = "B26";
                                break bandGuess;
                            }
                            // Every remaining GCI under these PLMNs gets the note fallback at
                            // +1331200 and a guess from its suffix; a suffix not listed leaves no
                            // guess.
                            secondaryGci = String.format("%08X", lteCi + 1331200);
                            if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                    siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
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
                        // PLMNs 311490, 311870 and 311940 that reach this point skip all other
                        // carrier rules and go to the else branch at the end.
                        if (!"311490".equals(activePlmn) && !"311870".equals(activePlmn) && !"311940".equals(activePlmn)) {
                            // Under 310470 and 312190, the GCI prefix "018" uses +2560000 for the
                            // note fallback, while "01A" and "01B" use -2560000. Any other prefix
                            // leaves with no guess.
                            if (("310470".equals(activePlmn) || "312190".equals(activePlmn)) && lteGci != null && lteGci.length() > 4) {
                                providerName = "Shentel";
                                if (lteGci.startsWith("018")) {
                                    if (lteGci.endsWith("01") || lteGci.endsWith("02") || lteGci.endsWith("03")) {
                                        secondaryGci = String.format("%08X", lteCi + 2560000);
                                        if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                        lteBandGuess = 25;
                                        lteBandLabel = "B25";
                                    } else if (lteGci.endsWith("0D") || lteGci.endsWith("17") || lteGci.endsWith("21")) {
                                        secondaryGci = String.format("%08X", lteCi + 2560000);
                                        if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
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
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        }
                                    }
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("16") || lteGci.endsWith("20")) {
                                    secondaryGci = String.format("%08X", lteCi - 2560000);
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        }
                                    }
                                    lteBandGuess = 41;
                                    lteBandLabel = "B41\u00b2";
                                }
                                break bandGuess;
                            }
                            // PCI 498 to 503 under 310260 is tested before the GCI rules and
                            // splits at 501 into two labels.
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
                                inTmoTacRange = false;
                                // inTmoTacRange is true for TAC 11300–11399, 13400–13499,
                                // 13600–13699, 15700–15799 and 30000–49999; most suffix rules
                                // below depend on it.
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
                                // Some suffixes outside the TAC ranges break out with no guess.
                                // Because they come first, the later rules for the same suffixes
                                // never see those cells.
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
                                // The B5 suffixes match whatever the TAC.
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
                            if ("310410".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "AT&T";
                                // Under 310410, dual-band labels set both lteBandGuess and
                                // lteBandGuessAlt. When a measured band is known, the
                                // reconciliation after the block picks between them.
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
                            if ("311480".equals(activePlmn) && lteGci != null && lteGci.length() > 4) {
                                providerName = "Verizon";
                                // Under 311480 the note fallback tries two offsets in turn and
                                // keeps the first that finds a note. It runs only while this GCI
                                // has no note of its own.
                                if (lteGci.endsWith("0E") || lteGci.endsWith("18") || lteGci.endsWith("22") || lteGci.endsWith("2C")
                                        || lteGci.endsWith("36") || lteGci.endsWith("40")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 153600000);
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi - 76800000);
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 2;
                                    lteBandLabel = "B2";
                                } else if (lteGci.endsWith("0C") || lteGci.endsWith("16") || lteGci.endsWith("20") || lteGci.endsWith("2A")
                                        || lteGci.endsWith("34") || lteGci.endsWith("3E")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 76800000);
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 76800000);
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 4;
                                    lteBandLabel = "B4";
                                } else if (lteGci.endsWith("0D") || lteGci.endsWith("17") || lteGci.endsWith("21") || lteGci.endsWith("2B")
                                        || lteGci.endsWith("35") || lteGci.endsWith("3F")) {
                                    if (lteSiteNote == null || lteSiteNote.length() == 0) {
                                        secondaryGci = String.format("%08X", lteCi - 76800000);
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 76800000);
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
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
                                        lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                        if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                            siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                        } else {
                                            secondaryGci = String.format("%08X", lteCi + 153600000);
                                            lteSiteNote = siteNotes.getLteSiteNote(activePlmn, secondaryGci);
                                            if (lteSiteNote != null && lteSiteNote.length() > 0) {
                                                siteNotes.saveLteSiteNote(activePlmn, lteGci, null, lteSiteNote);
                                            }
                                        }
                                    }
                                    lteBandGuess = 13;
                                    lteBandLabel = "B13";
                                }
                                break bandGuess;
                            }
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
                            // Any other PLMN gets its name from the database. The lookup is
                            // skipped while the PLMN equals lastDataPlmn and lteProviderText holds
                            // at least 12 characters. The provider text built after this block
                            // always does ("\nProvider: " alone is 11 characters), so after one
                            // pass on a PLMN the lookup is not repeated until the PLMN changes.
                            if (!"31000".equals(activePlmn) && !"310000".equals(activePlmn)) {
                                if (activePlmn.equals(lastDataPlmn) && lteProviderText != null && lteProviderText.length() >= 12) {
                                    break bandGuess;
                                }
                                lteProviderText = providerDatabase.lookupValue("mccmnc", AppUtil.parseNumber(activePlmn));
                                if (lteProviderText != null && lteProviderText.length() > 0) {
                                    providerName = lteProviderText;
                                } else {
                                    providerName = carrierName;
                                }
                                lastDataPlmn = activePlmn;
                            } else {
                                // PLMNs 31000 and 310000 are replaced by the SIM operator code and
                                // its name.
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
                    // Site change tracking. The carrier rules leave the block before lastDataPlmn
                    // is set, so for them a PLMN change is seen here. The generic path has already
                    // stored lastDataPlmn, so for it only GCI changes reach this test.
                    if (lteGci != null && lteGci.length() > 4) {
                        validLteSite = true;
                        if (!activePlmn.equals(lastDataPlmn)) {
                            Log.d("SignalCheckProService", "PLMN changed: [" + lastDataPlmn + "] to [" + activePlmn + "]..");
                            if (lastDataPlmn != null && lastDataPlmn.length() > 4) {
                                caText = "";
                            }
                            // A new PLMN with a new GCI marks the cell as not yet known. Unless
                            // the EARFCN came from the API, it also clears the EARFCNs and the
                            // modem lines, so channel values from the old cell are not shown.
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
                                // A PLMN change with an unchanged GCI drops this pass's band
                                // result and marks the site invalid.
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
                            Log.d("SignalCheckProService", "PLMN same, GCI changed: [" + lastGci + "] to [" + lteGci + "]");
                            // caText is kept when moving from no GCI to the first one.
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
                    // Reconcile the measured band with the guess. A measured band that matches
                    // neither guess replaces the label. A measured band under a dual label
                    // replaces only its prefix, so "B4/B66²" with band 66 becomes "B66²".
                    // Otherwise lteBand takes the guess, which fills it in when no EARFCN was
                    // known.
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
                        lteProviderText = "\nProvider: " + providerName + " " + lteBandLabel + " (" + activePlmn + ")";
                    } else {
                        lteProviderText = "\nProvider: " + providerName + " (" + activePlmn + ")";
                    }
                } else {
                    validLteSite = false;
                    lteProviderText = "\nProvider: Identifying..";
                }
                lteEarfcnText = "";
                // -1 in dlEarfcn is an error marker and shows the root/busybox message.
                if (dlEarfcn == -1) {
                    lteEarfcnText = "\n(Error: No root/busybox)";
                } else if (dlEarfcn > 0) {
                    // UL is shown for 452.5 to 5925 MHz and DL for 462.5 to 5925 MHz. When the UL
                    // and DL channels are equal, a single UL/DL line replaces both. If neither
                    // frequency is in range, only the channel numbers are shown.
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
                // Timing advance is shown for 0 to 1282; anything else is stored as -1. For bands
                // 33 to 53, 19 is subtracted first, then adjust_lte_ta doubles the result. Each
                // unit is 78.07 m: TA 10 gives 780.7 m, shown as "781.0 m" or "0.49 mi".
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
                    // TA goes on a new line only when RSRQ, SNR and CQI are all shown; otherwise
                    // it follows them after a comma.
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
                // getBandwidth reports kHz, with Integer.MAX_VALUE meaning unavailable. 20000
                // shows as "20 MHz" and 1400 as "1.4 MHz"; anything under 1 MHz is left out.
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
                    // The note line ends with the last two GCI characters.
                    lteText += "\nNote: " + lteSiteNote + " [" + lteGci.substring(lteGci.length() - 2) + "]";
                } else if (!prefs.getBoolean("hide_blank_notes", false) && validLteSite && lteGci != null && lteGci.length() > 4) {
                    lteText += "\nNote: (None, click to add)";
                }
                lteText += lteNeighborText;
                ltePrefixText = "LTE: -" + lteRsrp + "  ";
                // The LTE meter is 160 minus the positive RSRP: 100 gives 60.
                meterLte = 160 - lteRsrp;
            } else {
                // With hidden data shown, the last LTE detail seen replaces the bare status.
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
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (!wifiManager.isWifiEnabled()) {
                wifiText = "Disabled";
                meterWifi = 0;
                wifiRssi = 0;
                wifiPrefixText = "";
            } else {
                wifiRssi = Math.abs(wifiManager.getConnectionInfo().getRssi());
                // An RSSI magnitude of 127 or more is treated as no connection.
                if (wifiRssi >= 127) {
                    wifiText = "No connection";
                    meterWifi = 0;
                    wifiPrefixText = "";
                } else if (sdkVersion < 27) {
                    wifiPrefixText = updateWifiInfo(wifiManager);
                } else {
                    // From API 27 the Wi-Fi details sit behind the location check. updateWifiInfo
                    // runs on grant and on denial alike, so only the toast differs.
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
            // On IWLAN (18), API 24+ uses the voice network type instead when it is above 0, and
            // the switch below shows that type.
            if (networkCode == 18 && sdkVersion >= 24) {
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
            // With no active signal the type is forced to 0, which shows "Connecting.." without
            // the connected prefix.
            if (!signalActive) networkCode = 0;
            if (signalActive) {
                connectedPrefix = "Connected to ";
            } else {
                connectedPrefix = "";
            }
            // Codes follow the TelephonyManager network types. connectionType groups them: 1 GSM
            // family, 2 CDMA 1x, 3 EV-DO family, 4 LTE and NR, 0 none or unknown.
            switch (networkCode) {
                case 0:
                    dataTech = "Connecting..";
                    connectedPrefix = "";
                    iconName = "blank";
                    connectionType = 0;
                    break;
                case 1:
                    dataTech = "GPRS";
                    iconName = "gprs";
                    connectionType = 1;
                    break;
                case 2:
                    dataTech = "EDGE";
                    iconName = "edge";
                    connectionType = 1;
                    break;
                case 3:
                    dataTech = "WCDMA";
                    iconName = "wcdma";
                    connectionType = 1;
                    break;
                case 4:
                    dataTech = "CDMA";
                    iconName = "cdma";
                    connectionType = 2;
                    break;
                case 5:
                    dataTech = "EV-DO Rev. 0";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case 6:
                    dataTech = "EV-DO Rev. A";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case 7:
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
                case 8:
                    dataTech = "HSDPA";
                    iconName = "hsdpa";
                    connectionType = 1;
                    break;
                case 9:
                    dataTech = "HSUPA";
                    iconName = "hsupa";
                    connectionType = 1;
                    break;
                case 10:
                    dataTech = "HSPA";
                    iconName = "hspa";
                    connectionType = 1;
                    break;
                case 11:
                    dataTech = "iDEN";
                    iconName = "blank";
                    connectionType = 1;
                    break;
                case 12:
                    dataTech = "EV-DO Rev. B";
                    iconName = "evdo";
                    connectionType = 3;
                    break;
                case 13:
                    dataTech = "LTE";
                    iconName = "lte";
                    connectionType = 4;
                    isLte = true;
                    break;
                case 14:
                    dataTech = "eHRPD";
                    iconName = "ehrpd";
                    connectionType = 3;
                    break;
                case 15:
                    dataTech = "HSPA+";
                    iconName = "hspap";
                    connectionType = 1;
                    break;
                case 16:
                    dataTech = "GSM";
                    iconName = "gsm";
                    connectionType = 1;
                    break;
                case 17:
                    dataTech = "TD-SCDMA";
                    iconName = "tdscdma";
                    connectionType = 1;
                    break;
                case 18:
                    dataTech = "IWLAN";
                    iconName = "iwlan";
                    // IWLAN stays in the LTE group when the LTE section found a signal this pass.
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
                case 20:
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
            // Color comes from the PLMN first, then from substrings of providerName. When a PLMN
            // and a provider name are both present but neither matches, providerColor keeps its
            // value from the previous pass.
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
            if (voiceProvider.contains("Sprint") || voiceProvider.contains("Shentel")) {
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
            // The band label is added to the title only while LTE is active.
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
            // An empty bottom line means every prefix was cleared, so "No connection" is shown
            // instead.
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
            // Location is added only when both coordinates are non-zero.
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
            // Raw tokens are listed from index 1 as C1, C2 and so on.
            for (int i = 1; i < signalParts.length; i++) {
                diagnosticsText += "C" + i + ": " + signalParts[i] + "\n";
            }
            rawNetworkType = telephonyManager.getNetworkType();
            diagnosticsText += "\n" + PermissionStatusUtil.describePermissions(getApplicationContext(), sdkVersion);
            diagnosticsText += "\ndbProviders: " + dbProviderCount + ", dbCache: " + dbCacheVersion + "*";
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
            if (notificationIconRes > 0) {
                diagnosticsText += "\nnIcon: " + getString(notificationIconRes);
            } else {
                diagnosticsText += "\nnIcon: N/A";
            }
            if (notificationIcon1xRes > 0) {
                diagnosticsText += "\nnIcon1x: " + getString(notificationIcon1xRes);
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
                diagnosticsText += AppUtil.parseNumber(modemOutputLines.get(1));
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
            // The TreeMap sorts preferences by key, so the listing order is stable. Any key
            // containing "password" has its value masked.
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
            // Wi-Fi calling is reported when either the adjusted or the raw network type is IWLAN.
            if (networkCode != 18 && rawNetworkType != 18) {
                broadcastIntent.putExtra("wifiCalling", false);
            } else {
                broadcastIntent.putExtra("wifiCalling", true);
                dataSuffix = "\nWi-Fi calling active";
            }
            // --- Alerts ---
            if (sdkVersion >= 26 && isLte && (sdkVersion < 28 || sdkVersion >= 28 && canPostNotification(notificationManager, channelLteBand))) {
                // lteBandHit is read before and after alertOnLteBand. A different value re-arms
                // the alert, so a new band match is announced even while matches continue.
                int previousBandHit = broadcastIntent.getIntExtra("lteBandHit", 0);
                if (alertOnLteBand(lteBand)) {
                    lteBandCount++;
                    int currentBandHit = broadcastIntent.getIntExtra("lteBandHit", 0);
                    Log.d("SignalCheckProService", "LTE Band HitNew[" + currentBandHit + "] LTE Band HitOld[" + previousBandHit + "]");
                    if (currentBandHit != previousBandHit) {
                        lteBandAlerted = false;
                    }
                    // The notification content is set once per run of matches; later passes only
                    // count and rebroadcast.
                    if (!lteBandAlerted) {
                        builderLteBand.q(R.drawable.signalcheckmono);
                        builderLteBand.u("LTE Band " + lteBand + " connection found");
                        builderLteBand.k("LTE Band " + lteBand + " Connection Found");
                        builderLteBand.j("Connected to " + providerName + " " + lteBandLabel + " " + lteGci);
                        builderLteBand.x(System.currentTimeMillis());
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
            if (sdkVersion >= 26 && isLte && (sdkVersion < 28 || sdkVersion >= 28 && canPostNotification(notificationManager, channelLteCustom))) {
                String customTrigger = prefs.getString("alertchan_made_ltecustom", "");
                String previousCustomHit = broadcastIntent.getStringExtra("lteCustomHit");
                if (alertOnLteCustom(customTrigger)) {
                    lteCustomCount++;
                    String currentCustomHit = broadcastIntent.getStringExtra("lteCustomHit");
                    // The custom alert is re-armed when its hit text changes.
                    if (!lteCustomAlerted || !previousCustomHit.equals(currentCustomHit)) {
                        builderLteCustom.q(R.drawable.signalcheckmono);
                        builderLteCustom.u("LTE Custom Alert: \"" + currentCustomHit + "\"");
                        builderLteCustom.k("LTE Custom Alert: \"" + currentCustomHit + "\"");
                        builderLteCustom.j("Connected to " + providerName + " " + lteBandLabel + " " + lteGci);
                        builderLteCustom.x(System.currentTimeMillis());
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
            // wasLte is set whenever LTE is seen and cleared here on the first pass without it, so
            // the lost alert fires once per loss. Any pass without a loss resets the lost state
            // and count.
            if (wasLte && !isLte) {
                wasLte = false;
                if (prefs.getBoolean("alert_ltelost_audio", false) || prefs.getBoolean("alert_ltelost_vibrate", false)
                        || sdkVersion >= 28 && canPostNotification(notificationManager, channelLteLost)) {
                    lteLostCount++;
                    if (lteLostAlerted) {
                        builderLteLost.v(null);
                        builderLteLost.s(null);
                    } else {
                        // Below API 26 the vibrate and audio preferences are applied here; from
                        // API 26 only the content is set.
                        if (sdkVersion < 26) {
                            if (prefs.getBoolean("alert_ltelost_vibrate", false)) {
                                builderLteLost.v(vibratePatternLteLost);
                                Log.d("SignalCheckProService", ">>> LTE Lost vibrate alert scheduled.");
                            } else {
                                builderLteLost.v(null);
                            }
                            if (prefs.getBoolean("alert_ltelost_audio", false)) {
                                builderLteLost.s(Uri.parse(prefs.getString("alert_ltelost_audio_tone", toneLteDefault)));
                                Log.d("SignalCheckProService", ">>> LTE Lost audio alert scheduled.");
                            } else {
                                builderLteLost.s(null);
                            }
                        }
                        // Content is set only from API 23.
                        if (sdkVersion >= 23) {
                            builderLteLost.q(R.drawable.signalcheckmono);
                            builderLteLost.u("LTE connection lost");
                            builderLteLost.k("LTE Connection Lost");
                            builderLteLost.j("Lost connection " + lastGci);
                            builderLteLost.x(System.currentTimeMillis());
                            Log.d("SignalCheckProService", ">>> LTE Lost alert scheduled.");
                        }
                        lteLostAlerted = true;
                    }
                    Log.d("SignalCheckProService", "ALERT: LTE signal lost (" + lteLostCount + ") did=" + lteLostAlerted);
                    lteLostIntent.setAction("com.tortario.signalcheck.LTElost");
                    sendBroadcast(lteLostIntent);
                }
            } else {
                builderLteLost.v(null);
                builderLteLost.s(null);
                lteLostAlerted = false;
                lteLostCount = 0;
            }
            // The 800 alert preferences default to on, unlike the lost alerts. While is800 holds,
            // the found broadcast goes out on every pass, but the content is set only on the
            // first.
            if (is800 && (prefs.getBoolean("alert_800_audio", true) || prefs.getBoolean("alert_800_vibrate", true)
                    || sdkVersion >= 28 && canPostNotification(notificationManager, channel800))) {
                found800Count++;
                if (alerted800Found) {
                    builder800Found.v(null);
                    builder800Found.s(null);
                } else {
                    if (sdkVersion < 26) {
                        if (prefs.getBoolean("alert_800_vibrate", true)) {
                            builder800Found.v(vibratePattern800);
                            Log.d("SignalCheckProService", ">>> 1x800 Found vibrate alert scheduled.");
                        } else {
                            builder800Found.v(null);
                        }
                        if (prefs.getBoolean("alert_800_audio", true)) {
                            builder800Found.s(Uri.parse(prefs.getString("alert_800_audio_tone", tone800Default)));
                            Log.d("SignalCheckProService", ">>> 1x800 Found audio alert scheduled.");
                        } else {
                            builder800Found.s(null);
                        }
                    }
                    if (sdkVersion >= 23) {
                        builder800Found.q(R.drawable.signalcheckmono);
                        builder800Found.u("Sprint 1X 800 connection found");
                        builder800Found.k("Sprint 1X 800 Connection Found");
                        builder800Found.j("Connected to " + providerName + " " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid);
                        builder800Found.x(System.currentTimeMillis());
                        Log.d("SignalCheckProService", ">>> 1x800 Found alert scheduled.");
                    }
                    alerted800Found = true;
                }
                Log.d("SignalCheckProService", "ALERT: 1x800 signal found (" + found800Count + ") did=" + alerted800Found);
                band800Intent.setAction("com.tortario.signalcheck.800");
                sendBroadcast(band800Intent);
            } else {
                builder800Found.v(null);
                builder800Found.s(null);
                alerted800Found = false;
                found800Count = 0;
            }
            // was800 is latched by the CDMA section and cleared here on the first pass without
            // 800.
            if (was800 && !is800) {
                was800 = false;
                if (prefs.getBoolean("alert_800Lost_audio", false) || prefs.getBoolean("alert_800Lost_vibrate", false)
                        || sdkVersion >= 28 && canPostNotification(notificationManager, channel800Lost)) {
                    lost800Count++;
                    if (alerted800Lost) {
                        builder800Lost.v(null);
                        builder800Lost.s(null);
                    } else {
                        if (sdkVersion < 26) {
                            if (prefs.getBoolean("alert_800Lost_vibrate", false)) {
                                builder800Lost.v(vibratePattern800Lost);
                                Log.d("SignalCheckProService", ">>> 1x800 Lost vibrate alert scheduled.");
                            } else {
                                builder800Lost.v(null);
                            }
                            if (prefs.getBoolean("alert_800Lost_audio", false)) {
                                builder800Lost.s(Uri.parse(prefs.getString("alert_800Lost_audio_tone", tone800Default)));
                                Log.d("SignalCheckProService", ">>> 1x800 Lost audio alert scheduled.");
                            } else {
                                builder800Lost.s(null);
                            }
                        }
                        if (sdkVersion >= 23) {
                            builder800Lost.q(R.drawable.signalcheckmono);
                            builder800Lost.u("Sprint 1X 800 connection lost");
                            builder800Lost.k("Sprint 1X 800 Connection Lost");
                            builder800Lost.j("Lost connection");
                            builder800Lost.x(System.currentTimeMillis());
                            Log.d("SignalCheckProService", ">>> 1x800 Lost alert scheduled.");
                        }
                        alerted800Lost = true;
                    }
                    Log.d("SignalCheckProService", "ALERT: 1x800 signal lost (" + lost800Count + ") did=" + alerted800Lost);
                    band800LostIntent.setAction("com.tortario.signalcheck.800Lost");
                    sendBroadcast(band800LostIntent);
                }
            } else {
                builder800Lost.v(null);
                builder800Lost.s(null);
                alerted800Lost = false;
                lost800Count = 0;
            }
            // The 5G found broadcast goes out on every pass while NR is active and the channel can
            // post.
            if (sdkVersion >= 29 && isNr && canPostNotification(notificationManager, channel5g)) {
                nrFoundCount++;
                if (!nrFoundAlerted) {
                    builder5gFound.q(R.drawable.t_5g);
                    builder5gFound.u("5G connection found");
                    builder5gFound.k("5G Connection Found");
                    builder5gFound.j("Connected to " + notificationTop);
                    builder5gFound.x(System.currentTimeMillis());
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
                if (sdkVersion >= 29 && canPostNotification(notificationManager, channel5g)) {
                    nrLostCount++;
                    if (nrLostAlerted) {
                        builder5gLost.v(null);
                        builder5gLost.s(null);
                    } else {
                        builder5gLost.q(R.drawable.signalcheckmono);
                        builder5gLost.u("5G connection lost");
                        builder5gLost.k("5G Connection Lost");
                        builder5gLost.j("Lost connection");
                        builder5gLost.x(System.currentTimeMillis());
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
            // The broadcast built above is sent only while signalActive is set; otherwise only
            // logCellRecords has run for this pass.
            if (signalActive) {
                broadcastIntent.putExtra("signalActive", true);
                broadcastIntent.putExtra("locLat", locationLatitude);
                broadcastIntent.putExtra("locLong", locationLongitude);
                logSubscriptions();
                updateNotifications();
                if (checkNewSite()) {
                    newSite = true;
                } else {
                    newSite = false;
                }
                broadcastManager.d(broadcastIntent);
            }
        }
    }
}

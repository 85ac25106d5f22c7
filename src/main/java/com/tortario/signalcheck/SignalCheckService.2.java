package com.tortario.signalcheck;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the latest radio readings between calls. The read methods overwrite a field only when the
 * new value passes its range check, so a field keeps its previous valid value when a cell reports
 * something out of range.
 */
public class SignalCheckService extends Service {

    String carrierName;
    String providerName;
    String operatorName;
    String operatorShortName;
    String simOperatorName;
    String bandText;
    String bslText;
    SiteLogger dataUsageTracker;
    ServiceHelper serviceHelper;
    String cellGlobalId;
    SharedPreferences prefs;
    PowerLow powerLow;
    NotificationChannel notificationChannel;
    TelephonyManager telephonyManager;
    String carrierName4;

    final int sdkVersion = Build.VERSION.SDK_INT;
    final String deviceName = Build.DEVICE;

    int evdoLevel2 = 0;
    int cdmaDbm = 0;

    String dataTech = "";

    int gsmAsu = 0;
    int gsmDbm = 0;
    int cdmaLevel = 0;

    /**
     * 999 marks "no reading yet". It falls outside every range check used before display or
     * logging (for example 44..140), so it is never shown as a real value.
     */
    int lteAsu = 999;
    int lteRsrp = 999;
    int lteRsrq = 999;
    int lteRssnr = 999;
    int lteCqi = 999;

    int lastCellId = -1;
    int lastLac = 0;

    String lteCellLabelAlt = "[No LTE]";
    boolean is800 = false;

    boolean isLte = false;

    int cdmaRssi = 0;
    int cdmaNid = 0;
    int cdmaBid = -1;
    int gsmLac = 0;
    int gsmCellId = 0;
    int evdoCellCount = 0;
    int gsmPsc = 0;

    String displayText1 = "";
    String cdmaDetail = "";
    String bandLabel2 = "";
    String networkTypeText = "Unknown";
    int evdoLevel1 = 0;
    String bandLabel = "";

    List<CellInfo> cellInfoList = null;
    String cellInfoSummary = "";
    boolean logsDisabled = true;
    int gsmSamples = 0;

    String wcdmaStatus = "[No WCDMA]";
    String wcdmaCellDump = "";
    int wcdmaMcc = 0;
    int wcdmaMnc = 0;
    String gsmStatus = "[No GSM]";
    String gsmDetails = "";

    boolean cdmaSiteFlag = false;
    String neighborSiteText = "";

    final List alertHistory = new ArrayList<>();
    String psc1 = "";

    String lastNrCells = "";
    int nrCellCount = 0;
    String nrStatusText = "";
    int nrMeterValue = 0;
    int nrMcc = 0;
    int nrMnc = 0;
    int nrPci = -1;
    long siteTime = -1L;
    String nrNciHex = "";
    int lastSiteRssi = -1;
    int nrArfcn = 0;
    int nrBand = 0;
    int nrAsu = 999;
    int nrSsRsrp = 999;
    int nrSsRsrq = 999;
    int nrSsSinr = 999;
    int nrCsiRsrp = 999;
    int nrCsiRsrq = 999;
    int nrCsiSinr = 999;
    String nrStatus = "";
    String nrShortLabel = "";
    String nr5gLabel = "5G-NR";

    double latitude = 0.0;
    double longitude = 0.0;
    double gpsSpeed = 0.0;
    double gpsBearing = 0.0;
    double gpsAccuracy = 0.0;

    String detailsLte = "";
    boolean alarmRunning = false;
    boolean nrRegistered = false;

    @TargetApi(17)
    private void readGsmCells()
    {
        if (sdkVersion >= 24 && cellInfoList != null)
        {
            try {
                gsmDetails = "";
                int flagCount = 0;
                for (int i = 0; i < cellInfoList.size(); i += 1) {

                    if (cellInfoList.get(i) instanceof CellInfoGsm) {
                        if (cellInfoList.get(i).isRegistered()) {
                            flagCount += 1;

                            try {
                                final CellInfoGsm gsm = (CellInfoGsm) cellInfoList.get(i);
                                final CellIdentityGsm identityGsm = gsm.getCellIdentity();
                                final CellSignalStrengthGsm gsmSs = gsm.getCellSignalStrength();

                                int plmnLac = identityGsm.getLac();
                                // LAC is accepted only in 1..65534, so 0 and 65535 leave the
                                // previous value.
                                if (plmnLac > 0 && plmnLac < 65535) {
                                    gsmLac = plmnLac;
                                }

                                int plmnGsmCellId = identityGsm.getCid();
                                // Integer.MAX_VALUE is the platform's "unavailable" value, so it
                                // is rejected along with 0.
                                if (plmnGsmCellId > 0 && plmnGsmCellId < Integer.MAX_VALUE) {
                                    gsmCellId = plmnGsmCellId;
                                }

                                final int plmnGsmPsc = identityGsm.getPsc();
                                // PSC is a 9-bit value, 0..511. It is shown as three hex digits,
                                // for example 300 becomes "12C".
                                if (plmnGsmPsc >= 0 && plmnGsmPsc <= 511) {
                                    gsmPsc = plmnGsmPsc;
                                    psc1 = String.format("%03X", gsmPsc);
                                }

                                int plmnGsmAsu = gsmSs.getAsuLevel();
                                plmnGsmAsu = Math.abs(plmnGsmAsu);
                                // ASU 99 means unknown, so only 1..98 is kept.
                                if (plmnGsmAsu > 0 && plmnGsmAsu < 99) {
                                    gsmAsu = plmnGsmAsu;
                                }
                                Log.d("SignalCheckProService", "gsmAsu calc: " + gsmAsu);

                                int plmnGsmDbm = gsmSs.getDbm();
                                // dBm is stored as a positive magnitude, for example -85 becomes
                                // 85. The logging rows negate it back.
                                plmnGsmDbm = Math.abs(plmnGsmDbm);
                                if (plmnGsmDbm > 0 && plmnGsmDbm < Integer.MAX_VALUE) {
                                    gsmDbm = plmnGsmDbm;
                                }

                                gsmSs.toString();
                                gsmDetails += "[R" + i + "]: " + identityGsm.toString() + "\n"
                                        + gsm.getCellSignalStrength().toString() + "\n\n";

                                gsmStatus += "[SSGsm OK][" + flagCount + "R]";
                            } catch (Exception ex1) {
                                Log.e("SignalCheckProService", "Exception reading CellInfoGsm information via API 17+.", ex1);
                                gsmStatus += "[SSGsm Exception]";
                            } catch (Error er1) {
                                Log.e("SignalCheckProService", "Error reading CellInfoGsm information via API 17+.", er1);
                                gsmStatus += "[SSGsm Error]";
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

    @TargetApi(17)
    private void readLteCells()
    {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
            cellInfoSummary = "";
            gsmSamples = 0;
            for (int i = 0; i < cellInfoList.size(); i += 1) {

                    if ((cellInfoList.get(i) instanceof CellInfoLte)) {
                        if (cellInfoList.get(i).isRegistered())
                        {
                            gsmSamples += 1;
                            try {

                                final CellInfoLte lte = (CellInfoLte) cellInfoList.get(i);
                                final CellSignalStrengthLte lteSs = lte.getCellSignalStrength();

                                int cvt1 = lteSs.getAsuLevel();
                                cvt1 = Math.abs(cvt1);
                                if (cvt1 > 0 && cvt1 < 99) {
                                    lteAsu = cvt1;
                                }

                                // getDbm is stored into lteRsrp first. On API 26+, a valid getRsrp
                                // below overrides it.
                                cvt1 = lteSs.getDbm();
                                cvt1 = Math.abs(cvt1);
                                if (cvt1 >= 44 && cvt1 <= 140) {
                                    lteRsrp = cvt1;
                                }

                                if (sdkVersion >= 26) {
                                    cvt1 = lteSs.getRsrp();
                                    cvt1 = Math.abs(cvt1);
                                    if (cvt1 >= 44 && cvt1 <= 140) {
                                        lteRsrp = cvt1;
                                    }

                                    cvt1 = lteSs.getRsrq();
                                    cvt1 = Math.abs(cvt1);
                                    // The RSRQ magnitude must be 3..20.
                                    if (cvt1 >= 3 && cvt1 <= 20) {
                                        lteRsrq = cvt1;
                                    }

                                    // RSSNR can be negative, so it is range-checked without abs.
                                    int cvt2 = lteSs.getRssnr();
                                    if (cvt2 > -200 && cvt2 < 300) {
                                        if (lteRssnr != 0) lteRssnr = cvt2;
                                    }

                                    cvt1 = lteSs.getCqi();
                                    cvt1 = Math.abs(cvt1);
                                    // CQI is accepted only in 1..15; 0 is rejected.
                                    if (cvt1 > 0 && cvt1 <= 15) {
                                        lteCqi = cvt1;
                                    }
                                }

                                lteSs.toString();
                                cellInfoSummary += "[R" + i + "]: " + lte.getCellSignalStrength().toString() + "\n\n";
                                lteCellLabelAlt += "[SSLte OK][" + gsmSamples + "R]";
                            } catch (Exception ex1) {
                                Log.e("SignalCheckProService", "Exception reading CellSignalStrengthLte information via API 17+.", ex1);
                                lteCellLabelAlt += "[SSLte Exception]";
                            } catch (Error er1) {
                                Log.e("SignalCheckProService", "Error reading CellSignalStrengthLte information via API 17+.", er1);
                                lteCellLabelAlt += "[SSLte Error]";
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e("SignalCheckProService", "Exception checking API 17 CellSignalStrengthLte... " + ex);
                lteCellLabelAlt += "[SSLte Exception]";
            }
        }
        else // either 'cellInfoList == null' or earlier than 7.0
        {
            lteCellLabelAlt += "[SSLte cInfo null or Pre-7.0]";
        }

    }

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

                                wcdmaMcc = identityWcdma.getMcc();
                                wcdmaMnc = identityWcdma.getMnc();

                                // Must be assigned before the dBm fallback below, which parses
                                // this text.
                                neighborSiteText = wcdmaSs.toString();

                                final int plmnWcdmaLac = identityWcdma.getLac();
                                if (plmnWcdmaLac > 0 && plmnWcdmaLac < 65535) {
                                    gsmLac = plmnWcdmaLac;
                                }

                                final int plmnWcdmaCellId = identityWcdma.getCid();
                                if (plmnWcdmaCellId > 0 && plmnWcdmaCellId < Integer.MAX_VALUE) {
                                    gsmCellId = plmnWcdmaCellId;
                                }

                                final int wcdmaPsc = identityWcdma.getPsc();
                                if (wcdmaPsc >= 0 && wcdmaPsc <= 511) {
                                    gsmPsc = wcdmaPsc;
                                    psc1 = String.format("%03X", gsmPsc);
                                }

                                int plmnWcdmaAsu = wcdmaSs.getAsuLevel();
                                plmnWcdmaAsu = Math.abs(plmnWcdmaAsu);
                                if (plmnWcdmaAsu > 0 && plmnWcdmaAsu < 99) {
                                    gsmAsu = plmnWcdmaAsu;
                                }

                                int plmnWcdmaDbm = wcdmaSs.getDbm();
                                plmnWcdmaDbm = Math.abs(plmnWcdmaDbm);
                                // The magnitude is accepted only in 1..119. Otherwise the value is
                                // parsed from the "ss=-" text of the signal strength string. For
                                // example, "ss=-95 ..." gives 95, and ASU = (113 - 95) / 2 = 9.
                                if (plmnWcdmaDbm > 0 && plmnWcdmaDbm < 120) {
                                    gsmDbm = plmnWcdmaDbm;
                                } else {
                                    // fall back to the "ss=-" value in the signal strength text
                                    final int wdbmi1 = neighborSiteText.indexOf("ss=-");
                                    // Any exception from the substring or parse steps is caught by
                                    // the per-cell catch below, which sets wcdmaStatus to the
                                    // exception tag.
                                    final String wSubstr = neighborSiteText.substring(wdbmi1 + 4);
                                    plmnWcdmaDbm = AppUtil.parseInt(wSubstr.substring(0, wSubstr.indexOf(" ")));
                                    gsmDbm = plmnWcdmaDbm;
                                    gsmAsu = (113 - gsmDbm) / 2;
                                }

                                // take the PLMN from the registered WCDMA cell

                                if (wcdmaMcc >= 200 && wcdmaMcc < 999
                                        && wcdmaMnc >= 10 && wcdmaMnc < 999) {
                                    // On API 24+ the WCDMA PLMN always replaces bandText. Below
                                    // that, it replaces only an empty, null, "0", "31000" or
                                    // "310000" value.
                                    if (sdkVersion >= 24
                                            || bandText == null || bandText.trim().isEmpty()
                                            || "0".equals(bandText)
                                            || "31000".equals(bandText) || "310000".equals(bandText)) {
                                        bandText = wcdmaMcc + "" + wcdmaMnc;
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

    @TargetApi(29)
    private void readNrCells() {
        if (sdkVersion >= 29 && cellInfoList != null) {

            final boolean isConnected = NrUtil.isNrConnected(telephonyManager);
            // nrRegistered is only ever set to true here, never back to false. alarmRunning is set
            // from the connection state and forced true again below when a valid SS-RSRP exists.
            if (isConnected) {
                alarmRunning = true;
                nrRegistered = true;
            } else {
                alarmRunning = false;
            }

            try {

                lastNrCells = "";
                nrCellCount = 0;

                nrStatus = "[No NR]";
                for (int i = 0; i < cellInfoList.size(); i += 1) {
                    if (cellInfoList.get(i) instanceof CellInfoNr) {
                        try {
                            final CellInfoNr nr = (CellInfoNr) cellInfoList.get(i);
                            final CellSignalStrengthNr nrSs   = (CellSignalStrengthNr) nr.getCellSignalStrength();
                            final CellIdentityNr       nrIdent = (CellIdentityNr) nr.getCellIdentity();

                            // parse and assign all currently available nci data
                            nrMcc = AppUtil.parseInt(nrIdent.getMccString());
                            nrMnc = AppUtil.parseInt(nrIdent.getMncString());
                            nrPci = nrIdent.getTac();
                            siteTime = nrIdent.getNci();
                            // Nine hex digits cover the 36-bit NCI; 4660 formats as "000001234".
                            nrNciHex = String.format("%09X", siteTime);
                            lastSiteRssi = nrIdent.getPci();
                            nrArfcn = nrIdent.getNrarfcn();
                            bandText = nrMcc + "" + nrMnc;

                            // signal strength values
                            int nrs = 0;

                            nrs = nrSs.getAsuLevel();
                            nrs = Math.abs(nrs);
                            // For NR, ASU 0 is accepted, and the upper limit is 97.
                            if (nrs >= 0 && nrs <= 97) {
                                nrAsu = nrs;
                            }

                            // The getDbm value is a fallback. A valid getSsRsrp on the next step
                            // overrides it, so the order matters.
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

                            nrs = nrSs.getSsSinr();
                            // SINR can be negative, so it is range-checked without abs. SS-SINR
                            // allows -23..40, while CSI-SINR below allows only -23..23.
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


                            // 3279165 is the largest NR-ARFCN. Out-of-range values become -1, so
                            // the band lookup below is skipped.
                            if (nrArfcn < 0 || nrArfcn > 3279165) nrArfcn = -1;

                            nrSs.toString();
                            lastNrCells += "[R" + i + "]: " + nr.getCellSignalStrength().toString() + "\n\n";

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


                // All display text is built only from a valid SS-RSRP magnitude. The meter is 160
                // minus the magnitude: -100 dBm gives 60, and the 44..140 range gives 20..116.
                if (nrSsRsrp >= 44 && nrSsRsrp <= 140) {
                    alarmRunning = true;
                    String api29simpl1 = "SS-RSRP: -" + nrSsRsrp + " dBm";
                    nrShortLabel = "5G: -" + nrSsRsrp + "  ";
                    nrMeterValue = 160 - nrSsRsrp;

                    nrStatusText = (nrAsu >= 0 && nrAsu <= 97 ? api29simpl1 + " (" + nrAsu + " asu)" : api29simpl1)
                            + (nrSsRsrq >= 3 && nrSsRsrq <= 20 ? "\nSS-RSRQ: -" + nrSsRsrq + " dB" : "")
                            + (nrSsSinr >= -23 && nrSsSinr <= 40 ? ", SS-SINR: " + nrSsSinr + " dB" : "")
                            + (nrCsiRsrp >= 44 && nrCsiRsrp <= 140 ? "\nCSI-RSRP: -" + nrCsiRsrp + " dBm" : "")
                            + (nrCsiRsrq >= 3 && nrCsiRsrq <= 20 ? "\nCSI-RSRQ: -" + nrCsiRsrq + " dB" : "")
                            + (nrCsiSinr >= -23 && nrCsiSinr <= 23 ? ", CSI-SINR: " + nrCsiSinr + " dB" : "");

                    if (nrArfcn >= 0) {
                        nrBand = NrArfcnUtils.arfcnToBand(nrArfcn);
                        if (nrBand > 0) {
                            carrierName += " n" + nrBand;
                            nr5gLabel = "5G-NR " + NrArfcnUtils.bandToLabel(nrBand);
                        }
                    }

                    if (nrMcc >= 200 && nrMcc < 999 && nrMnc >= 10 && nrMnc < 999) {

                        nrStatusText += "\nProvider: " + carrierName + " (" + nrMcc + "" + nrMnc + ")";

                    }

                    // 68719476735 is 2^36 - 1, the largest 36-bit NCI.
                    nrStatusText += (siteTime >= 0 && siteTime <= 68719476735L) ? "\nNCI: " + nrNciHex + ", " : "";
                    // The upper limit 1007 is the largest NR PCI.
                    nrStatusText += (lastSiteRssi >= 0 && lastSiteRssi <= 1007) ? "PCI: " + lastSiteRssi : "";
                    nrStatusText += (nrPci >= 0 && nrPci != Integer.MAX_VALUE) ? ", TAC: " + nrPci : "";
                    // Zero is excluded here, although the band lookup above accepts an ARFCN of 0.
                    if (nrArfcn > 0) {
                        nrStatusText += "\nDL ARFCN: " + nrArfcn + " (" + NrArfcnUtils.arfcnToFrequencyMhz(nrArfcn) + " MHz)";
                    }

                } else { // no valid SS-RSRP reading
                    nrShortLabel = "";
                    nrMeterValue = 0;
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
     * Always returns false. When "log_sites" is on (default off), it may write up to three
     * independent rows: CDMA, GSM and LTE. Each row has its own conditions.
     */
    private boolean logCdmaLast() {

        if (prefs.getBoolean("log_sites", false))
        {
            // Also requires cdmaSiteFlag. Stored magnitudes are negated back, so a level of 85 is
            // saved as -85.
            if (cdmaLevel > 0 && cdmaRssi > 0) {
                if (cdmaSiteFlag) {
                    SiteLogger.CdmaSiteRow ssRow = new SiteLogger.CdmaSiteRow();

                    ssRow.lastTime = System.currentTimeMillis();
                    // The offset of the default time zone at that instant, in milliseconds,
                    // including daylight saving.
                    ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                    ssRow.deviceLatitude = this.gpsSpeed;
                    ssRow.deviceLongitude = this.gpsBearing;
                    ssRow.deviceAccuracy = this.gpsAccuracy;

                    ssRow.provider = this.carrierName4;
                    ssRow.sid = this.cdmaRssi;
                    ssRow.nid = this.cdmaNid;
                    ssRow.bid = this.cdmaBid;
                    ssRow.latitude = this.latitude;
                    ssRow.longitude = this.longitude;
                    ssRow.bsl = this.bslText;
                    ssRow.sprint800 = (this.is800) ? 1 : 0;
                    ssRow.rssi = this.cdmaLevel * -1;

                    this.dataUsageTracker.saveCdmaSite(ssRow, null);
                }
            }

            // bandText must be longer than three characters, and gsmLac and evdoCellCount must
            // both be positive.
            if (gsmDbm > 0 && bandText != null && bandText.length() > 3 && gsmLac > 0 && evdoCellCount > 0) {
                boolean logSite = false;
                try {
                    // The PLMN must parse to more than 20000; "310260" passes. A parse failure
                    // only skips this row and logs a warning.
                    int plmn = AppUtil.parseInt(bandText);
                    logSite = (plmn > 20000);
                } catch (Exception ex1) {
                    Log.w("SignalCheckProService", "Invalid MCC-MNC [" + bandText + "], not logging GSM");
                }
                if (logSite) {

                    SiteLogger.GsmSiteRow ssRow = new SiteLogger.GsmSiteRow();

                    ssRow.lastTime = System.currentTimeMillis();
                    ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                    ssRow.deviceLatitude = this.gpsSpeed;
                    ssRow.deviceLongitude = this.gpsBearing;
                    ssRow.deviceAccuracy = this.gpsAccuracy;

                    ssRow.provider = this.providerName;
                    ssRow.plmn = this.bandText;
                    ssRow.lac = this.gsmLac;
                    ssRow.cid = this.evdoCellCount;
                    ssRow.connectionType = this.dataTech;
                    ssRow.rssi = gsmDbm * -1;
                    ssRow.psc = this.gsmPsc;
                    this.dataUsageTracker.saveGsmSite(ssRow, null);
                }
            }

            // This row is written only when logsDisabled is false.
            if (this.isLte && lteRsrp > 0 && bandText != null && bandText.length() > 3 && ! logsDisabled)
            {
                // Accepts a cellGlobalId longer than four characters. Otherwise it falls back to a
                // cell with lastCellId >= 0 and lastLac > 0, but only when "log_missing_gci" is on
                // (default off).
                boolean validCellId = (this.cellGlobalId != null && this.cellGlobalId.length() > 4)
                        || (this.lastCellId >= 0 && this.lastLac > 0
                        && prefs.getBoolean("log_missing_gci", false));

                // A lastLac of 0 is tolerated unless "log_missing_tac" is turned off (default on).
                if (validCellId && (this.lastLac > 0 || prefs.getBoolean("log_missing_tac", true)))
                {
                    boolean logSite = false;
                    try {
                        int plmn = AppUtil.parseInt(bandText);
                        logSite = (plmn > 20000);
                    } catch (Exception ex1) {
                        Log.w("SignalCheckProService", "Invalid MCC-MNC [" + bandText + "], not logging LTE ");
                    }
                    if (logSite)
                    {
                        SiteLogger.LteSiteRow ssRow = new SiteLogger.LteSiteRow();

                        ssRow.lastTime = System.currentTimeMillis();
                        ssRow.lastTimeOffset = TimeZone.getDefault().getOffset(ssRow.lastTime);

                        ssRow.deviceLatitude = this.gpsSpeed;
                        ssRow.deviceLongitude = this.gpsBearing;
                        ssRow.deviceAccuracy = this.gpsAccuracy;

                        ssRow.userNote = this.detailsLte;

                        // bandLabel must be non-null here. A non-empty label is appended to the
                        // provider name after a space.
                        if (this.bandLabel.length() > 0) {
                            ssRow.provider = this.providerName + " " + this.bandLabel;
                        } else {
                            ssRow.provider = this.providerName;
                        }

                        ssRow.plmn = this.bandText;
                        ssRow.gci = this.cellGlobalId;
                        ssRow.tac = this.lastCellId;
                        ssRow.pci = this.lastLac;
                        ssRow.dlChannel = this.evdoLevel1;
                        // Converts the stored magnitude back to dBm, so 105 becomes -105.
                        ssRow.rsrp = lteRsrp * -1;

                        this.dataUsageTracker.saveLteSite(ssRow, null);
                    }
                }
            }
        }

        return false;
    }

}

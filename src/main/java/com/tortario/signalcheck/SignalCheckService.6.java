package com.tortario.signalcheck;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.splunk.mint.Mint;

/**
 * Listens for phone state callbacks and broadcasts the resulting signal status.
 */

public class SignalCheckService extends Service {

    static final String LOG_TAG = "SignalCheckProService";
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String deviceBrand = Build.BRAND;
    String radioVersion = Build.RADIO;
    String callStatusText = "", callStatusHint = "";
    int cdmaDbm = 0, cdmaSignal = 0;
    String dataTech = "";
    int evdoDbm = 0, lteLevel = 0, cdmaLevel = 0, evdoLevel = 0;
    int lteRsrp = 999;
    boolean signalActive = false, is800 = false, isLte = false, callsDisabled = false, gsmCallsDisabled = false,
            inCall = false;
    int cdmaRssi = 0, cdmaEcio2 = 0;
    String cdmaDetail = "", bandLabel2 = "", ecioText;
    int bestWifiRssi = 999;
    String dataConnectionState = "Unknown",
    dataActivityStatus = "Unknown";
    int cellCountSample = 0, cellTypeCode = 0;
    String bandLabel = "", lteLabel = "LTE", cellInfo, cellInfoDetail = "";
    int lastCellSample = 0;
    String caBandwidthText = "";
    int nrBand = 0;
    int minRsrq = 999;
    String nr5gLabel = "5G-NR";
    String providerName, carrierName;
    boolean alarmRunning = false;
    String hintText, bslText;
    String[] bandNames;
    String appName, lastStatus = "", alertText = "";
    int alertLevel = 0, alertRepeat = 0;
    String alertCategory = "", alertGroup = "";
    String locationText, carrierName4,
            networkType, lastNetworkType, extraInfo, bandText;
    int networkCode;
    SharedPreferences prefs;

    Intent broadcastIntent;
    a.l.a.a_2 broadcaster;

    // Notifications
    androidx.core.app.g.d cdmaMeter, builder1x;
    int cdmaLastValue, cdma1xIconRes;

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
        return null;
    }

    private class SignalStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    callStatusHint = "";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    callStatusHint = "\nTelephone call in progress";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = false;
                    callStatusHint = "\nTelephone call incoming";
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDataActivity(int direction) {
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
            broadcaster.d(broadcastIntent);
        }

        @Override
        public void onDataConnectionStateChanged(int connectionState) {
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
            broadcaster.d(broadcastIntent);
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            int serviceState = state.getState();
            caBandwidthText = "";
            if ((sdkVersion >= 28) && (state.getCellBandwidths().length > 1))
                if (prefs.getBoolean("show_lte_ca", false)) {
                    caBandwidthText = "\n" + state.getCellBandwidths().length +
                            "xCA: ";
                    for (int x = 0; x < state.getCellBandwidths().length; ++x) {
                        if (x == 0) {
                            caBandwidthText += state.getCellBandwidths()[x] / 1000;
                        } else {
                            caBandwidthText += "+" + state.getCellBandwidths()[x] / 1000;
                        }
                    }
                    caBandwidthText += " MHz";
                }
            // Ignore repeated states unless a connection is still being set up
            if (serviceState != bestWifiRssi || "Connecting..".equals(dataTech)) {
                bestWifiRssi = serviceState;
            } else {
                return;
            }
            switch (serviceState) {
                case ServiceState.STATE_IN_SERVICE:
                    // Normal in-service
                    ecioText = "IN_SERVICE";
                    signalActive = true;
                    callStatusText = "";
                    callsDisabled = false;
                    gsmCallsDisabled = false;
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", true);
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    ecioText = "EMERGENCY_ONLY";
                    signalActive = true;
                    callStatusText = "\nEmergency calls only";
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    if (isLte) {
                        ecioText = "OUT_OF_SERVICE";
                        signalActive = true;
                        callStatusText = "\nTelephone calls unavailable";
                        callsDisabled = true;
                        gsmCallsDisabled = false;
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", false);
                        networkType = state.getOperatorNumeric();
                        locationText = state.getOperatorAlphaLong();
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
                        switch (evdoDbm) {
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                ecioText = "OUT_OF_SERVICE";

                                signalActive = true;
                                callStatusText = "\nTelephone calls unavailable";
                                callsDisabled = false;
                                gsmCallsDisabled = true;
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
                            default:
                                ecioText = "OUT_OF_SERVICE";
                                // We never have a data connection -- full wipe
                                dataTech = "No mobile connection";
                                // Zero everything out
                                networkCode = 999;
                                cellInfo = "";
                                carrierName4 = "-";
                                cdmaRssi = 0;
                                cdmaEcio2 = 0;
                                bandText = "";
                                lastNetworkType = "";
                                extraInfo = "";
                                providerName = "-";
                                cdmaLevel = 0;
                                lteLevel = 0;
                                evdoLevel = 0;
                                lteRsrp = 0;
                                minRsrq = 0;
                                is800 = false;
                                isLte = false;
                                callsDisabled = false;
                                gsmCallsDisabled = false;
                                signalActive = false;
                                cellCountSample = 0;
                                cellTypeCode = 0;
                                lastCellSample = 0;
                                bandLabel = "";
                                lteLabel = "LTE";
                                alarmRunning = false;
                                nrBand = 0;
                                nr5gLabel = "5G-NR";
                                cellInfoDetail = "";

                                callStatusText = "\nTelephone calls unavailable";
                                networkType = state.getOperatorNumeric();
                                locationText = state.getOperatorAlphaLong();
                                alertGroup = lastStatus = appName;

                                cdmaMeter.r(cdmaLastValue, 999);
                                cdmaMeter.h(0);
                                builder1x.r(cdma1xIconRes, 999);
                                alertRepeat = 0;
                                alertLevel = 0;
                                bslText = null;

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
                                broadcastIntent.putExtra("nrLabel", nr5gLabel);
                                broadcastIntent.putExtra("callsAvailable", false);
                                break;
                        }
                    }
                    break;
                case ServiceState.STATE_POWER_OFF:
                    // Radio intentionally set to OFF
                    ecioText = "POWER_OFF";
                    dataTech = "Mobile radio disabled";
                    // Zero everything out
                    networkCode = 999;
                    cellInfo = "";
                    carrierName4 = "-";
                    cdmaRssi = 0;
                    cdmaEcio2 = 0;
                    bandText = "";
                    lastNetworkType = "";
                    extraInfo = "";
                    providerName = "-";
                    cdmaLevel = 0;
                    lteLevel = 0;
                    evdoLevel = 0;
                    lteRsrp = 0;
                    minRsrq = 0;
                    is800 = false;
                    isLte = false;
                    callsDisabled = false;
                    gsmCallsDisabled = false;
                    signalActive = false;
                    cellCountSample = 0;
                    cellTypeCode = 0;
                    lastCellSample = 0;
                    bandLabel = "";
                    lteLabel = "LTE";
                    alarmRunning = false;
                    nrBand = 0;
                    nr5gLabel = "5G-NR";
                    cellInfoDetail = "";

                    callStatusText = "\nTelephone calls unavailable";
                    networkType = state.getOperatorNumeric();
                    locationText = state.getOperatorAlphaLong();
                    alertGroup = lastStatus = appName;

                    cdmaMeter.r(cdmaLastValue, 999);
                    cdmaMeter.h(0);
                    builder1x.r(cdma1xIconRes, 999);
                    alertRepeat = 0;
                    alertLevel = 0;
                    bslText = null;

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
                    broadcastIntent.putExtra("nrLabel", nr5gLabel);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
                default:
                    Log.w(LOG_TAG, "ServiceState changed: UNKNOWN (" + serviceState + "), isLte=" + isLte);
                    ecioText = "UNKNOWN (" + serviceState + ")";
                    signalActive = true;
                    callStatusText = "\nUnknown ServiceState [" + serviceState + "]";
                    broadcastIntent.putExtra("signalActive", true);
                    broadcastIntent.putExtra("callsAvailable", false);
                    break;
            }
            if (serviceState != ServiceState.STATE_OUT_OF_SERVICE && serviceState != ServiceState.STATE_POWER_OFF) {
                networkType = state.getOperatorNumeric();
                locationText = state.getOperatorAlphaLong();
                if (carrierName4 != null) {
                    Mint.addExtraData("provider1x", carrierName4);
                } else {
                    Mint.addExtraData("provider1x", "NULL");
                }
            }
            broadcastIntent.putExtra("is800", is800);
            if ((carrierName4 == null) || (carrierName4.length() == 0))
                carrierName4 = "-";
            broadcastIntent.putExtra("textViewNetworkValue", cellInfo + dataTech);
            alertText = dataTech + " (" + providerName + ")";
            if (is800) {
                alertCategory = "1X 800 (" +
                        carrierName4 + ")";
            } else {
                alertCategory = "1xRTT (" + carrierName4 + ")";
            }
            checkNoSignalAlert();
            updateNotifications();
            updateWidget();
            broadcaster.d(broadcastIntent);
        }
    }

}

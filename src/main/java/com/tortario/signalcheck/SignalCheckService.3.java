package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignalCheckService extends Service {

	static final String TAG = "SignalCheckProService";

	String providerName;
	androidx.core.app.g.d cdmaMeter;
	androidx.core.app.g.d builder5gLost;
	androidx.core.app.g.d builder1x;
	androidx.core.app.g.d builder5gFound;
	androidx.core.app.g.b_2 bigTextStyle;
	androidx.core.app.g.d builderLteLost;
	androidx.core.app.g.d builder800Found;
	androidx.core.app.g.d builder800Lost;
	String notifType;
	androidx.core.app.g.d alertBuilder;
	int gsmSignalLevel;
	int cellSignalLevel;
	String lastNetworkType;
	int cdma1xLastValue;
	int cdma1xIconRes;
	int networkCode;
	String bslText;
	int iconLevel;
	int iconLevel1x;
    SharedPreferences prefs;
	String carrierName;
	String carrierName2;
	String carrierName3;
	androidx.core.app.g.d builderLteBand;
	androidx.core.app.g.d builderLteCustom;
	String carrierName4;
	NotificationManager notificationManager;

    final int sdkVersion = Build.VERSION.SDK_INT;
    final String osRelease = Build.VERSION.RELEASE;
	final String deviceBrand = Build.BRAND;
	final String deviceModel = Build.MODEL;
	String radioVersion = Build.RADIO;
	String callStatusText = "";
	String callStatusHint = "";
	int cdma1xLevel = 0;
	int evdoLevel2 = 0;
	int cdmaDbm = 0;
	int lteLevel = 0;
	int cdmaSignal = 0;
	String dataTech = "";
	int connectionType = 0;
	int gsmLevel = 0;
	int cdmaLevel = 0;
	int evdoLevel = 0;
	int lteRsrp = 999;
	String lteInfoText = "";
	boolean signalActive = false;
	boolean gsmCallsDisabled = false;
	boolean is800 = false;
	boolean isLte = false;
	boolean suppress1xIcon = false;
	String cellInfo = "";
	String displayText1 = "";
	String cdma1xInfo = "";
	String dataConnectionState = "Unknown";
	int cellCountSample = 0;
	boolean cdmaSiteFlag = false;
	final List alertHistory = new ArrayList();
	int nrMeterValue = 0;
	int minRsrq = 999;
	boolean alwaysShowMain = false;
	String details1x = "";
	String detailsGsm = "";
	String detailsLte = "";
	boolean alarmRunning = false;
	String alertText = "";
	String lastStatus = "";
	boolean alerted800Found = false;
	boolean alerted800Lost = false;
	boolean alertActive = false;
	int alertLevel = 0;
	int alertCount = 0;
	int alertRepeat = 0;
	int alertTimeout = 0;
	int alertFlags = 0;
	String bandLabel2 = "";
	String alertCategory = "";
	String alertTag = "";
	String alertAction = "";
	String alertTitle = "";
	String alertBody = "";
	String alertText2 = "";
	int alertId = 0;
	String alertGroup = "";
	boolean dexNoticeShown = false;
	String dataSuffix = "";
	boolean locationEnabled = false;
	boolean locationAlertOn = false;
	int locationInterval = 0;
	int locationRetry = 0;
	int locationCount = 0;
	boolean fiveGLostAlerted = false;
	boolean cellScanEnabled = false;
	int fiveGLostState = 0;
	int fiveGFoundState = 0;

	@SuppressLint("NewApi")
	private void updateNotifications() {

        // A non-numeric stored value throws here, before any alert or icon is posted in this pass.
        gsmSignalLevel = Integer.parseInt(prefs.getString("notification_priority", "0"));
        cellSignalLevel = Integer.parseInt(prefs.getString("notification_visibility", "1"));
        // special visibility setting: secret visibility, minimum priority while the keyguard is locked
        if (cellSignalLevel == 47 && sdkVersion >= 16) {
            cellSignalLevel = -1;
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
            if (isKeyguardLocked) {
                //Always override when locked!
                gsmSignalLevel = -2;
            }
        }
        alertGroup = prefs.getString("notification_colors", "connection");
        // The color is picked before the no-signal reset further down, so it reflects the
        // connection type from before this pass. Unknown settings fall back to 0.
        if ("provider".equals(alertGroup)) {
            if (!TextUtils.isEmpty(providerName)) {
                alertId = locationCount;
            } else {
            	alertId = 0;
			}
        } else if ("connection".equals(alertGroup)) {
            if (connectionType == 0 ) {
				alertId = Color.parseColor("#9d9e9d"); //darker gray match NA with no signal icon too
            } else if (connectionType == 2 || "GSM".equals(dataTech) || "GPRS".equals(dataTech) || "EDGE".equals(dataTech)) {
                alertId = Color.parseColor("#00dede"); //light blue for 2G
            } else if (connectionType == 4 || "LTE".equals(dataTech)) {
                alertId = Color.parseColor("#9d00ff"); //purple for lte
            } else {
                alertId = Color.parseColor("#47d600"); //bright green for CDMA
			}
        } else {
            alertId = 0;
        }

        // One failing alert skips the alerts after it in this block. The exception is only logged,
        // and the main and 1X icons below are still updated.
        try {
            if (alertFlags == 1) {
                notificationManager.notify(R.integer.notif_alert_nosignal, alertBuilder.b());
                Log.i(TAG, "ALERTING NO SIGNAL: " + alertBuilder.toString());
                alertActive = true;
            }
            if (alertCount == 1) {
				// When LTE lost fires, alertLevel is cleared, so the 800-found delay below does
				// not apply in this pass.
				alertLevel = 0;
                notificationManager.notify(R.integer.notif_alert_ltelost, builderLteLost.b());
            }
            if (alertTimeout == 1) {
                // Clearing this means that 800 lost and 800 found are never both posted in one
                // pass; lost wins.
                alertRepeat = 0;
                //small delay before alerting 800 lost if we're already alerting on LTE lost
                if (alertLevel == 1 || alertCount == 1) {
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            notificationManager.notify(R.integer.notif_alert_800lost, builder800Lost.b());
                            alerted800Lost = true;
                        }
                    }, 4000);

                } else {
                    notificationManager.notify(R.integer.notif_alert_800lost, builder800Lost.b());
                    alerted800Lost = true;
                }
            }
			if (locationInterval == 1) {
				notificationManager.notify(R.integer.notif_alert_lteband, builderLteBand.b());
				locationEnabled = true;
			}
			if (locationRetry == 1) {
				notificationManager.notify(R.integer.notif_alert_ltecustom, builderLteCustom.b());
				locationAlertOn = true;
			}
			if (fiveGLostState == 1) {
				// 5G lost
				fiveGFoundState = 0;
				notificationManager.notify(R.integer.notif_alert_5glost, builder5gLost.b());
				fiveGLostAlerted = true;
			}
			if (fiveGFoundState == 1) {
				// 5G found
				notificationManager.notify(R.integer.notif_alert_5gfound, builder5gFound.b());
				cellScanEnabled = true;
			}
            if (alertRepeat == 1) {
                if (alertLevel == 1) {
                    //delay found 800 alert while LTE lost is alerting
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            notificationManager.notify(R.integer.notif_alert_800found, builder800Found.b());
                            alerted800Found = true;
                        }
                    }, 4000);
                } else {
                    notificationManager.notify(R.integer.notif_alert_800found, builder800Found.b());
                    alerted800Found = true;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "EXCEPTION firing Alert: " + ex);
        }

        boolean selfDedup = false;
        if (connectionType == 2 && !isLte && prefs.getBoolean("status_icon_hideduplicate1X", false) && prefs.getBoolean("status_icon1X_enabled", false)) {
            //optionally hide duplicate main notification icon, if both main and 1X icons are enabled
            selfDedup = true;
        }
        // alwaysShowMain keeps the main icon even when both the main and 1X icons are enabled. The
        // 1X block then drops its own icon instead, so only one of the two is shown.
        if (alwaysShowMain || (prefs.getBoolean("status_icon_enabled", true) && !selfDedup)) {
            if (isDexModeLimited()) {
                // The limited-mode notice reuses the main id and is posted once. It is posted
                // again only after a pass outside that mode clears the flag.
                if (dexNoticeShown == false) {
                    cdmaMeter.k("SignalCheck Pro");
					cdmaMeter.j("Samsung DeX mode active; notifications limited");
                    cdmaMeter.p(gsmSignalLevel);
					cdmaMeter.t(null);
                    cdmaMeter.q(R.drawable.signalcheckmono);
                    cdmaMeter.w(cellSignalLevel);
                    Log.d(TAG, "Samsung DeX mode active; notifications limited");
                    notificationManager.notify(R.integer.notif_main, cdmaMeter.b());
                    dexNoticeShown = true;
                }
            } else {
                dexNoticeShown = false;
                if (!signalActive) {
                    // This is stored in the field, so later passes and the icon choice below treat
                    // the device as having no connection.
                    connectionType = 0;
                }
                //signal level shown by the main icon
                if ((isLte || (connectionType == 4)) && lteLevel > 0) {
                    iconLevel = lteRsrp;
                } else if ((alarmRunning || (connectionType == 4)) && nrMeterValue > 0) {
                    iconLevel = minRsrq;
                } else if ((connectionType == 1) && (cdmaDbm > 0)) {
                    iconLevel = gsmLevel;
                } else if ((connectionType == 2) && (cdma1xLevel > 0)) {
                    iconLevel = cdmaLevel;
                } else if ((connectionType == 3) && (evdoLevel2 > 0)) {
                    iconLevel = evdoLevel;
                } else {
                    iconLevel = 999;
                }
                //main icon style
                alertTag = prefs.getString("status_icon_style", "<unset>");
				alertText2 = prefs.getString("status_icon_ltetype", "band");
				String extraDetails = "";
                if ("type".equals(alertTag)) {
                    if (networkCode >= 1 && networkCode <= 20) {
                        if (isLte && cellCountSample > 0 && "frequency".equals(alertText2)) {
                            // Drawable names are built from data and resolved at runtime. A label
                            // such as "X-Y" becomes "t_ltexy". If no such drawable exists,
                            // getIdentifier returns 0.
                            cdma1xLastValue = getResources().getIdentifier("t_lte" + EarfcnTable.bandLabel(cellCountSample).toLowerCase().replace("-",""), "drawable", "com.tortario.signalcheck");
						} else {
                            if (isLte && cellCountSample > 0) {
                                cdma1xLastValue = getResources().getIdentifier("t_lte" + cellCountSample, "drawable", "com.tortario.signalcheck");
                            } else {
                                cdma1xLastValue = getResources().getIdentifier("t_" + bandLabel2, "drawable", "com.tortario.signalcheck");
                            }
                        }
                    } else {
                        cdma1xLastValue = R.drawable.na;
                    }
                    // The icon is already chosen at this point, so this only affects later passes.
                    if (networkCode < 1) networkCode = 999;
                    cdmaMeter.q(cdma1xLastValue);
                } else if ("dbm".equals(alertTag)) {
                    // Only 1..139 have icons. Values 1..39 share dbm39, so a reading of 105
                    // resolves to "dbm105", and 0, negatives, above 139 and 999 show na.
                    if (iconLevel > 0 && iconLevel <= 139) {
                        if (iconLevel > 0 && iconLevel < 40) {
                            cdma1xLastValue = R.drawable.dbm39;
                        } else {
                            cdma1xLastValue = getResources().getIdentifier("dbm" + iconLevel, "drawable", "com.tortario.signalcheck");
                        }
                    } else {
                        cdma1xLastValue = R.drawable.na;
                    }
                    cdmaMeter.q(cdma1xLastValue);
                } else if ("typedbm".equals(alertTag)) {
                    if (bandLabel2.equals("blank")) {
                        cdma1xLastValue = R.drawable.icon_td_dbm;
					} else {
						if (isLte && cellCountSample > 0 && "frequency".equals(alertText2)) {
                            cdma1xLastValue = getResources().getIdentifier("icon_td_lte" + EarfcnTable.bandLabel(cellCountSample).toLowerCase().replace("-", ""), "drawable", "com.tortario.signalcheck");
                        } else {
                            if (isLte && cellCountSample > 0) {
                                cdma1xLastValue = getResources().getIdentifier("icon_td_lte" + cellCountSample, "drawable", "com.tortario.signalcheck");
                            } else {
                                cdma1xLastValue = getResources().getIdentifier("icon_td_" + bandLabel2, "drawable", "com.tortario.signalcheck");
                            }
                        }
                    }
                    cdmaMeter.r(cdma1xLastValue, iconLevel);
                } else {
                    cdma1xLastValue = getResources().getIdentifier("icon_bars_" + bandLabel2, "drawable", "com.tortario.signalcheck");
                    cdmaMeter.r(cdma1xLastValue, iconLevel);
                }
                cdmaMeter.k(alertText);
                cdmaMeter.h(alertId);
                cdmaMeter.j(lastStatus);
                cdmaMeter.p(gsmSignalLevel);
				cdmaMeter.w(cellSignalLevel);
                if (prefs.getBoolean("notification_show_expanded", true)) {
                    // BSL stays hidden unless geocode_cdma_hide is explicitly false, since it
                    // defaults to true.
                    if (bslText != null && cdmaSiteFlag && !prefs.getBoolean("geocode_cdma_hide", true)) {
                        extraDetails = "\nBSL: " + bslText;
					}
                    bigTextStyle = new androidx.core.app.g.b_2();
                    cdmaMeter.t(bigTextStyle);
                    // Each section is prepended, so the final order is 1X, then GSM, then BSL,
                    // e.g. "\n1X: a\nGSM: b\nBSL: c".
                    if (detailsGsm != null && detailsGsm.length() > 0) {
						extraDetails = "\nGSM: " + detailsGsm + extraDetails;
                    }
                    if (details1x != null && details1x.length() > 0) {
						extraDetails = "\n1X: " + details1x + extraDetails;
                    }
                    if (isLte) {
						if (detailsLte != null && detailsLte.length() > 0) {
                            lteInfoText = lteInfoText + "\nLTE: " + detailsLte;
                        }
						bigTextStyle.h(lastStatus + callStatusText + callStatusHint + lteInfoText + extraDetails + "\nMobile Data Connection: " + dataConnectionState + dataSuffix);
                    } else {
						bigTextStyle.h(lastStatus + callStatusText + callStatusHint + extraDetails + "\nMobile Data Connection: " + dataConnectionState + dataSuffix);
					}
                } else {
					cdmaMeter.t(null);
                }

                //no valid icon (Android 6+) = do not display
                if (sdkVersion < 23 || cdmaMeter.b().getSmallIcon() != null) {
                    notificationManager.notify(R.integer.notif_main, cdmaMeter.b());
                }
            }
        } else {
            // Hiding the main icon removes any notice or icon already posted under the main id.
            notificationManager.cancel(R.integer.notif_main);
        }
        //1x icon
        if (!isDexModeLimited() && !gsmCallsDisabled && !suppress1xIcon && (!isLte || cdma1xLevel > 0) && prefs.getBoolean("status_icon1X_enabled", false) && (!alwaysShowMain || !selfDedup)) {
            if (cdma1xLevel > 0) {
                iconLevel1x = cdmaLevel;
            } else {
                iconLevel1x = 999;
            }
            // With no active signal, the 1X icon always shows "no reading", even if an old level
            // is stored.
            if (!signalActive)
                iconLevel1x = 999;
            //1x icon style
            alertAction = prefs.getString("status_icon1X_style", "<unset>");
            // The 800 flag wins over the carrier-name prefix. A null carrier name falls back to
            // 1xrtt.
            if (is800) {
				alertCategory = "1x800";
            } else if (carrierName4 != null && carrierName4.startsWith("Sprint Airave")) {
				alertCategory = "air1x";
			} else {
				alertCategory = "1xrtt";
            }
            if ("type".equals(alertAction)) {
                cdma1xIconRes = getResources().getIdentifier("t_" + alertCategory, "drawable", "com.tortario.signalcheck");
            } else if ("typedbm".equals(alertAction)) {
                cdma1xIconRes = getResources().getIdentifier("icon_td_" + alertCategory, "drawable", "com.tortario.signalcheck");
            } else if ("dbm".equals(alertAction)) {
                if (iconLevel1x > 0 && iconLevel1x <= 139) {
                    if (iconLevel1x > 0 && iconLevel1x < 40) {
                        cdma1xIconRes = R.drawable.dbm39;
                    } else {
                        cdma1xIconRes = getResources().getIdentifier("dbm" + iconLevel1x, "drawable", "com.tortario.signalcheck");
                    }
                } else {
                    cdma1xIconRes = R.drawable.na;
                }
                cdmaMeter.q(cdma1xIconRes);
            } else {
                cdma1xIconRes = getResources().getIdentifier("icon_bars_" + alertCategory, "drawable", "com.tortario.signalcheck");
            }
            builder1x.r(cdma1xIconRes, iconLevel1x);
            builder1x.h(alertId);
            builder1x.k(alertTitle);
            builder1x.j(alertBody);
            builder1x.p(gsmSignalLevel);
			builder1x.w(cellSignalLevel);
            // An unresolved icon leaves any earlier 1X notification in place, because it is
            // neither replaced nor cancelled.
            if (sdkVersion >= 23 && builder1x.b().getSmallIcon() == null) {
                Log.d(TAG, "Notification icon is null on Android 6+, skipping!");
            } else {
                notificationManager.notify(R.integer.notif_1x, builder1x.b());
            }
        } else {
            notificationManager.cancel(R.integer.notif_1x);
        }
    }

}

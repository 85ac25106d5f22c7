/*
 * Widget provider whose updateWidget builds one RemoteViews layout and pushes it to every widget
 * of this provider by component name, so the appWidgetIds passed to onUpdate go unused. The click
 * target comes from the "widget_action" preference: five values send a broadcast to a receiver
 * class, "hiddenMenu" sends a broadcast with the SECRET_CODE action, and any other value, the
 * default "openApp" included, opens SignalCheckActivity. updateWidget is static, so other code can
 * refresh the widget with just a Context and an AppWidgetManager.
 */
package com.tortario.signalcheck;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetUtil extends AppWidgetProvider {
    /**
     * Copied once from MyApplication.sdkVersion when this class is first loaded.
     */
    public static final int sdkVersion = MyApplication.sdkVersion;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Any exception from updateWidget is dropped, so a failed update leaves the widget as it
        // was.
        try {
            updateWidget(context, appWidgetManager);
        } catch (Exception e) {
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
        Intent intent;
        PendingIntent pendingIntent;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetgray_layout);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        // widgetServiceOff is hidden on every update.
        remoteViews.setViewVisibility(R.id.widgetServiceOff, View.GONE);
        // The preference is read again for each comparison, always with the default "openApp", so
        // a missing value falls through to the last branch.
        if (prefs.getString("widget_action", "openApp").equals("resetConnection")) {
            intent = new Intent(context, SignalCheckReset.class);
            if (sdkVersion >= 23) {
                // API 23 and above accept FLAG_IMMUTABLE; older versions get FLAG_UPDATE_CURRENT.
                // The reset and shortcut targets are receivers.
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (prefs.getString("widget_action", "openApp").equals("data")) {
            intent = new Intent(context, ShortcutData.class);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (prefs.getString("widget_action", "openApp").equals("debug")) {
            intent = new Intent(context, ShortcutDebug.class);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (prefs.getString("widget_action", "openApp").equals("radioInfo")) {
            intent = new Intent(context, ShortcutRadioInfo.class);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (prefs.getString("widget_action", "openApp").equals("bandMode")) {
            intent = new Intent(context, ShortcutBandMode.class);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (prefs.getString("widget_action", "openApp").equals("hiddenMenu")) {
            // An implicit broadcast: the intent names only the action and an android_secret_code
            // URI, with no receiver class.
            String INITIATION_SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";
            String MY_SECRET_CODE = "IOTHIDDENMENU";
            Uri uri = Uri.parse("android_secret_code://" + MY_SECRET_CODE);
            Intent startIntent = new Intent(INITIATION_SECRET_CODE_ACTION, uri);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            // Only this branch uses getActivity, since its target is an activity.
            intent = new Intent(context, SignalCheckActivity.class);
            if (sdkVersion >= 23) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        try {
            // A SecurityException gives the "denied" toast and any other exception the "not
            // available" one; either way the widget is still pushed below, without a new click
            // target.
            remoteViews.setOnClickPendingIntent(R.id.sc_widget, pendingIntent);
        } catch (SecurityException e) {
            Toast.makeText(context.getApplicationContext(), "Widget action selected was denied. Please check Preferences.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), "Widget action selected is not available. Please check Preferences.", Toast.LENGTH_LONG).show();
        }
        ComponentName componentName = new ComponentName(context, WidgetUtil.class);
        // Applies to every instance of this provider in one call.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }
}

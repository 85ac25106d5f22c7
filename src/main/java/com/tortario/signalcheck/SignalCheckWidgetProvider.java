/*
 * Builds one RemoteViews for the widget, hides its service-off view and attaches a tap action
 * picked from the "widget_action" preference: a connection reset, one of four shortcut receivers,
 * a secret-code broadcast or, by default, the main activity. updateWidget is public and static, so
 * it can be used outside onUpdate. The views are pushed by ComponentName, so every placed instance
 * gets the same layout and action whatever ids onUpdate receives.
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
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SignalCheckWidgetProvider extends AppWidgetProvider {

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetgray_layout);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        remoteViews.setViewVisibility(R.id.widgetServiceOff, View.GONE);

        PendingIntent action = null;

        // The preference is read again for each test; "openApp", a missing key or any unknown
        // value reaches the final else.
        if(prefs.getString("widget_action", "openApp").equals("resetConnection")){
            // Every branch uses request code 0; the intents differ in target class or action, so
            // their PendingIntents stay distinct. FLAG_IMMUTABLE states the mutability that
            // Android 12 and later require.
            action = PendingIntent.getBroadcast(context, 0, new Intent(context, SignalCheckReset.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else if(prefs.getString("widget_action", "openApp").equals("data")){
            action = PendingIntent.getBroadcast(context, 0, new Intent(context, ShortcutData.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else if(prefs.getString("widget_action", "openApp").equals("debug")){
            action = PendingIntent.getBroadcast(context, 0, new Intent(context, ShortcutDebug.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else if(prefs.getString("widget_action", "openApp").equals("radioInfo")){
            action = PendingIntent.getBroadcast(context, 0, new Intent(context, ShortcutRadioInfo.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else if(prefs.getString("widget_action", "openApp").equals("bandMode")){
            action = PendingIntent.getBroadcast(context, 0, new Intent(context, ShortcutBandMode.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else if(prefs.getString("widget_action", "openApp").equals("hiddenMenu")){
            // An implicit broadcast addressed by the secret-code action and URI, not by a class in
            // this app.
            Intent onClickIntent = new Intent(Telephony.Sms.Intents.SECRET_CODE_ACTION, Uri.parse("android_secret_code://IOTHIDDENMENU"));
            action = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            action = PendingIntent.getActivity(context, 0, new Intent(context, SignalCheckActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // A failure here only shows a toast; the views are still pushed below, without a click
        // action.
        try {
            remoteViews.setOnClickPendingIntent(R.id.sc_widget, action);
        }
        catch(SecurityException e){
            Toast.makeText(context.getApplicationContext(), "Widget action selected was denied. Please check Preferences.", Toast.LENGTH_LONG).show();
        }
        catch(Exception e){
            Toast.makeText(context.getApplicationContext(), "Widget action selected is not available. Please check Preferences.", Toast.LENGTH_LONG).show();
        }

        ComponentName comp = new ComponentName(context, SignalCheckWidgetProvider.class);
        appWidgetManager.updateAppWidget(comp, remoteViews);
    }


    /**
     * Catches everything so a failed update is logged instead of crashing the provider.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidget(context, appWidgetManager);
        } catch (Exception e) {
            Log.e("SignalCheckProWdgtPvdr", "########## Widget update failed!", e);
        }
    }

}

package com.tortario.signalcheck;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

/**
 * Application class. It keeps the app-wide state that the activities, the service and the
 * receivers share: whether the main screen is visible, whether the app's services may be started
 * now, and whether the app has been exited from its menu.
 */
public class MyApplication extends Application {
    public static final String tag = "SignalCheckProApp";
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * True from the service's onCreate or the main screen's onResume until exitApp, so receivers
     * may start and stop services right away; otherwise they only store the setting.
     */
    public static boolean servicesAllowed = false;
    /**
     * True after exitApp, and in a process where the app has not started yet; there is then no
     * running service that a disabled setting would leave behind.
     */
    public static boolean appExited = true;
    public static boolean locationServiceRunning = false;
    private static boolean activityVisible = false;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    // The app is active while its screen is shown or its services are allowed to run
    public static boolean isAppActive() {
        return activityVisible || servicesAllowed;
    }

    // Whether the given service of this app is running now
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    // Called when the background service is created
    public static void initialize() {
        servicesAllowed = true;
        appExited = false;
    }

    // Called when the main screen resumes: services are allowed again, and the location service
    // flag follows the service's real state
    public static void refreshServices() {
        initialize();
        locationServiceRunning = isServiceRunning(appContext, SignalCheckLocService.class);
    }

    // Called by exitApp once the services are stopped
    public static void releaseServices() {
        servicesAllowed = false;
        appExited = true;
        locationServiceRunning = false;
    }
}

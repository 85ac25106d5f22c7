/*
 * Stand-in for the Android permission library's PermissionManager (com.intentfilter.androidpermissions
 * is not on Maven Central). checkPermissions reports granted at once, on the caller's thread, when
 * every permission is held; otherwise it asks for the missing ones through PermissionsActivity:
 * started directly while the app is in the foreground, or from a notification (built from
 * notificationSettings) when it is not, and reports the answer on the main thread. Requests for the
 * same permissions share one open prompt (keeping the latest listener of each class, so a caller that
 * asks on every pass does not pile up listeners); permissions denied for good ("don't ask again")
 * are reported denied at once, as the system would refuse them without a dialog.
 */
package com.intentfilter.androidpermissions;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PermissionManager {
    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }

    static final String CHANNEL_ID = "permission_requests";
    static final String NOTIFICATION_TAG = "permission_request";
    private static PermissionManager instance;

    private final Context context;
    // Open requests by request code, and the permissions each one asks for
    private final Map<Integer, List<PermissionRequestListener>> listeners = new HashMap<>();
    private final Map<TreeSet<String>, Integer> openRequests = new HashMap<>();
    private final TreeSet<String> deniedForGood = new TreeSet<>();
    private int lastRequestCode;
    public NotificationSettings notificationSettings = new NotificationSettings.Builder().build();

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context.getApplicationContext());
        }
        return instance;
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        TreeSet<String> missing = new TreeSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        if (isDeniedForGood(missing)) {
            DeniedPermissions denied = new DeniedPermissions();
            for (String permission : missing) {
                denied.add(new DeniedPermission(permission, false));
            }
            listener.onPermissionDenied(denied);
            return;
        }
        int requestCode;
        synchronized (this) {
            Integer open = openRequests.get(missing);
            if (open != null) {
                List<PermissionRequestListener> waiting = listeners.get(open);
                for (int i = waiting.size() - 1; i >= 0; i--) {
                    if (waiting.get(i).getClass() == listener.getClass()) {
                        waiting.remove(i);
                    }
                }
                waiting.add(listener);
                return;
            }
            requestCode = ++lastRequestCode;
            List<PermissionRequestListener> waiting = new ArrayList<>();
            waiting.add(listener);
            listeners.put(requestCode, waiting);
            openRequests.put(missing, requestCode);
        }
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(PermissionsActivity.EXTRA_REQUEST_CODE, requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isInForeground()) {
            context.startActivity(intent);
        } else {
            showNotification(intent, requestCode);
        }
    }

    // Called by PermissionsActivity once the user has answered
    void onRequestAnswered(int requestCode, DeniedPermissions denied) {
        List<PermissionRequestListener> waiting;
        synchronized (this) {
            waiting = listeners.remove(requestCode);
            openRequests.values().remove(requestCode);
            for (DeniedPermission permission : denied) {
                if (!permission.shouldShowRationale()) {
                    deniedForGood.add(permission.getPermission());
                }
            }
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_TAG, requestCode);
        if (waiting == null) {
            return;
        }
        for (PermissionRequestListener listener : waiting) {
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
    }

    private synchronized boolean isDeniedForGood(TreeSet<String> permissions) {
        return deniedForGood.containsAll(permissions);
    }

    private static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private void showNotification(Intent intent, int requestCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Permission requests",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationSettings settings = notificationSettings;
        CharSequence title = settings.title != 0 ? context.getText(settings.title)
                : context.getApplicationInfo().loadLabel(context.getPackageManager());
        CharSequence message = settings.message != 0 ? context.getText(settings.message)
                : "Tap to grant the permissions the app needs";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(settings.smallIcon != 0 ? settings.smallIcon : android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (settings.color != 0) {
            builder.setColor(ContextCompat.getColor(context, settings.color));
        }
        manager.notify(NOTIFICATION_TAG, requestCode, builder.build());
    }
}

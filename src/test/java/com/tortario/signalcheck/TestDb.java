package com.tortario.signalcheck;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.intentfilter.androidpermissions.PermissionManager;

import org.robolectric.util.ReflectionHelpers;

// Test helper: drops the process-wide singletons (the database helpers, the permission manager and the
// local broadcast manager), so each test opens the files and registers the receivers of its own app.
final class TestDb {
    static void reset() throws Exception {
        for (Class<?> helper : new Class<?>[]{SiteDatabaseHelper.class, BslDbHelper.class, ScpDatabase.class, PermissionManager.class}) {
            ReflectionHelpers.setStaticField(helper, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}

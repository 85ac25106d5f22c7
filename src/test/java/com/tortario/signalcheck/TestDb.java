package com.tortario.signalcheck;

import java.lang.reflect.Field;

// Test helper: drops the database helpers' singletons, so each test opens the files of its own app.
final class TestDb {
    static void reset() throws Exception {
        for (Class<?> helper : new Class<?>[]{SiteDatabaseHelper.class, BslDbHelper.class, ScpDatabase.class}) {
            Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

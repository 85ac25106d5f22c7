/*
 * Stand-in for the permission library's notification settings (the library is not on Maven
 * Central): how PermissionManager's notification looks when it must ask from the background.
 * Resource ids; 0 means the default (the app's name as title, a plain message, a system icon).
 */
package com.intentfilter.androidpermissions;

public class NotificationSettings {
    public int title;       // string resource id
    public int message;     // string resource id
    public int smallIcon;   // drawable resource id
    public int color;       // color resource id

    public static class Builder {
        private final NotificationSettings settings = new NotificationSettings();

        public NotificationSettings build() {
            return settings;
        }
    }
}

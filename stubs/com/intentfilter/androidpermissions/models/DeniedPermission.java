/*
 * Stand-in for the permission library's DeniedPermission (the library is not on Maven Central):
 * one permission the user refused, and whether the system would still show a rationale for it.
 */
package com.intentfilter.androidpermissions.models;

public class DeniedPermission {
    private final String permission;
    private final boolean shouldShowRationale;

    public DeniedPermission(String permission, boolean shouldShowRationale) {
        this.permission = permission;
        this.shouldShowRationale = shouldShowRationale;
    }

    public String getPermission() {
        return permission;
    }

    // False once the user chose "don't ask again": the request is then refused without a dialog
    public boolean shouldShowRationale() {
        return shouldShowRationale;
    }

    @Override
    public String toString() {
        return permission + (shouldShowRationale ? "" : " (permanently)");
    }
}

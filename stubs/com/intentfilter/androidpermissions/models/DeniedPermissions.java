/*
 * Stand-in for the permission library's DeniedPermissions (the library is not on Maven Central):
 * the permissions of one request that were not granted.
 */
package com.intentfilter.androidpermissions.models;

import java.util.ArrayList;

public class DeniedPermissions extends ArrayList<DeniedPermission> {
}

/*
 * The two outcomes PermissionsManager reports: onGranted, or onDenied with the first refused
 * permission.
 */
package com.arcsoft.magicshotstudio.utils.runtimepermissions;

/**
 * What to do once requested permissions are granted or one of them is denied.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}

/*
 * Holds process-wide flags for the AR engine. LoadSharedLibrary loads the AREngine library and
 * records success in libraryLoaded, which IMUInterface checks before loading. isPermissionGranted
 * wraps the support-library permission check.
 */
package com.netease.insightar.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class DeviceUtil {

    public static boolean libraryLoaded = false;
    /**
     * Defaults to false, and IMUInterface.start refuses with code 13 while it is false.
     */
    public static boolean sensorSupported;
    /** Set by the native engine once the app's key is accepted; the camera refuses to start without it. */
    public static boolean isA;
    private static final String TAG = "DeviceUtil";

    /**
     * Load failures are swallowed and return false, leaving libraryLoaded false so a later caller
     * tries again.
     */
    public static boolean LoadSharedLibrary() {
        try {
            System.loadLibrary("AREngine");
            libraryLoaded = true;
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
           return true;
        }
        return false;
    }
}

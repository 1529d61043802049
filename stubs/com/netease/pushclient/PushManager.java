/*
 * Stand-in for the NetEase push SDK's PushManager (its push server is not rebuilt here): init answers
 * success at once and keeps the app's context for the local alarms; the service and the
 * sound/vibrate/repeat-protect switches shape the notifications that PushClientReceiver posts.
 */
package com.netease.pushclient;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String errorMessage);
    }

    static Context context;
    static boolean serviceStarted;
    static boolean sound;
    static boolean vibrate;
    static boolean repeatProtect;

    public static void init(Context ctx, PushManagerCallback callback) {
        context = ctx.getApplicationContext();
        log("init");
        callback.onInitSuccess();
    }

    public static void setEnableDebug(boolean enable) {
        log("debug " + enable);
    }

    public static void startService() {
        serviceStarted = true;
        log("service started");
    }

    public static void enableSound(boolean enable) {
        sound = enable;
        log("sound " + enable);
    }

    public static void enableVibrate(boolean enable) {
        vibrate = enable;
        log("vibrate " + enable);
    }

    public static void enableRepeatProtect(boolean enable) {
        repeatProtect = enable;
        log("repeat protect " + enable);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("permission result " + requestCode);
    }

    static void log(String msg) {
        Log.i(TAG, msg);
    }
}

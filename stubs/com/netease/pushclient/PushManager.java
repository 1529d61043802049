/*
 * Stand-in for the NetEase push SDK's PushManager (its push server is not rebuilt here): init answers
 * success at once and keeps the app's context for the local alarms; starting the service hands the app
 * its device id once, as the SDK would; the sound/vibrate/repeat-protect switches shape the
 * notifications that PushClientReceiver posts.
 */
package com.netease.pushclient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";

    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String errorMessage);
    }

    static Context context;
    private static String devId;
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
        log("service started");
        if (devId == null) {
            devId = UUID.randomUUID().toString();
            context.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID).setPackage(context.getPackageName())
                    .putExtra(PushClientReceiver.EXTRA_DEVID, devId));
        }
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

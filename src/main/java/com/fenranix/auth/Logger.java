package com.fenranix.auth;

import android.util.Log;

/**
 * The SDK's log: level 0 error, 1 warning, 2 debug, 3 verbose. Messages above the level the game
 * set when initialising the SDK are left out.
 */
public class Logger {
    private static final String TAG = "IcanSDK";
    private int level = 3;

    public void setLevel(int level) {
        this.level = level;
    }

    public void showLog(int level, String message) {
        if (level > this.level) {
            return;
        }
        switch (level) {
            case 0:
                Log.e(TAG, message);
                break;
            case 1:
                Log.w(TAG, message);
                break;
            case 2:
                Log.d(TAG, message);
                break;
            default:
                Log.v(TAG, message);
        }
    }
}

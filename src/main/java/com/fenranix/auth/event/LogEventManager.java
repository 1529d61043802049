package com.fenranix.auth.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The SDK's analytics events. The analytics service is not part of this program: events are written
 * to the log.
 */
public class LogEventManager {
    private static final String TAG = "LogEventManager";

    public LogEventManager(Context context) {
    }

    public void logUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public void registerEvent(String method) {
        Log.i(TAG, "register by " + method);
    }

    public void loginEvent(String method) {
        Log.i(TAG, "login by " + method);
    }

    public void logEvent(String name, Bundle data) {
        Log.i(TAG, name + " " + data);
    }
}

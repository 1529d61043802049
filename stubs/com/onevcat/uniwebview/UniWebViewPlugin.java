/*
 * Stand-in for the UniWebView Unity plug-in (outside code that is not rebuilt here): the instance and
 * the four lifecycle calls the main activity hands on, each only logged, as no web view is open.
 */
package com.onevcat.uniwebview;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class UniWebViewPlugin {
    private static final String TAG = "UniWebViewPlugin";
    private static final UniWebViewPlugin INSTANCE = new UniWebViewPlugin();

    public static UniWebViewPlugin Instance() {
        return INSTANCE;
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}

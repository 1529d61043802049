/*
 * Sends a URL as plain text through an ACTION_SEND intent addressed only to the FACEBOOK_PACKAGE
 * app, and starts it from the activity that onCreate stored. getInst lazily creates one shared
 * instance. onCreate must run before shareToFacebook, because the share uses that stored activity.
 * When the app is missing, the share is only logged as a warning and nothing else happens.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shares links by intent to the Facebook app.
 */
public class FacebookPlugin implements IFacebookPlugin {
    private static final String TAG = "FacebookPlugin";
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static FacebookPlugin inst;
    private Activity activity;

    public static FacebookPlugin getInst() {
        if (inst == null) {
            inst = new FacebookPlugin();
        }
        return inst;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    /**
     * A share by intent brings no result back, so there is nothing to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void shareToFacebook(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .setPackage(FACEBOOK_PACKAGE);
        // setPackage limits the intent to that one app, so a device without it throws
        // ActivityNotFoundException instead of showing a chooser.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "the Facebook app is not installed");
        }
    }
}

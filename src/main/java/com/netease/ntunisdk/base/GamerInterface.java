/*
 * The activity's permission, intent, lifecycle, back-press, configuration and activity-result
 * events, handed to the channel SDK with one method per event. SdkBase implements each one by
 * logging it, and also passes configuration changes to its agreement popup.
 */
package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The activity events the main activity hands on to the channel SDK.
 */
public interface GamerInterface {
    void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void handleOnNewIntent(Intent intent);

    void handleOnPause();

    void handleOnResume();

    void handleOnStart();

    void handleOnRestart();

    void handleOnStop();

    void handleOnBackPressed();

    void handleOnConfigurationChanged(Configuration newConfig);

    void handleOnActivityResult(int requestCode, int resultCode, Intent data);
}

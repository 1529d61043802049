package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Facebook plug-in, which AndroidPlugin finds by name so that builds without it still start.
 */
public interface IFacebookPlugin {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void shareToFacebook(String url);
}

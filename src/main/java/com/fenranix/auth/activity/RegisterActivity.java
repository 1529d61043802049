package com.fenranix.auth.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.fragment.AccountRegisterFragment;

/**
 * Hosts the register screen, turned as the SDK was initialised: 0 landscape, otherwise portrait.
 */
public class RegisterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(SuperSDKManager.screenOrientation == 0
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new AccountRegisterFragment()).commit();
        }
    }
}

package com.fenranix.auth.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.fragment.AccountRegisterFragment;
import com.fenranix.auth.model.callback.ErrorInfo;

/**
 * Hosts the register screen, turned as the SDK was initialised: 0 landscape, otherwise portrait.
 * Back gives the sign-in up and reports it as a failure.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SuperSDKManager.mSuperSDKCallback.onFail(new ErrorInfo("-1", getString(R.string.login_cancelled), this));
    }
}

package com.fenranix.auth.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;

public class WecanUtil {
    private static final String PLAY_SERVICES = "com.google.android.gms";

    /**
     * The device's advertising id, which Google Play services give out; it stays empty, as this
     * program does not read it.
     */
    public static String googleAAID = "";

    /**
     * @return true when Google Play services are installed; otherwise reports the failure to the
     * callback and answers false
     */
    public static boolean isGooglePlayServicesNotAvailable(SuperSDKCallback callback, Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            callback.onFail(new ErrorInfo("-1", "Google Play Services Not Installed", context));
            return false;
        }
    }

    /**
     * The string resource of that name, in the SDK's language.
     */
    public static String getStringFromXml(Context context, String name) {
        Resources resources = LocaleManager.getLocalizedResources(context);
        return resources.getString(resources.getIdentifier(name, "string", context.getPackageName()));
    }
}

/*
 * Keeps one process-wide language code, starting from the device locale and replaced by
 * setLanguage. It builds resources in that language on demand.
 */
package com.fenranix.auth.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The SDK's language: Traditional Chinese, English or Japanese, the device's at first, then what the
 * game sets.
 */
public class LocaleManager {
    public static final int TW = 0;
    public static final int EN = 1;
    public static final int JP = 2;

    private static int language = fromDevice();

    /**
     * A ja locale gives JP, and zh of any region gives TW; anything else, such as fr, gives EN.
     */
    private static int fromDevice() {
        Locale locale = Locale.getDefault();
        if ("ja".equals(locale.getLanguage())) {
            return JP;
        }
        return "zh".equals(locale.getLanguage()) ? TW : EN;
    }

    /**
     * No range check: a value outside 0 to 2 makes both tests false, so English resources follow.
     */
    public static void setLanguage(int sdkLanguage) {
        language = sdkLanguage;
    }

    public static boolean isTWLanguage() {
        return language == TW;
    }

    public static boolean isJPLanguage() {
        return language == JP;
    }

    /**
     * The app's resources in the SDK's language.
     */
    public static Resources getLocalizedResources(Context context) {
        // Works on a copy, so the app's own configuration keeps its locale and only the returned
        // resources change.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(isTWLanguage() ? Locale.TRADITIONAL_CHINESE : isJPLanguage() ? Locale.JAPANESE : Locale.ENGLISH);
        return context.createConfigurationContext(config).getResources();
    }
}

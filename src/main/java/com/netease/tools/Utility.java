package com.netease.tools;

import android.content.Context;

public class Utility {

    /**
     * The app's string resource of the given name, in the current language.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}

/*
 * Builds the app's dialogs: a loading dialog showing the given text, and an error alert that the
 * user cannot cancel, which shows the message as passed.
 */
package com.fenranix.auth.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import com.fenranix.auth.LoadingDialog;
import com.fenranix.auth.R;

public class DialogUtil {

    public static LoadingDialog getLoadingDialog(Context context, String text) {
        return new LoadingDialog(context, text);
    }

    public static AlertDialog getApiErrorMsgDialog(Context context, String msg) {
        // Title and button label come from the locale-adjusted resources rather than the context's
        // own, so they follow the app's chosen language.
        Resources resources = LocaleManager.getLocalizedResources(context);
        return new AlertDialog.Builder(context)
                .setTitle(resources.getString(R.string.caution_title))
                .setMessage(msg)
                .setPositiveButton(resources.getString(R.string.confirm_btn), null)
                .setCancelable(false)
                .create();
    }

}

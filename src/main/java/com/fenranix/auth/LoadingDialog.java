package com.fenranix.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal "working" dialog: a spinner, or the given logo, above a line of text.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String text) {
        this(context, text, 0);
    }

    /**
     * @param logoResId a drawable shown instead of the spinner, or 0 for none
     */
    public LoadingDialog(Context context, String text, int logoResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        if (logoResId != 0) {
            ImageView logo = new ImageView(context);
            logo.setImageResource(logoResId);
            layout.addView(logo);
        } else {
            layout.addView(new ProgressBar(context));
        }
        TextView label = new TextView(context);
        label.setText(text);
        layout.addView(label);
        setContentView(layout);
    }
}

/*
 * prepareShow stores the uid and clears the text and links, and the two setters fill them in. show
 * then builds a new non-cancelable Dialog, closing any previous one first. The dialog is sized to
 * 90% of the screen width and 80% of its height, and is sized again on configuration changes.
 * Accept records the loaded agreement version for the uid held when show ran and then closes;
 * reject only closes. dismiss does nothing when no dialog is held.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.l10.R;
import com.netease.ntunisdk.base.protocol.ProtocolManager;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;

/**
 * The agreement popup: title, the text with its links, and reject / accept. Accepting records the
 * acceptance for the uid it was prepared for. Text and links may be handed over from a worker
 * thread; the popup itself is built and shown on the UI thread.
 */
public class ProtocolView {
    private final Activity activity;
    private final ProtocolManager manager;
    private String uid;
    private Spanned text;
    private URLSpan[] links;
    /**
     * Non-null only between show and dismiss.
     */
    private Dialog dialog;

    public ProtocolView(Activity activity, ProtocolManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    public void prepareShow(String uid) {
        this.uid = uid;
        text = null;
        links = null;
    }

    public void setProtocolText(Spanned text) {
        this.text = text;
    }

    public void setProtocolLinks(URLSpan[] links) {
        this.links = links;
    }

    public void show() {
        // Closing any current dialog first means repeated show calls leave only one popup open.
        dismiss();
        TextView title = new TextView(activity);
        title.setText(R.string.unisdk_protocol_title);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        TextView body = new TextView(activity);
        // text is null when only prepareShow has run, which leaves the body empty.
        body.setText(text);
        // Links respond to taps only with LinkMovementMethod; without handed-over links, the text
        // stays plain.
        if (links != null && links.length > 0) {
            body.setMovementMethod(LinkMovementMethod.getInstance());
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        Button reject = new Button(activity);
        reject.setText(R.string.unisdk_protocol_reject);
        Button accept = new Button(activity);
        accept.setText(R.string.unisdk_protocol_accept);
        // The uid is captured here, so a later prepareShow for another uid does not change whose
        // acceptance this popup records.
        final String shownTo = uid;
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The version is read from the manager's data at click time, not when the popup
                // was built.
                ProtocolProvider.recordAcceptance(activity, shownTo, manager.getProtocolData().version);
                dismiss();
            }
        });
        LinearLayout buttons = new LinearLayout(activity);
        // Zero width with weight 1 on both buttons splits the row into equal halves.
        buttons.addView(reject, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(accept, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        content.addView(title);
        // Zero height with weight 1 gives the scroll view the space left between the title and the
        // buttons, so long text scrolls and the buttons stay visible.
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(buttons);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and taps outside do not close the popup; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setContentView(content);
        dialog.show();
        layOut();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Lays a showing popup out again for the new screen size.
     */
    public void onConfigurationChanged() {
        if (dialog != null && dialog.isShowing()) {
            layOut();
        }
    }

    private void layOut() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Multiplying before dividing keeps integer precision: a 1080x2400 screen gives 972x1920.
        dialog.getWindow().setLayout(metrics.widthPixels * 9 / 10, metrics.heightPixels * 8 / 10);
    }
}

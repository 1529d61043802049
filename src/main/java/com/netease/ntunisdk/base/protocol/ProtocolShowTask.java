/*
 * Runs on a worker thread and decides whether the protocol dialog appears. It loads the protocol
 * through the manager's provider and checks whether it must be shown. It turns the HTML text into
 * styled text plus its link spans and gives both to the view. It ends by posting either a skip
 * runnable or a display runnable to the activity's UI thread. Each of the three early exits posts
 * a skip; only success posts the display.
 */
package com.netease.ntunisdk.base.protocol;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * 显示协议的异步任务
 */
final class ProtocolShowTask implements Runnable {
    private static final String TAG = "UniSDK-protocol-manager";

    final ProtocolManager manager;
    final boolean forceShow;
    final String uid;


    ProtocolShowTask(ProtocolManager manager, boolean forceShow, String uid) {
        this.manager = manager;
        this.forceShow = forceShow;
        this.uid = uid;
    }

    @Override
    public void run() {
        // Sits outside the try, so an exception here escapes run without posting either runnable.
        manager.protocolProvider.loadProtocol();

        // forceShow skips only this check; an empty text still leads to a skip below.
        if (!forceShow && !manager.protocolProvider.needShowProtocol(uid)) {
            // 不需要显示弹窗信息
            UniSdkUtils.i(TAG, "no need showCompactView ");
            manager.activity.runOnUiThread(new ProtocolSkipRunnable(manager));
            return;
        }

        try {
            String protocolText = manager.protocolProvider.getProtocolText();
            if (TextUtils.isEmpty(protocolText)) {
                UniSdkUtils.i(TAG, "empty  ProtocolText");
                manager.activity.runOnUiThread(new ProtocolSkipRunnable(manager));
                return;
            }
            // Surrounding whitespace is trimmed before parsing, and the span search covers the
            // whole parsed length, so every link in the text is collected.
            Spanned spanned = Html.fromHtml(protocolText.trim());
            URLSpan[] urls = spanned.getSpans(0, spanned.length(), URLSpan.class);
            manager.protocolView.setProtocolText(spanned);
            manager.protocolView.setProtocolLinks(urls);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "text fromHtml Exception : " + e.getMessage());
            manager.activity.runOnUiThread(new ProtocolSkipRunnable(manager));
            return;
        }
        // The display runnable gets this task, so it can read forceShow, uid and the manager.
        manager.activity.runOnUiThread(new ProtocolDisplayRunnable(this));
    }

}

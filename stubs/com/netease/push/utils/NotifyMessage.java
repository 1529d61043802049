/*
 * Stand-in for the NetEase push SDK's NotifyMessage (outside code that is not rebuilt here): a push
 * message's title, text and extra, carried in intent extras.
 */
package com.netease.push.utils;

import android.content.Intent;

public class NotifyMessage {
    private static final String EXTRA_TITLE = "com.netease.push.TITLE";
    private static final String EXTRA_MSG = "com.netease.push.MSG";
    private static final String EXTRA_EXT = "com.netease.push.EXT";

    private final String title;
    private final String msg;
    private final String ext;

    public NotifyMessage(String title, String msg, String ext) {
        this.title = title;
        this.msg = msg;
        this.ext = ext;
    }

    /**
     * The message an intent carries, or null for an intent that did not come from a push.
     */
    public static NotifyMessage getFrom(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_MSG)) {
            return null;
        }
        return new NotifyMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MSG),
                intent.getStringExtra(EXTRA_EXT));
    }

    public Intent putTo(Intent intent) {
        return intent.putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MSG, msg).putExtra(EXTRA_EXT, ext);
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String toString() {
        return "NotifyMessage{title=" + title + ", msg=" + msg + ", ext=" + ext + "}";
    }
}

package com.netease.tools;

import android.content.Intent;

/**
 * Screen recording. Nothing in the program starts a recording, so a result that reaches it has no
 * recording to go on with and is only logged.
 */
public class ScreenRecorderMgr {
    private static final ScreenRecorderMgr INSTANCE = new ScreenRecorderMgr();

    public static ScreenRecorderMgr Instance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CommonUtil.Log("screen record result " + resultCode + " with no recording asked for");
    }
}

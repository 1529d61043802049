package com.netease.tools;

/**
 * Shared helpers of the Unity bridges.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /**
     * Results sent to Unity by name. The ordinals double as request codes for the pickers, the crop
     * and the screen recorder, so the order is fixed.
     */
    public enum ENUM_RESULT {
        eResult_Success,
        eResult_Failed,
        eResult_Picture,
        eResult_Video,
        eResult_ScreenRecord
    }

    public static void Log(String msg) {
        android.util.Log.d(TAG, msg);
    }
}

/*
 * Stand-in for the Unity engine's UnityPlayer (Unity is a host and is not rebuilt here).
 * Only the members the project calls: the current activity and UnitySendMessage, which writes
 * each message to the log under one tag so that a run shows what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}

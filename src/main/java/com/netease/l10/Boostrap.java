package com.netease.l10;

/**
 * Bridge to the game's native start-up, which must run before the Unity player is made.
 */
public class Boostrap {

    static {
        System.loadLibrary("main");
    }

    /**
     * Hands the app's internal and external file folders to the native side.
     */
    public static native void InitNativeLibBeforeUnityPlay(String filesDir, String externalFilesDir);
}

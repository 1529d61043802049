/*
 * Holds one SdkBase in a static field, created by reflection from the channel class and Unity's
 * current activity on the first getInst call. init forwards the channel's init result to Unity as
 * OnFinishInit. init only logs an error unless getInst has already succeeded. destroyInst clears
 * the field, so the next getInst builds a new instance.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;

/**
 * Where Unity's scripts reach the channel SDK: one instance, made from the channel's class name on
 * Unity's current activity.
 */
public final class SdkU3d {
    private static final String TAG = "UniSDK SdkU3d";
    private static final String CHANNEL_CLASS = "com.netease.ntunisdk.Sdkican";
    private static SdkBase inst;

    public static SdkBase getInst() throws IllegalArgumentException, IllegalAccessException,
            NoSuchFieldException, ClassNotFoundException {
        if (inst == null) {
            Class<?> channel = Class.forName(CHANNEL_CLASS);
            try {
                // The channel class needs a public constructor that takes a Context. Construction
                // failures are wrapped in IllegalArgumentException, while a missing class
                // propagates as ClassNotFoundException.
                inst = (SdkBase) channel.getConstructor(Context.class).newInstance(UnityPlayer.currentActivity);
            } catch (InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalArgumentException("cannot make " + CHANNEL_CLASS, e);
            }
        }
        return inst;
    }

    /**
     * Initialises the channel SDK; the result reaches the game as OnFinishInit.
     */
    public static void init() {
        if (inst == null) {
            UniSdkUtils.e(TAG, "init: no channel SDK");
            return;
        }
        final SdkBase sdk = inst;
        sdk.init(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                sdk.sendToGame("OnFinishInit", String.valueOf(code));
            }
        });
    }

    public static void destroyInst() {
        inst = null;
    }
}

package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    /**
     * @param code 0 when the channel SDK is ready
     */
    void finishInit(int code);
}

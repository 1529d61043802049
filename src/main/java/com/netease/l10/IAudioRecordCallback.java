package com.netease.l10;

import java.io.File;

public interface IAudioRecordCallback {
    void onRecordReady();

    void onRecordStart(String absolutePath);

    /**
     * @param audioLength the length of the record in milliseconds
     */
    void onRecordSuccess(File audioFile, long audioLength);

    void onRecordFail();

    void onRecordCancel();

    void onRecordReachedMaxTime(int maxTime);
}

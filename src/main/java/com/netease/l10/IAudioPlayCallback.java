/*
 * Events AudioPlayer reports for one playback; the error code is MediaPlayer's error value passed
 * as text.
 */
package com.netease.l10;

public interface IAudioPlayCallback {
    void onPrepared(String absolutePath);

    /**
     * @param progress the position reached, in milliseconds
     */
    void onPlaying(String absolutePath, long progress);

    void onCompletion(String absolutePath);

    void onInterrupt(String absolutePath);

    void onError(String errorCode, String errorMessage);
}

package com.netease.l10;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a file, one record at a time, and reports each step to its callback.
 * A record that reaches the max length is completed on its own.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private final Context context;
    private final int maxLength;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxLengthReached = new Runnable() {
        @Override
        public void run() {
            completeRecord(true);
        }
    };
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /**
     * @param maxLength the longest record, in milliseconds
     */
    public AudioRecorder(Context context, int maxLength, IAudioRecordCallback callback) {
        this.context = context;
        this.maxLength = maxLength;
        this.callback = callback;
    }

    /**
     * @return whether recording started; false while another record is running or when the
     * microphone cannot be set up
     */
    public boolean startRecord(String path) {
        if (recorder != null) {
            return false;
        }
        callback.onRecordReady();
        MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(context) : new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot record into " + path, e);
            mediaRecorder.release();
            return false;
        }
        recorder = mediaRecorder;
        file = new File(path);
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(maxLengthReached, maxLength);
        callback.onRecordStart(file.getAbsolutePath());
        return true;
    }

    /**
     * Ends the running record and reports it with its length, or a failure when nothing usable was
     * recorded.
     *
     * @param reachedMaxLength whether the record ends because it reached the max length
     */
    public void completeRecord(boolean reachedMaxLength) {
        if (recorder == null) {
            return;
        }
        if (reachedMaxLength) {
            callback.onRecordReachedMaxTime(maxLength);
        }
        long length = SystemClock.elapsedRealtime() - startTime;
        File recorded = file;
        if (end()) {
            callback.onRecordSuccess(recorded, length);
        } else {
            recorded.delete();
            callback.onRecordFail();
        }
    }

    /**
     * Ends the running record without a result.
     */
    public void cancelRecord(boolean keepFile, boolean reportCancel) {
        if (recorder == null) {
            return;
        }
        File recorded = file;
        end();
        if (!keepFile) {
            recorded.delete();
        }
        if (reportCancel) {
            callback.onRecordCancel();
        }
    }

    /**
     * Stops and releases the recorder; false when it had recorded nothing usable.
     */
    private boolean end() {
        handler.removeCallbacks(maxLengthReached);
        MediaRecorder mediaRecorder = recorder;
        recorder = null;
        file = null;
        try {
            mediaRecorder.stop();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            mediaRecorder.release();
        }
    }
}

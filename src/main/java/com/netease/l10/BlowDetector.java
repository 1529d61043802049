/*
 * Detects blowing into the microphone by reading 8000 Hz mono 16-bit PCM on a background thread
 * and measuring the signal's energy on each pass. Unity starts and stops it through the static
 * methods, which share one lazily created instance. Each pass stores a scaled reading that
 * GetCurrentVoiceAmplitude returns clamped to 0..1. When a reading passes the threshold set by
 * SetDetectFactor, a callback is posted to the main thread, which sends OnDetectBlow to the Unity
 * object VoiceListener.
 */
package com.netease.l10;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

public class BlowDetector {

    /**
     * Set by StartDetect_IMP and cleared by StopDetect_IMP or by a failed recorder start; the loop
     * runs only while it is true.
     */
    static private volatile boolean mIsRunning = false;
    // The loop that StartDetect_IMP started last; an older loop ends even if the flag is set again.
    static private volatile RecordThread mRecordThread;
    static private BlowDetector Inst;
    /**
     * The last reading divided by MIN_VALUE, with no clamping here; for example a reading of 13000
     * stores 2.0.
     */
    static private float mAverageAmplitude = 0;
    /**
     * The fraction of MIN_VALUE a reading must exceed to count as a blow; the default 0.5 gives a
     * threshold of 3250.
     */
    static private float mDetectFacor = 0.5f;

    public interface ChangeState {
        void change();
    }

    public class RecordThread extends Thread {

        private ChangeState mCallback;
        private static final int BUFFER_SIZE = 8000;
        private AudioRecord mAudioRecord;
        private final static int MIN_VALUE = 6500;
        private int bufferSize = 100;
        private Handler mHandler;

        public RecordThread(ChangeState cb) {
            mCallback = cb;

            Looper looper = Looper.getMainLooper();
            // Bound to the main looper so that the callback never runs on the recording thread.
            mHandler = new Handler(looper);

            // The minimum buffer size is used both as the recorder's buffer and as the length of
            // each read.
            bufferSize = AudioRecord.getMinBufferSize(BUFFER_SIZE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, BUFFER_SIZE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        }

        @Override
        public void run() {
            super.run();
            try {
                mAudioRecord.startRecording();
            } catch (IllegalStateException e) {
                // The recorder did not initialise, for example without microphone permission.
                mIsRunning = false;
                mAudioRecord.release();
                return;
            }
            byte[] buffer = new byte[bufferSize];
            // Runs until StopDetect_IMP clears the flag or a newer loop starts. The recorder is then
            // stopped and released on this thread.
            while (mIsRunning && mRecordThread == this) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The sum below covers the whole buffer, not just the bytes read on this pass.
                int bufferReadResult = mAudioRecord.read(buffer, 0, bufferSize);
                int v = 0;
                for (int i = 0; i < buffer.length; i++) {
                    v += buffer[i] * buffer[i];
                }
                // avoids dividing by zero when nothing was read
                bufferReadResult += 1;
                // Example: a squared-byte sum of 3,300,000 over 1000 bytes read gives 3,300,000 /
                // 1001 = 3296.
                int blow_value = Integer.valueOf(v / bufferReadResult);
                mAverageAmplitude = (blow_value * 1.0f / MIN_VALUE);
                // With the default factor, 3296 > 3250 posts a callback; this repeats about every
                // 10 ms while the input stays loud.
                if (blow_value > mDetectFacor * MIN_VALUE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.change();
                        }
                    });
                }
            }
            mAudioRecord.stop();
            mAudioRecord.release();
        }
    }

    public void StartDetect_IMP() {
        // A second start while the loop runs does nothing.
        if (!mIsRunning) {
            mIsRunning = true;
            RecordThread recordThread = new RecordThread(new ChangeState() {
                @Override
                public void change() {
                    UnityPlayer.UnitySendMessage("VoiceListener", "OnDetectBlow", "");
                }
            });
            // Assigned before start() so the new loop finds itself as the current loop on its
            // first check.
            mRecordThread = recordThread;
            recordThread.start();
        }
    }

    public void StopDetect_IMP() {
        mIsRunning = false;
    }

    static public void StartDetectBlow() {
        if (Inst == null) {
            Inst = new BlowDetector();
        }
        // Cleared so that reads made before the first sample arrives return 0.
        mAverageAmplitude = 0;
        Inst.StartDetect_IMP();
    }

    static public void StopDetectBlow() {
        if (Inst == null) {
            Inst = new BlowDetector();
        }
        mAverageAmplitude = 0;
        Inst.StopDetect_IMP();
    }

    /**
     * The value is not checked; a factor of zero or less makes any non-negative reading count as a
     * blow.
     */
    static public void SetDetectFactor(float factor) {
        mDetectFacor = factor;
    }

    static public float GetCurrentVoiceAmplitude() {
        float v = mAverageAmplitude;
        if (v < 0) v = 0;
        if (v > 1) v = 1;
        return v;
    }

}

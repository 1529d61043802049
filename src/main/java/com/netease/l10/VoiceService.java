/*
 * Static bridge that lets Unity record and play voice clips and reports results to the Unity
 * object VoiceListener. One recorder and one player are created lazily from the application
 * context on first use, then reused. Starting a recording also stops any playback in progress. The
 * recorder and player report back through callbacks, which turn each event into a UnitySendMessage
 * with a matching method name.
 */
package com.netease.l10;

import android.app.Activity;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class VoiceService {

    static AudioPlayer player;
    static AudioRecorder recorder;
    /**
     * Read only when the recorder is first built, so later changes do not reach an existing
     * recorder.
     */
    static int MAX_AUDIO_LEN = 30000;

    public static void SetMaxAudioLength(int value) {
        // A value of zero or less falls back to 30000.
        MAX_AUDIO_LEN = value > 0 ? value : 30000;
    }

    public static void StartRecord(Activity act) {
        if (recorder == null)
            recorder = new AudioRecorder(act.getApplicationContext(), MAX_AUDIO_LEN, audioRecordCallback);
        String path = Util.GenerateFilePath(act.getApplicationContext());

        // A failed start is only logged. Playback is still stopped after it.
        if (!recorder.startRecord(path)) {
            UnityPlayer.UnitySendMessage("VoiceListener", "LogMsg", "start failed");
        }

        if (IsPlaying())
            StopPlay();
    }

    public static void StopRecord() {
        if (recorder != null) {
            recorder.completeRecord(false);
            UnityPlayer.UnitySendMessage("VoiceListener", "LogMsg", "API Call StopRecord");
        }
    }

    public static void CancelRecord() {
        if (recorder != null) {
            recorder.cancelRecord(false, true);
            UnityPlayer.UnitySendMessage("VoiceListener", "LogMsg", "API Call CancelRecord");
        }
    }

    public static void StartPlay(String filePath, Activity act) {
        // A new callback is built on each call, but it is passed on only when the player is first
        // created; later calls keep the first one, which sends the same messages.
        IAudioPlayCallback callback = new IAudioPlayCallback() {
            @Override
            public void onPrepared(String absolutePath) {
                UnityPlayer.UnitySendMessage("VoiceListener", "OnPlayPrepare", absolutePath);
            }

            @Override
            public void onPlaying(String absolutePath, long progress) {

            }

            @Override
            public void onCompletion(String absolutePath) {
                UnityPlayer.UnitySendMessage("VoiceListener", "OnPlayCompletion", absolutePath);
            }

            @Override
            public void onInterrupt(String absolutePath) {
                UnityPlayer.UnitySendMessage("VoiceListener", "OnPlayInterrupt", absolutePath);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // The code and the message go as two separate messages, to OnPlayError and LogMsg.
                UnityPlayer.UnitySendMessage("VoiceListener", "OnPlayError", errorCode);
                UnityPlayer.UnitySendMessage("VoiceListener", "LogMsg", errorMessage);
            }
        };

        if (player == null)
            player = new AudioPlayer(act.getApplicationContext(), callback);
        // Any clip that is playing is stopped before the new source is set.
        if (player.isPlaying()) {
            player.stop();
        }

        player.setDataSource(filePath);
        player.start(AudioManager.STREAM_MUSIC);
    }

    public static void StopPlay() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
    }

    public static boolean IsPlaying() {
        if (player != null) {
            return player.isPlaying();
        }

        return false;
    }

    /**
     * Built once and shared by the single recorder.
     */
    static IAudioRecordCallback audioRecordCallback = new IAudioRecordCallback() {
        @Override
        public void onRecordReady() {
            UnityPlayer.UnitySendMessage("VoiceListener", "LogMsg", "onRecordReady");
        }

        @Override
        public void onRecordStart(String absolutePath) {
            // Prints the start time to standard output for timing.
            System.out.println("end:" + System.currentTimeMillis());
            UnityPlayer.UnitySendMessage("VoiceListener", "OnRecordStart","onRecordStart");
        }

        @Override
        public void onRecordSuccess(File audioFile, long audioLength) {
            // Sends "path,length" with the length divided by 1000; for example 4500 becomes "4.5".
            UnityPlayer.UnitySendMessage("VoiceListener", "OnRecordSuccess", audioFile.getPath() + "," + (audioLength / 1000.0f));
        }

        @Override
        public void onRecordFail() {
            UnityPlayer.UnitySendMessage("VoiceListener", "OnRecordFailed", "onRecordFail");
        }

        @Override
        public void onRecordCancel() {
            UnityPlayer.UnitySendMessage("VoiceListener", "OnRecordCancel", "onRecordCancel");
        }

        @Override
        public void onRecordReachedMaxTime(int maxTime) {
            UnityPlayer.UnitySendMessage("VoiceListener", "OnRecordReachedMaxTime", "onRecordReachedMaxTime");
        }
    };

}

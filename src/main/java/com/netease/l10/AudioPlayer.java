/*
 * Each start call creates a new MediaPlayer for the path stored by setDataSource, prepares it
 * synchronously and starts it. A main-thread Handler then posts a progress report every 200 ms
 * while it plays. Completion, a player error and stop each release the player and clear the field,
 * so isPlaying turns false and the progress chain ends. setDataSource must be called before start.
 */
package com.netease.l10;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio file at a time and reports each step to its callback: prepared, progress while
 * playing, completion, an interrupting stop, or an error with MediaPlayer's error code.
 */
public class AudioPlayer {
    /**
     * Milliseconds between two onPlaying reports.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private final Context context;
    private final IAudioPlayCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private String dataSource;
    private String playingPath;
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while the player is playing, so the chain stops on
            // its own once the player is released or no longer playing.
            if (isPlaying()) {
                callback.onPlaying(playingPath, mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public AudioPlayer(Context context, IAudioPlayCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void start(int streamType) {
        // The path is captured as a final local so the completion listener reports the file this
        // call started, even if setDataSource changes later.
        final String path = dataSource;
        File file = path == null ? null : new File(path);
        // A null path, a missing file or a directory is reported with MEDIA_ERROR_IO as the code,
        // and no player is created.
        if (file == null || !file.isFile()) {
            callback.onError(String.valueOf(MediaPlayer.MEDIA_ERROR_IO), "no such file: " + path);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(context, Uri.fromFile(file));
            // prepare blocks the calling thread until the player is ready. Any failure releases
            // the new player and reports MEDIA_ERROR_UNSUPPORTED as the code.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            callback.onError(String.valueOf(MediaPlayer.MEDIA_ERROR_UNSUPPORTED), "cannot play " + path + ": " + e.getMessage());
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
                callback.onCompletion(path);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release();
                callback.onError(String.valueOf(what), "playback error " + what + ", " + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for the same player.
                return true;
            }
        });
        // The fields are set before onPrepared and start, so the callback and the progress
        // runnable already see this player and path.
        mediaPlayer = player;
        playingPath = path;
        callback.onPrepared(path);
        player.start();
        handler.post(progress);
    }

    /**
     * Stops playback; stopping a file while it plays interrupts it.
     */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        // The state is read before stop, because stop makes isPlaying false. Only a file that was
        // still playing is reported as interrupted.
        boolean wasPlaying = mediaPlayer.isPlaying();
        mediaPlayer.stop();
        release();
        if (wasPlaying) {
            callback.onInterrupt(playingPath);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void release() {
        handler.removeCallbacks(progress);
        // release needs a held player; every caller either checks mediaPlayer first or runs from
        // this player's own listeners.
        mediaPlayer.release();
        mediaPlayer = null;
    }
}

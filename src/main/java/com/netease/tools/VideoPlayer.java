package com.netease.tools;

/**
 * Full-screen video playback. Nothing in the program starts a video, so pausing and resuming with
 * the activity has nothing to act on.
 */
public class VideoPlayer {

    public static void OnPause() {
    }

    public static void OnResume() {
    }
}

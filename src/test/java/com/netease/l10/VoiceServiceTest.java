/*
 * Drives VoiceService's static record and playback calls under Robolectric and checks the messages
 * sent to the Unity object VoiceListener, read back from the log tag. Timers run on the main
 * looper's simulated clock through idleFor, so durations such as 2.5 seconds come out exact. Media
 * files are empty and get their length from ShadowMediaPlayer registrations. Recorder, player and
 * max length live in static fields, so setUp clears them before each test.
 */
package com.netease.l10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Clears the static recorder and player and restores the default length so state left by
        // an earlier test cannot change the messages this one sees.
        VoiceService.recorder = null;
        VoiceService.player = null;
        VoiceService.MAX_AUDIO_LEN = 30000;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The messages the Unity object VoiceListener received, as "Method(payload)". */
    private static List<String> voiceListener() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("VoiceListener.")).map(m -> m.substring(14)).collect(Collectors.toList());
    }

    private static String last() {
        List<String> messages = voiceListener();
        return messages.get(messages.size() - 1);
    }

    private static void wait(int ms) {
        // Advances the main looper clock by ms and runs whatever falls due, so record and playback
        // timers fire at exact simulated times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays the device's media: a file of the given length in milliseconds. */
    private File audio(String name, int length) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        // The empty file only has to exist. ShadowMediaPlayer plays the registered duration, with
        // a preparation delay of zero, and ignores the file's contents.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(length, 0));
        return file;
    }

    private static String recordedPath() {
        return voiceListener().stream().filter(m -> m.startsWith("OnRecordSuccess("))
                .reduce((a, b) -> b).map(m -> m.substring(16, m.lastIndexOf(','))).orElse(null);
    }

    @Test
    public void recordStopsWithItsPathAndSeconds() {
        VoiceService.StartRecord(activity);
        // A start sends exactly two messages, a log and the start event, which later tests skip as
        // the first two entries.
        assertEquals(List.of("LogMsg(onRecordReady)", "OnRecordStart(onRecordStart)"), voiceListener());
        VoiceService.StartRecord(activity);
        assertEquals("a second start while recording fails", "LogMsg(start failed)", last());
        // The 2500 simulated milliseconds become the "2.5" seconds reported in the success
        // message.
        wait(2500);
        VoiceService.StopRecord();
        List<String> messages = voiceListener();
        String success = messages.get(messages.size() - 2);
        assertTrue(success, success.matches("OnRecordSuccess\\(.*/voice/[^/]+\\.m4a,2\\.5\\)"));
        // The success message is second to last because the stop logs its API call after reporting
        // it.
        assertEquals("LogMsg(API Call StopRecord)", last());

        String first = recordedPath();
        VoiceService.StartRecord(activity);
        VoiceService.StopRecord();
        // A second record gets a new file name, so consecutive records do not overwrite each
        // other.
        assertNotEquals(first, recordedPath());
    }

    @Test
    public void cancelReportsAndKeepsNoFile() throws IOException {
        VoiceService.StopRecord();
        VoiceService.CancelRecord();
        assertTrue("nothing to stop before a record", voiceListener().isEmpty());
        VoiceService.StartRecord(activity);
        VoiceService.CancelRecord();
        // Entries 2 and 3 come right after the two start messages.
        assertEquals(List.of("OnRecordCancel(onRecordCancel)", "LogMsg(API Call CancelRecord)"), voiceListener().subList(2, 4));
        VoiceService.StopRecord();
        // A stop after a cancel adds a single message, five in all, and no success.
        assertEquals("a cancelled record has nothing left to stop", 5, voiceListener().size());

        // The recorder itself, on a file the device wrote.
        AudioRecorder recorder = new AudioRecorder(activity, 30000, VoiceService.audioRecordCallback);
        File file = new File(activity.getFilesDir(), "r.m4a");
        recorder.startRecord(file.getPath());
        file.createNewFile();
        // With the flags true then false, the file stays and two messages are added, taking the
        // count from five to seven.
        recorder.cancelRecord(true, false);
        assertTrue(file.exists());
        assertEquals(7, voiceListener().size());
        recorder.startRecord(file.getPath());
        // With the flags false then true, the file is deleted and the cancel event is the last
        // message.
        recorder.cancelRecord(false, true);
        assertFalse(file.exists());
        assertEquals("OnRecordCancel(onRecordCancel)", last());
    }

    @Test
    public void aRecordThatReachesTheMaxLengthEndsByItself() {
        VoiceService.SetMaxAudioLength(0);
        // A length of zero is ignored, and the 30000 set in setUp stays.
        assertEquals(30000, VoiceService.MAX_AUDIO_LEN);
        VoiceService.SetMaxAudioLength(4000);
        VoiceService.StartRecord(activity);
        VoiceService.SetMaxAudioLength(9000); // read only when the recorder is made
        // At 3999 ms nothing follows the start event; one more millisecond reaches the 4000 limit.
        wait(3999);
        assertEquals("OnRecordStart(onRecordStart)", last());
        wait(1);
        List<String> messages = voiceListener();
        // The limit event comes first, then a success reporting 4.0 seconds, with no stop call.
        assertEquals("OnRecordReachedMaxTime(onRecordReachedMaxTime)", messages.get(2));
        assertTrue(messages.get(3).matches("OnRecordSuccess\\(.*,4\\.0\\)"));
    }

    @Test
    public void playPreparesCompletesAndCanBeInterrupted() throws IOException {
        File clip = audio("clip.m4a", 1000);
        VoiceService.StartPlay(clip.getPath(), activity);
        // Starting reports only the prepare event at once; the completion waits for the clip's
        // 1000 ms.
        assertEquals(List.of("OnPlayPrepare(" + clip.getPath() + ")"), voiceListener());
        assertTrue(VoiceService.IsPlaying());
        wait(1000);
        assertEquals("OnPlayCompletion(" + clip.getPath() + ")", last());
        assertFalse(VoiceService.IsPlaying());

        VoiceService.StartPlay(clip.getPath(), activity);
        wait(300);
        VoiceService.StartPlay(clip.getPath(), activity); // playing again interrupts the first
        VoiceService.StopPlay();
        // Indices 2 to 5 skip the first prepare and completion. A new play interrupts the current
        // one before preparing again, and a stop during playback reports an interrupt.
        assertEquals(List.of("OnPlayPrepare(" + clip.getPath() + ")", "OnPlayInterrupt(" + clip.getPath() + ")",
                "OnPlayPrepare(" + clip.getPath() + ")", "OnPlayInterrupt(" + clip.getPath() + ")"), voiceListener().subList(2, 6));
        VoiceService.StopPlay();
        // A stop with nothing playing sends nothing, so six messages remain.
        assertEquals(6, voiceListener().size());

        VoiceService.StartPlay(clip.getPath(), activity);
        VoiceService.StartRecord(activity);
        assertEquals("recording stops playback", "OnPlayInterrupt(" + clip.getPath() + ")", last());
    }

    @Test
    public void aMissingOrUnplayableFileIsAnError() throws IOException {
        VoiceService.StartPlay(activity.getFilesDir() + "/none.m4a", activity);
        // A path with no file is reported as an IO error, followed by a log naming the path.
        assertEquals(List.of("OnPlayError(" + MediaPlayer.MEDIA_ERROR_IO + ")", "LogMsg(no such file: " + activity.getFilesDir() + "/none.m4a)"), voiceListener());
        File bad = audio("bad.m4a", 1000);
        // The registered exception makes setting this data source throw, which the service reports
        // as an unsupported-media error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getApplicationContext(), Uri.fromFile(bad)), new IOException("not audio"));
        VoiceService.StartPlay(bad.getPath(), activity);
        assertEquals("OnPlayError(" + MediaPlayer.MEDIA_ERROR_UNSUPPORTED + ")", voiceListener().get(2));
        assertFalse(VoiceService.IsPlaying());
    }
}

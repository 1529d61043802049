/*
 * Drives BlowDetector's static start, stop, factor and amplitude calls against a simulated
 * microphone, and counts the blow messages it sends to VoiceListener by reading the UnityPlayer
 * log tag. Each test installs a read source or a shadow AudioRecord and starts detection. It then
 * lets the recording thread run in real time and idles the main looper so that posted messages
 * reach the log. Detection state is static, so the @After step stops detection and resets the
 * factor before the next test.
 */
package com.netease.l10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BlowDetectorTest {

    /** Plays the microphone: every byte it reads has the given level. */
    private static void microphone(final byte level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills only the requested slice, so every sample the detector computes comes from
                // this one level.
                for (int i = offset; i < offset + size; i++) data[i] = level;
                return size;
            }
        });
    }

    /**
     * Counts every blow logged in this test, so a result above zero means at least one blow since
     * the test began.
     */
    private static long blows() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
                .filter(l -> l.msg.equals("VoiceListener.OnDetectBlow()")).count();
    }

    /** Lets the recording thread read for a while, then runs what it posted. */
    private static void listen() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws InterruptedException {
        // Stops the loop and restores the 0.5 factor so that neither a running thread nor a
        // changed threshold carries into the next test; the sleep gives the stopped loop time to
        // finish its last read.
        BlowDetector.StopDetectBlow();
        BlowDetector.SetDetectFactor(0.5f);
        Thread.sleep(100);
    }

    @Test
    public void aLoudMicrophoneIsABlow() throws InterruptedException {
        microphone((byte) 100);
        BlowDetector.StartDetectBlow();
        listen();
        assertTrue(blows() > 0);
        assertEquals("amplitude is clamped to 1", 1f, BlowDetector.GetCurrentVoiceAmplitude(), 0f);
        BlowDetector.StopDetectBlow();
        // Stopping resets the reported amplitude to zero rather than keeping the last reading.
        assertEquals(0f, BlowDetector.GetCurrentVoiceAmplitude(), 0f);
    }

    /** Plays a microphone the app may not use yet: its recorder fails to start until allowed. */
    @Implements(AudioRecord.class)
    public static class GuardedMicrophone {
        /**
         * Volatile because the test thread flips it while the recorder may be started from the
         * detector's own thread.
         */
        static volatile boolean allowed;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets the recorder be built, so the failure this test
            // wants comes from startRecording and not from construction.
            return 1600;
        }

        @Implementation
        protected void startRecording() {
            if (!allowed) throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            // Uses level 100, the same as the loud test, so once the start is allowed the reads
            // are loud enough to count as a blow.
            Arrays.fill(data, offset, offset + size, (byte) 100);
            return size;
        }
    }

    @Test
    @Config(shadows = GuardedMicrophone.class)
    public void aStartWithoutTheMicrophoneFailsButTheNextStartDetects() throws InterruptedException {
        GuardedMicrophone.allowed = false;
        // With allowed false the start fails; the test expects no blow and no leftover state that
        // blocks a later start.
        BlowDetector.StartDetectBlow();
        listen();
        assertEquals(0, blows());
        GuardedMicrophone.allowed = true;
        // The same call, now allowed, must build a fresh recorder and detect.
        BlowDetector.StartDetectBlow();
        listen();
        assertTrue(blows() > 0);
    }

    @Test
    public void aStopAndAQuickStartLeaveOneLoopRecording() throws InterruptedException {
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Threads are recorded from whichever threads read, hence the concurrent set;
                // returning size without filling the buffer gives silent data.
                readers.add(Thread.currentThread());
                return size;
            }
        });
        BlowDetector.StartDetectBlow();
        Thread.sleep(100);
        // Stop followed at once by start means the old loop may still be inside a read when the
        // new one begins.
        BlowDetector.StopDetectBlow();
        BlowDetector.StartDetectBlow();
        Thread.sleep(100);
        // Clearing after the overlap and sampling a fresh 100 ms window counts only threads still
        // reading. Exactly one means the stopped loop ended and the restart did not add a second
        // loop.
        readers.clear();
        Thread.sleep(100);
        assertEquals(1, readers.size());
    }

    @Test
    public void aQuietMicrophoneSendsNothingAndTheFactorMovesTheThreshold() throws InterruptedException {
        microphone((byte) 40); // 1600 per sample: about a quarter of 6500
        BlowDetector.StartDetectBlow();
        listen();
        assertEquals(0, blows());
        float amplitude = BlowDetector.GetCurrentVoiceAmplitude();
        assertTrue(amplitude > 0.2f && amplitude < 0.3f);

        // The factor changes on the running loop without a restart. The same input, which stayed
        // below the threshold at 0.5, now counts as a blow at 0.1.
        BlowDetector.SetDetectFactor(0.1f);
        listen();
        assertTrue(blows() > 0);
    }
}

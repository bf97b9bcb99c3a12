/*
 * Robolectric tests of the hearing-aid audio code: the test tone, microphone switching, gain
 * storage, sample pass-through, microphone metering and volume-change events. The tone tests
 * capture what the tone thread writes to the shadowed AudioTrack and judge pitch by zero crossings
 * and loudness by peak amplitude.
 */
package com.pelvifen.hearingaid.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.pelvifen.hearingaid.audio.audiometry.VolumeChangeObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class LyraudioTest {
    private final Lyraudio engine = Lyraudio.GetLyraudio();

    /**
     * Runs after each test and stops both the tone and the engine, so nothing is left playing into
     * the next test.
     */
    @After
    public void stopAll() {
        engine.stopTestAudio();
        engine.stop();
    }

    /** Waits for the tone thread to write a buffer and gives its 16-bit samples. */
    public static short[] nextToneBuffer() throws InterruptedException {
        final List<byte[]> written = new ArrayList<>();
        // Each buffer is cloned because the shadow may reuse the array after the callback returns.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
            synchronized (written) {
                written.add(data.clone());
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Polls at most 200 times at 10 ms, about 2 s, until more than two buffers have
            // arrived, so the last one was written after any retune just made.
            for (int i = 0; i < 200; i++) {
                synchronized (written) {
                    if (written.size() > 2) break;
                }
                Thread.sleep(10);
            }
        } finally {
            // Removed in finally so this call's list stops collecting once it returns, even if the
            // sleep is interrupted.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] data;
        synchronized (written) {
            // No buffer at all yields an empty array, which the stopped-tone check relies on.
            if (written.isEmpty()) return new short[0];
            data = written.get(written.size() - 1);
        }
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian 16-bit PCM: the low byte is masked to stop sign extension, and the
            // high byte keeps its sign. Bytes 0x18 0xFC give 0x0018 | 0xFFFFFC00 = -1000.
            samples[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        return samples;
    }

    /**
     * Counts sign changes between neighbouring samples, with zero counted as positive. A 1 kHz
     * tone over 10 ms has 10 cycles, so 20 crossings.
     */
    public static int zeroCrossings(short[] samples) {
        int n = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) n++;
        }
        return n;
    }

    public static int peak(short[] samples) {
        int max = 0;
        // Math.abs works on the int-promoted short, so -32768 gives 32768 without overflow.
        for (short s : samples) max = Math.max(max, Math.abs(s));
        return max;
    }

    @Test
    public void toneStartsRetunesAndStopsThroughPlayTone() throws Exception {
        engine.setTestFrequency(1000, 0);
        assertFalse("retuning starts no tone", engine.isPlaying());

        engine.startTestAudio(1000, 0, 60, 0f);
        short[] tone = nextToneBuffer();
        // 480 samples for 10 ms means the tone is written at 48,000 samples per second.
        assertEquals(480, tone.length);
        assertEquals(20, zeroCrossings(tone), 2);   // 10 ms of 1 kHz
        assertEquals(1000, peak(tone), 2);          // 60 dB

        engine.setTestFrequency(2000, 1);
        assertEquals(40, zeroCrossings(nextToneBuffer()), 2);

        engine.stopTestAudio();
        assertFalse(engine.isPlaying());
        // Lets any write already in progress finish before listening, so a late buffer isn't taken
        // for a running tone.
        Thread.sleep(50);
        assertEquals("a stopped tone writes nothing", 0, nextToneBuffer().length);
        engine.play();
        assertTrue("play() resumes the last tone", engine.isPlaying());
        // Expects 40 crossings, so play() resumes the 2 kHz tone from the last retune, not the 1
        // kHz start.
        assertEquals(40, zeroCrossings(nextToneBuffer()), 2);
    }

    @Test
    public void microphoneSwitchRestartsTheEngineExceptDuringATest() throws Exception {
        engine.setMicrophone(0);
        engine.stop();
        engine.startTestAudio(1000, 0, 40, 0f);
        // Waits for tone buffers so the test is surely running before the microphone switch.
        nextToneBuffer();
        engine.setMicrophone(1);
        assertEquals(1, engine.isPhoneMicrophone());
        assertFalse("a test keeps the hearing-aid engine stopped", engine.isHearingPlaying());
        engine.stopTestAudio();

        engine.setMicrophone(2);
        assertTrue("the engine restarts with the new microphone", engine.isHearingPlaying());
        engine.stop();
        assertFalse(engine.isHearingPlaying());
    }

    @Test
    public void gainsAreStoredPerEarCurveAndBand() {
        engine.set_gains(true, 2, 3, 4.5f);
        engine.set_gains(false, 1, 0, -2f);
        // Writes outside the table are expected to change nothing, so row 3 stays 0 below.
        engine.set_gains(false, 4, 0, 9f);       // no curve 4
        engine.set_gains(false, 1, 32, 9f);      // no band 32
        float[][] gains = engine.get_gains();
        assertEquals(6, gains.length);
        assertEquals(-2f, gains[0][0], 0);
        // The expected rows show set_gains(false, 1, …) landing in row 0 and set_gains(true, 2, …)
        // in row 4.
        assertEquals(4.5f, gains[4][3], 0);
        assertEquals(0f, gains[3][3], 0);
        for (float[] curve : gains) assertEquals(32, curve.length);
    }

    @Test
    public void processingPassesInputThroughAndMeasuresItsLevel() {
        short[] in = {1000, -1000, 1000, -1000};
        short[] out = new short[4];
        assertEquals(0, Lyraudio.Processing(in, out, 4));
        assertArrayEquals(in, out);
        // The ±1000 input is expected to read 60 dB, which matches 20·log10(1000).
        assertEquals(60, Lyraudio.getdB());
        // A count of 5 is larger than the 4-element arrays and is expected to fail with -1.
        assertEquals(-1, Lyraudio.Processing(in, out, 5));
    }

    @Test
    public void audioRecorderReadsTheLevelOfTheMicrophoneInput() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Alternating ±3162 samples, expected below to read 70 dB (20·log10(3162) ≈ 70).
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 3162 : -3162);
                return size;
            }
        });
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.startRecord();
        // Waits at most 100 × 10 ms for the first nonzero level.
        for (int i = 0; i < 100 && recorder.getdB_SPL() == 0; i++) Thread.sleep(10);
        recorder.stopRecord();
        assertEquals(70, recorder.getdB_SPL());

        for (int i = 0; i < 20; i++) {
            recorder.startRecord();
            recorder.stopRecord();                   // right after the start
        }
        // Gives threads started by the quick start/stop pairs time to run, so a late thread that
        // undid the stop would show in the status.
        Thread.sleep(100);
        assertEquals("the metering threads keep the stop", AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
    }

    @Test
    public void volumeChangeOfTheMusicStreamReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        List<Integer> volumes = new ArrayList<>();
        VolumeChangeObserver observer = new VolumeChangeObserver(app);
        observer.setVolumeChangeListener(volumes::add);
        observer.registerReceiver();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A ring-stream change must be ignored, so only the music stream's volume 7 reaches the
        // list.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING));
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        // Runs the queued broadcasts on the main looper before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        observer.unregisterReceiver();
        assertEquals(List.of(7), volumes);
    }
}

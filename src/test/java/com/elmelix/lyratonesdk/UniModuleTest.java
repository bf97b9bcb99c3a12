/*
 * Calls the Pelvifen uni-app module and the PelvifenTestFitting tone class the way a host page
 * would: JSON strings go in, answers come back through callbacks, and events come through the page
 * instance. createModule builds a plain activity and a page instance that records each event as
 * its name, a space and its params as JSON. It puts that instance in both module fields before any
 * call is made. Tone content is checked with LyraudioTest's buffer helpers, and the noise meter
 * reads whatever amplitude the test puts into ShadowLevelMediaRecorder.
 */
package com.elmelix.lyratonesdk;

import static com.pelvifen.hearingaid.audio.LyraudioTest.nextToneBuffer;
import static com.pelvifen.hearingaid.audio.LyraudioTest.peak;
import static com.pelvifen.hearingaid.audio.LyraudioTest.zeroCrossings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.pelvifen.hearingaid.audio.Lyraudio;
import com.pelvifen.hearingaid.audio.PelvifenTestFitting;
import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The uni-app module as the host runs it: created with a page's instance, called with JSON. */
@RunWith(RobolectricTestRunner.class)
public class UniModuleTest {
    /**
     * JUnit makes a new instance for each test, so both lists start empty every time.
     */
    private final List<Object> answers = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AudioManager audio;
    private Pelvifen module;

    @Before
    public void createModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = activity.getSystemService(AudioManager.class);
        WXSDKInstance page = new WXSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Each event's text is its name, a space, then its params, so tests cut a
                // fixed-length prefix with substring to parse the JSON.
                events.add(eventName + " " + new JSONObject(params));
            }
        };
        module = new Pelvifen();
        // Both fields hold the same page, so events fired through either one are recorded.
        module.mUniSDKInstance = page;
        module.mWXSDKInstance = page;
    }

    @After
    public void stopEngine() {
        // Both the tone and the hearing loop are stopped, because a test may leave either one
        // playing.
        Lyraudio.GetLyraudio().stopTestAudio();
        Lyraudio.GetLyraudio().stop();
    }

    @Test
    public void toneTestStartsRetunesAndStops() throws Exception {
        // At the top stream volume no extra level is added for a lowered stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        module.startTest("{\"freq\":1000,\"isRight\":true,\"dBVal\":60}", answers::add);
        assertEquals(0, new JSONObject((String) answers.get(0)).getInt("code"));
        // 2000 Hz gives about twice the zero crossings of 1000 Hz in a buffer of the same length,
        // which shows the new frequency took effect.
        assertEquals(20, zeroCrossings(nextToneBuffer()), 2);
        module.setTestConfig("{\"freq\":2000,\"isRight\":false,\"dBVal\":60}", answers::add);
        assertEquals(40, zeroCrossings(nextToneBuffer()), 2);
        module.stopTest(answers::add);
        assertFalse(Lyraudio.GetLyraudio().isPlaying());
        module.startTest("{\"freq\":1000}", answers::add);
        // The JSON lacks isRight and dBVal, so the callback gets the error string instead of a
        // JSON answer; it lands at index 1, which shows that setTestConfig and stopTest called
        // back nothing.
        assertEquals("JSON 异常", answers.get(1));
    }

    @Test
    public void speakerCalibrationSystemVolumeCompensationAndClamp() throws Exception {
        PelvifenTestFitting fitting = new PelvifenTestFitting(activity);
        // The -10 entry applies at 1000 Hz and the +10 entry at 125 Hz, as the tones below show;
        // the rest are zero.
        fitting.setSpkAdjust(new double[]{-10, 0, 0, 10, 0, 0, 0, 0});
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        fitting.startTestAudio(1000, false, 70);        // 70 dB less 10 dB for the speaker
        // The peak is 10 raised to dB/20: 70 less 10 is 60 dB, which gives 1000.
        assertEquals(1000, peak(nextToneBuffer()), 2);
        fitting.setTestConfig(2000, false, 95);          // clamped to 90 dB
        // 90 dB gives 10 to the 4.5, which is 31623.
        assertEquals(31623, peak(nextToneBuffer()), 2);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        fitting.setTestConfig(2000, false, 60);          // 17.5 dB more below the top volume
        // 60 plus 17.5 is 77.5 dB, and 10 to the 3.875 is 7499.
        assertEquals(7499, peak(nextToneBuffer()), 2);
        fitting.setTestConfig(2000, false, 85);          // a loud tone raises the volume first
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        fitting.setTestConfig(125, false, 85);           // 10 dB more for the speaker, still 90 dB at most
        // With the stream back at 15, 85 plus 10 is 95 dB, which is clamped to 90 dB, giving
        // 31623.
        assertEquals(31623, peak(nextToneBuffer()), 2);
        fitting.setTestMaxVal(80);
        fitting.setTestConfig(2000, false, 85);          // the maximum that was set
        // 80 dB gives 10 to the 4, which is 10000.
        assertEquals(10000, peak(nextToneBuffer()), 2);
        fitting.stopTestAudio();
        // The stream was 15 when startTestAudio ran, and that value comes back rather than the 10
        // set later during the test.
        assertEquals("the volume from before the test", 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void headsetPlugAndUnplugAreReportedAndQueried() throws Exception {
        // With no wired output set, this query answers status -1, checked below.
        module.getHeadsetStatus("{}", answers::add);     // a query before listening
        module.listenerHeadsetStatus();
        // Plugging in, state 1, is reported as headSetStatus 0, and unplugging, state 0, as -1;
        // the Bluetooth connection event carries the device's address. The shadow delivers all
        // three on the main looper idle.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        BluetoothDevice earbuds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, earbuds));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
        assertEquals(0, new JSONObject(events.get(0).substring(14)).getInt("headSetStatus"));
        assertEquals(-1, new JSONObject(events.get(1).substring(14)).getInt("headSetStatus"));
        assertEquals("00:11:22:33:44:55", new JSONObject(events.get(2).substring(14)).getString("address"));

        assertEquals(-1, new JSONObject((String) answers.get(0)).getInt("status"));
        // With a wired headset among the outputs, the same query now answers 0, so the query reads
        // the current output devices.
        shadowOf(audio).setOutputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        module.getHeadsetStatus("{}", answers::add);
        assertEquals(0, new JSONObject((String) answers.get(1)).getInt("status"));
        module.removeListenerHeadsetStatus();
        module.removeListenerHeadsetStatus();            // a second removal is harmless
        module.listenerHeadsetStatus();                  // and listening again registers again
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new event means only the last registration is active.
        assertEquals(4, events.size());
        module.removeListenerHeadsetStatus();
    }

    @Test
    public void hearingAidTurnsOnAndOffThroughPelvifen2() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Gains come as a comma-separated string here and as a JSON array in the config call
        // below; both forms are accepted.
        module.set_aid_audio("{\"isOpenH\":true,\"level\":2,\"gains\":\"1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16\",\"volume\":1}", answers::add);
        assertTrue(Lyraudio.GetLyraudio().isHearingPlaying());
        module.set_hearing_aid_config("{\"phonemic\":\"true\",\"gains\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16]}", answers::add);
        assertEquals(1, Lyraudio.GetLyraudio().isPhoneMicrophone());
        module.set_hearing_aid_config("{\"phonemic\":\"0\"}", answers::add);
        module.setVolume("0.5");
        module.set_aid_audio("{\"isOpenH\":false}", answers::add);
        assertFalse(Lyraudio.GetLyraudio().isHearingPlaying());
        module.set_aid_audio("{\"isOpenH\":true}", answers::add);
        // Only the final isOpenH true, sent without level or gains, answers the error string;
        // every earlier call in this test sent no answer.
        assertEquals(List.of("JSON 异常"), answers);
        // Fewer than 16 values are padded with zeros to a length of 16.
        assertArrayEquals(new double[]{1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Pelvifen.StringToArray("1,2,3"), 0);
    }

    @Test
    public void noiseMeterFiresTheLevelOfTheMicrophone() throws Exception {
        // The shadow returns this amplitude only while the recorder is recording.
        ShadowLevelMediaRecorder.amplitude = 1000;
        module.stopTest(answers::add);                   // a test method before the meter
        module.startNoiseMeter(0, answers::add);
        // The meter reports from outside the test thread, so this polls for up to about a second,
        // idling the main looper to deliver posted events.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        module.startTest("{\"freq\":1000,\"isRight\":true,\"dBVal\":40}", answers::add);
        module.stopNoiseMeter(answers::add);             // stops the meter that startTest kept
        ShadowLevelMediaRecorder.amplitude = 0;
        assertFalse(events.isEmpty());
        // Skips "dBSPL" and its space; 60 is 20 times log10 of the amplitude 1000 fed in.
        JSONObject level = new JSONObject(events.get(0).substring(6));
        assertEquals("dBSPL", events.get(0).substring(0, 5));
        assertEquals(60, level.getInt("value"));
        ShadowLevelMediaRecorder.amplitude = 1000;
        events.clear();
        // The amplitude is fed in again for 300 ms after the stop, so any reading still taken
        // would show up as an event.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLevelMediaRecorder.amplitude = 0;
        assertEquals("no readings after the stop", List.of(), events);
    }
}

/*
 * Exercises the hearing-aid classes, the earbud status parser and the location helper through the
 * calls their callers make, under Robolectric. The engine returned by Lyraudio.GetLyraudio() is
 * shared across the tests, so it is stopped after each one. To see which microphone an aid picks,
 * a test first has connectBluetoothHeadset give the shadow AudioManager a Bluetooth microphone
 * with a known id. watchRecordingDevice then swaps the aid's "audioAid" field for an engine that
 * records the id it is given. status feeds a frame to statusUtils.setStatus and collects the
 * params of the "statusEvt" event it fires.
 */
package com.elmelix.bluetoothsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelvifen.hearingaid.audio.Lyraudio;
import com.pelvifen.hearingaid.audio.Pelvifen_1;
import com.pelvifen.hearingaid.audio.Pelvifen_2;
import com.taobao.weex.WXSDKInstance;
import com.veldetra.gaia.LocationUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import licence.LicenceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The library classes as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This comes from the same application the aids are built with, so the stream volumes they set
     * can be read back here.
     */
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @After
    public void stopEngine() {
        // Stops the shared engine so that a hearing loop left playing by one test does not show up
        // as isHearingPlaying in the next.
        Lyraudio.GetLyraudio().stop();
    }

    /** The engine as the aid class holds it, keeping the recording device that it is given. */
    static class RecordingDeviceEngine extends Lyraudio {
        /**
         * If this is still -1, setRecordingDeviceId was never called on this engine.
         */
        int recordingDevice = -1;

        @Override
        public void setRecordingDeviceId(int deviceId) {
            // The parent method is not called, so this engine only records the id.
            recordingDevice = deviceId;
        }
    }

    /**
     * The swap must come after the aid is built and before the config call being checked; earlier
     * calls went to the engine the aid held before.
     */
    private static RecordingDeviceEngine watchRecordingDevice(Object aid) {
        RecordingDeviceEngine engine = new RecordingDeviceEngine();
        ReflectionHelpers.setField(aid, "audioAid", engine);
        return engine;
    }

    /** A Bluetooth headset: its output and its microphone, which has the given id. */
    private void connectBluetoothHeadset(int microphoneId) {
        AudioDeviceInfo microphone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // The builder has no setter for an id, so the id is written by reflection into the handle
        // of the device's audio port, the field behind the device's id.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(microphone, "mPort"), "mHandle"), "mId", microphoneId);
        // Only the SCO microphone is an input and only the A2DP device is an output, so the aid
        // has exactly one Bluetooth microphone to choose.
        shadowOf(audio).setInputDevices(Arrays.asList(microphone));
        shadowOf(audio).setOutputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
    }

    private static KeyEvent[] press(int keyCode) {
        // A down event followed by an up event, as a real press produces; tests feed both to check
        // that one press toggles once, not once per event.
        return new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), new KeyEvent(KeyEvent.ACTION_UP, keyCode)};
    }

    private Map<String, Object> status(byte[] frame) {
        Map<String, Object> out = new HashMap<>();
        // out is read as soon as setStatus returns, so the params must be fired during the call;
        // any other event name fails inside the callback.
        statusUtils.setStatus(frame, "AA:BB", "buds", new WXSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                assertEquals("statusEvt", eventName);
                out.putAll(params);
            }
        });
        return out;
    }

    @Test
    public void statusFrameFieldsFollowItsLength() {
        // A 10-byte frame yields an empty map.
        assertTrue(status(new byte[10]).isEmpty());
        // In a 59-byte frame every field checked below is present: byte 10 gives R_Battery, bytes
        // 11 and 12 give voltageL, byte 15 gives L_Volume, byte 21 gives WRDC_Auto, bytes 27 to 32
        // give the opposite ear's address, and bytes 47 to 50 give L_Ver.
        byte[] frame = new byte[59];
        frame[1] = 4;
        frame[9] = (byte) 0xC8;
        frame[10] = 80;
        frame[11] = 0x0F;
        frame[12] = (byte) 0xA0;
        frame[15] = 9;
        frame[21] = 1;
        // Bytes 0xA1 to 0xA6 come back in order as uppercase hex pairs joined by colons.
        for (int i = 0; i < 6; i++) frame[27 + i] = (byte) (0xA1 + i);
        frame[36] = 0x01;   // VAD: the lowest bit of the last left algorithm byte
        frame[33] = (byte) 0x80;
        frame[45] = (byte) 0xA5;
        frame[47] = 4; frame[48] = 3; frame[49] = 2; frame[50] = 1;
        Map<String, Object> full = status(frame);
        assertEquals("入耳", full.get("L_To_Ear"));
        assertEquals(0, full.get("L_Battery"));
        assertEquals((byte) 80, full.get("R_Battery"));
        // The high byte comes first: 0x0F then 0xA0 make the short 0x0FA0, which is 4000.
        assertEquals((short) 0x0FA0, full.get("voltageL"));
        assertEquals((byte) 9, full.get("L_Volume"));
        assertEquals(true, full.get("WRDC_Auto"));
        assertEquals("A1:A2:A3:A4:A5:A6", full.get("opposite_ear_address"));
        Map<?, ?> left = (Map<?, ?>) full.get("algorithm_status_l");
        assertEquals(true, left.get("VAD"));
        assertEquals(false, left.get("STERO"));
        assertEquals(false, left.get("ALG_SIMP_DUAL"));

        assertEquals(true, full.get("isConnectL"));
        assertEquals("1.2.3.4", full.get("L_Ver"));

        // A 16-byte frame stops short of the later fields. An all-zero frame of this length reads
        // L_Volume as 15 and isConnectL as false, leaves out WRDC_Auto, and gives the right
        // algorithm map as present but empty.
        Map<String, Object> shortFrame = status(new byte[16]);
        assertEquals(15, shortFrame.get("L_Volume"));
        assertEquals(false, shortFrame.get("isConnectL"));
        assertFalse(shortFrame.containsKey("WRDC_Auto"));
        assertTrue(((Map<?, ?>) shortFrame.get("algorithm_status_r")).isEmpty());
    }

    @Test
    public void pelvifen1RefusedKeyKeepsStartsClosedAndSplitsTheVolume() throws Exception {
        // The server is stopped in finally, so a failed assertion still shuts it down.
        LicenceServer licence = LicenceServer.start(app);
        try {
            Pelvifen_1 aid = new Pelvifen_1(app);
            // With the key refused, both start calls answer code -1 and neither the tone nor the
            // hearing loop starts.
            assertEquals("Timeout", aid.set_user_key("any-key").getString("message"));
            assertEquals(-1, aid.set_user_key("").getInt("code"));
            assertEquals(-1, aid.start_test_audio(1000, true, 40).getInt("code"));
            assertEquals(-1, aid.start_hearing_aid_audio(2, new double[16], 0.5).getInt("code"));
            assertFalse(Lyraudio.GetLyraudio().isPlaying());
            assertFalse(Lyraudio.GetLyraudio().isHearingPlaying());

            // Changing the test settings must not start a tone when none is playing.
            aid.set_test_config(2000, true, 40);
            assertFalse("set_test_config starts no tone", Lyraudio.GetLyraudio().isPlaying());
            aid.stop_test_audio();

            aid.setVolume(0.9);   // 0.9 of 15 + 12 steps: system 14, pre-gain 10
            assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            aid.onKey(null, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertEquals("a step inside the pre-gain leaves the stream", 14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // 14 of 27 steps is exactly 14 system steps with no pre-gain, so the next down key has
            // to move the stream itself, from 14 to 13.
            aid.setVolume(14 / 27.0);  // system 14, no pre-gain
            aid.onKey(null, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            aid.onKey(null, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals("the key after a stream step moves the stream again", 14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertFalse("other keys are left to the view", aid.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            // Hearing was off at the start of the test, so a single toggle for the whole press
            // turns it on.
            for (KeyEvent event : press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) aid.onKey(null, event.getKeyCode(), event);
            assertTrue("one press of play/pause, one toggle", Lyraudio.GetLyraudio().isHearingPlaying());

            // Microphone choice 1 selects the phone's microphone, and the same call sets the
            // stream, which reads back as 5.
            aid.set_hearing_aid_config(2, 0.5f, 0.2f, 1, new double[16], true);
            assertEquals(1, Lyraudio.GetLyraudio().isPhoneMicrophone());
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            aid.stop_hearing_aid_audio();
            // The headset and the recording engine are put in place only now, so the recorded id
            // comes from the second config call, with microphone choice 2.
            connectBluetoothHeadset(7);
            RecordingDeviceEngine engine = watchRecordingDevice(aid);
            aid.set_hearing_aid_config(2, 0.5f, 0.2f, 2, new double[16], true);
            assertEquals("the headset's microphone", 7, engine.recordingDevice);
        } finally {
            licence.stop();
        }
    }

    @Test
    public void pelvifen2ReportsHeadsetVolumeAndPlayStateAndRunsTheAid() throws Exception {
        // With RECORD_AUDIO granted, starting the aid is expected to answer code 0.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Pelvifen_2 aid = new Pelvifen_2(app);
        List<String> reports = new ArrayList<>();
        // Each listener appends to reports in the order it fires; the headset and volume listeners
        // report once when registered, taking indices 0 and 1, which is why the play reports are
        // checked from index 2.
        aid.headset_start(status -> reports.add("headset " + status));
        aid.volume_start(volume -> reports.add("volume " + volume));
        aid.voicePlay_start(playing -> reports.add("play " + playing));
        assertEquals(0, aid.start_hearing_aid_audio(2, new double[16], 1.0).getInt("code"));
        assertTrue(Lyraudio.GetLyraudio().isHearingPlaying());
        aid.set_hearing_aid_config("{\"phonemic\":\"1\",\"level\":1}");
        assertEquals(1, Lyraudio.GetLyraudio().isPhoneMicrophone());
        aid.setVolume(0.5);
        assertEquals(15, aid.get_max_volume());
        // The focus listener the aid registered is called directly to play a transient duck and
        // then focus coming back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("focus back after a duck restarts the aid", Lyraudio.GetLyraudio().isHearingPlaying());
        for (KeyEvent event : press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            // Each event is sent straight to the aid's receiver; the shadow delivers broadcasts on
            // the main looper, so the idle below must run before the check.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, Pelvifen_2.MediaReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("one press of play/pause through the media button receiver, one toggle", Lyraudio.GetLyraudio().isHearingPlaying());
        aid.stop_hearing_aid_audio();
        assertFalse(Lyraudio.GetLyraudio().isHearingPlaying());
        aid.voicePlay_stop();
        // reported at once, at the start, across the microphone switch's restart, at the duck and
        // the focus coming back, at the play/pause key, at the stop, at voicePlay_stop
        assertEquals(Arrays.asList("play false", "play true", "play false", "play true", "play false", "play true",
                        "play false", "play false", "play false"),
                reports.subList(2, reports.size()));
        // Only the prefix of the volume report is checked, because the value it carries is not set
        // by the test.
        assertEquals("headset 0", reports.get(0));
        assertTrue(reports.get(1).startsWith("volume "));

        connectBluetoothHeadset(7);
        RecordingDeviceEngine engine = watchRecordingDevice(aid);
        // The recorded id shows the aid picked the headset's microphone from the input list this
        // call found.
        aid.set_hearing_aid_config("{\"phonemic\":\"1\"}");
        assertEquals("the headset's microphone", 7, engine.recordingDevice);
        // Both listeners are stopped so no further reports are made after the test.
        aid.volume_stop();
        aid.headset_stop();
    }

    private static Location fix(String provider, long time, float accuracy) {
        // Only provider, time and accuracy are set on the fix.
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void locationKeepsTheBetterFix() throws Exception {
        LocationUtil util = new LocationUtil();
        // Registers for updates; the shadow hands simulated fixes to listeners on the main looper,
        // so each one is followed by an idle.
        util.getLocation(app);
        LocationManager manager = app.getSystemService(LocationManager.class);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 1_000_000, 50);
        shadowOf(manager).simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        // The kept fix is private, so it is read by reflection.
        Field best = LocationUtil.class.getDeclaredField("mLocation");
        best.setAccessible(true);
        assertEquals(50, ((Location) best.get(util)).getAccuracy(), 0);
        // This fix is 500 ms newer and ten times more accurate, 5 m against 50 m, so it must
        // replace the network fix.
        Location gps = fix(LocationManager.GPS_PROVIDER, 1_000_500, 5);
        shadowOf(manager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the more accurate fix wins", LocationManager.GPS_PROVIDER, ((Location) best.get(util)).getProvider());
        // Unregisters so the location manager holds no listener once the test ends.
        util.removeListener();
    }
}

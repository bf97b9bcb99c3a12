/*
 * Calls the library classes directly, the way their callers do, and prints what each returns or
 * reports. Device status frames go to statusUtils together with a Weex page whose global events
 * are printed. Pelvifen_1 runs while a licence server is up, and Pelvifen_2 runs after
 * RECORD_AUDIO is granted. LocationUtil is given a network fix and then a GPS fix through the
 * shadowed LocationManager, and its listener is removed last.
 */
package com.elmelix.bluetoothsdk.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.pelvifen.hearingaid.audio.Pelvifen_1;
import com.pelvifen.hearingaid.audio.Pelvifen_2;
import com.taobao.weex.WXSDKInstance;
import com.veldetra.gaia.LocationUtil;

import java.util.Map;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the library classes used as their callers would, with what comes back printed. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overrides fireGlobalEventCallback so that every global event the library fires on this
        // page is printed.
        WXSDKInstance page = new WXSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + " " + params);
            }
        };
        byte[] frame = new byte[59];
        // Fills the frame with i*7 cut down to a byte, which wraps past 127: i = 19 gives 133,
        // stored as -123.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i * 7);
        // Three positions are then overwritten with fixed values.
        frame[1] = 4; frame[2] = 1; frame[45] = (byte) 0xA5;
        statusUtils.setStatus(frame, "00:11:22:33:44:55", "earbuds", page);
        // A second, 12-byte frame for the same address and name.
        statusUtils.setStatus(new byte[]{0, 2, 3, 1, 0, 1, 0, 1, 0, 90, 85, 1}, "00:11:22:33:44:55", "earbuds", page);

        // Started before Pelvifen_1's first call and stopped after its last one.
        LicenceServer licence = LicenceServer.start(app);
        Pelvifen_1 one = new Pelvifen_1(app);
        System.out.println("Pelvifen_1 set_user_key -> " + one.set_user_key("my-key"));
        System.out.println("Pelvifen_1 start_test_audio -> " + one.start_test_audio(1000, true, 40));
        System.out.println("Pelvifen_1 start_hearing_aid_audio -> " + one.start_hearing_aid_audio(2, new double[16], 0.5));
        System.out.println("Pelvifen_1 set_test_config -> " + one.set_test_config(2000, false, 30));
        System.out.println("Pelvifen_1 setVolume -> " + one.setVolume(0.6));
        System.out.println("Pelvifen_1 set_hearing_aid_config -> " + one.set_hearing_aid_config(2, 0.5f, 0.6f, 0, new double[16], true));
        System.out.println("Pelvifen_1 volume key -> " + one.onKey(null, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        System.out.println("Pelvifen_1 stop_test_audio -> " + one.stop_test_audio());
        System.out.println("Pelvifen_1 stop_hearing_aid_audio -> " + one.stop_hearing_aid_audio());
        licence.stop();

        // Granted before Pelvifen_2 is constructed.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Pelvifen_2 two = new Pelvifen_2(app);
        // Each listener prints the headset status, volume or playing state it is given.
        two.headset_start(status -> System.out.println("Pelvifen_2 headset -> " + status));
        two.volume_start(volume -> System.out.println("Pelvifen_2 volume -> " + volume));
        two.voicePlay_start(playing -> System.out.println("Pelvifen_2 playing -> " + playing));
        System.out.println("Pelvifen_2 start_hearing_aid_audio -> " + two.start_hearing_aid_audio(2, new double[16], 0.5));
        System.out.println("Pelvifen_2 set_hearing_aid_config -> " + two.set_hearing_aid_config("{\"level\":1,\"phonemic\":\"true\"}"));
        System.out.println("Pelvifen_2 setVolume -> " + two.setVolume(0.7));
        System.out.println("Pelvifen_2 get_max_volume -> " + two.get_max_volume());
        System.out.println("Pelvifen_2 stop_hearing_aid_audio -> " + two.stop_hearing_aid_audio());
        two.voicePlay_stop();

        LocationUtil location = new LocationUtil();
        location.getLocation(app);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Simulates a network fix with 60 m accuracy and then a GPS fix with 5 m accuracy at the
        // same place. The looper is idled after each fix so the update reaches LocationUtil.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(31.23);
            fix.setLongitude(121.47);
            fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 60);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("LocationUtil " + provider + " fix given");
        }
        location.removeListener();
    }
}

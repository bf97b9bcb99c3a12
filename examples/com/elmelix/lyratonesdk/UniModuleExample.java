/*
 * Plays uni-app's part for the Pelvifen module of this package. The module is given an activity's
 * Weex instance, and its methods are called with JSON option strings as a page would call them.
 * Every callback answer and global event is printed. RECORD_AUDIO is granted first. The noise
 * meter's level comes from ShadowLevelMediaRecorder, and the tone and hearing-aid state are read
 * from Lyraudio.GetLyraudio().
 */
package com.elmelix.lyratonesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvifen.hearingaid.audio.Lyraudio;
import com.taobao.weex.WXSDKInstance;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: uni-app's part, played by hand: the module is created with an activity's instance, each
 * method is called with JSON options as a page would, and every callback and global event is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UniModuleExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WXSDKInstance page = new WXSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + " " + params);
            }
        };
        // This Pelvifen is the module in this package, not the Cordova plugin of the same name.
        Pelvifen module = new Pelvifen();
        // Both instance fields point at the same page, so events sent through either one are
        // printed.
        module.mUniSDKInstance = page;
        module.mWXSDKInstance = page;

        // Gives the recorder shadow a fixed amplitude while the noise meter runs; it is set back
        // to 0 once the meter stops.
        ShadowLevelMediaRecorder.amplitude = 3000;
        module.startNoiseMeter(0, answer -> System.out.println("startNoiseMeter -> " + answer));
        // Five rounds of a 200 ms sleep followed by a looper idle let the meter post several
        // readings.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        module.stopNoiseMeter(answer -> System.out.println("stopNoiseMeter -> " + answer));
        ShadowLevelMediaRecorder.amplitude = 0;
        module.startTest("{\"freq\":1000,\"isRight\":true,\"dBVal\":40}", answer -> System.out.println("startTest -> " + answer));
        Thread.sleep(200);
        module.setTestConfig("{\"freq\":2000,\"isRight\":false,\"dBVal\":50}", answer -> System.out.println("setTestConfig -> " + answer));
        System.out.println("tone playing: " + Lyraudio.GetLyraudio().isPlaying());
        module.stopTest(answer -> System.out.println("stopTest -> " + answer));
        module.listenerHeadsetStatus();
        // A wired-headset plug event with state 1, sent while the module listens and delivered by
        // the idle that follows.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        module.getHeadsetStatus("{}", answer -> System.out.println("getHeadsetStatus -> " + answer));
        module.removeListenerHeadsetStatus();
        // The gains option is a comma-separated string of 16 values.
        module.set_aid_audio("{\"isOpenH\":true,\"level\":2,\"gains\":\"0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15\",\"volume\":1}", answer -> System.out.println("set_aid_audio -> " + answer));
        System.out.println("hearing aid running: " + Lyraudio.GetLyraudio().isHearingPlaying());
        module.set_hearing_aid_config("{\"level\":1,\"balance\":0.5,\"phonemic\":\"true\"}", answer -> System.out.println("set_hearing_aid_config -> " + answer));
        module.setVolume("0.5");
        // isOpenH false turns the hearing aid off again, and the next line prints that state.
        module.set_aid_audio("{\"isOpenH\":false}", answer -> System.out.println("set_aid_audio -> " + answer));
        System.out.println("hearing aid running: " + Lyraudio.GetLyraudio().isHearingPlaying());
    }
}

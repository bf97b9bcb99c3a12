/*
 * Drives the Pelvifen Cordova plugin inside a real MainActivity under Robolectric, calling each
 * action in the order a page would and printing every result its callbacks receive. The plugin is
 * taken from the activity's Cordova web view. A licence server runs for the whole run, and every
 * microphone read is fed a synthetic sine wave. Every call goes through exec, which waits and then
 * drains the main looper so that results posted back to the main thread are printed before the
 * next action starts.
 */
package com.belridor.TalkAid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.pelvifen.hearingaid.audio.Pelvifen;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import licence.LicenceServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Start: the app's main screen with the Cordova plugin, driven as the page's JavaScript would
 * drive it; every result that reaches a callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginExample {
    private CordovaWebView webView;
    private Pelvifen plugin;

    /**
     * Prints the action and its arguments, then runs the action with a callback that prints each
     * result. It then sleeps 300 ms and idles the main looper, so that both work on other threads
     * and main-thread work posted by it have run.
     */
    private void exec(String action, Object... args) throws Exception {
        CallbackContext callback = new CallbackContext(action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // String results are printed raw, without the quoting that getMessage adds; other
                // types use getMessage's encoded text.
                String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
                // StatusMessages is indexed by the status ordinal, which turns for example OK into
                // its text.
                System.out.println(action + " -> " + PluginResult.StatusMessages[result.getStatus()] + " " + message);
            }
        };
        System.out.println(action + " " + Arrays.toString(args));
        plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LicenceServer licence = LicenceServer.start(activity);
        // appView is a protected field of CordovaActivity, so it is read by reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        // The plugin is looked up by the name it is registered under in the web view's plugin
        // manager.
        plugin = (Pelvifen) webView.getPluginManager().getPlugin("Pelvifen");
        // Every AudioRecord read yields a sine of amplitude 2000 with a period of about 31.4
        // samples (2π·5). The phase restarts at each read, since i counts from zero rather than
        // from the offset.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (2000 * Math.sin(i / 5.0));
                return size;
            }
        });

        exec("initial");
        exec("get_headset");
        exec("headset_start");
        exec("headset_stop");
        exec("volume_start");
        exec("get_volume");
        exec("get_max_volume");
        exec("setVolume", new JSONObject().put("Hvolume", 40).put("Mvolume", 50));
        // Sends the volume-up key straight to the plugin's key handler. A volume-changed broadcast
        // for the music stream follows, and the idle after it delivers the broadcast.
        plugin.onKey(null, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idle();
        exec("volume_stop");
        exec("voicePlay_start");
        exec("voicePlay_stop");
        exec("setUserKey", "my-key");
        exec("start_test_audio", 1000, true, 40);
        exec("set_test_config", 2000, false, 0.5);
        exec("stop_test_audio");
        exec("start_hearing_aid_audio", 2, new JSONArray(new int[16]), 0.5);
        exec("set_hearing_aid_config", new JSONObject().put("level", 2).put("balance", 0.5).put("phonemic", "true"));
        exec("stop_hearing_aid_audio");
        exec("set_gains", new JSONObject().put("lr", false).put("type", 1).put("index", 0).put("data", 6));
        exec("get_gains");
        exec("noise_start");
        // Lets 600 ms of main-looper time pass so that the noise meter can post readings before it
        // is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        exec("noise_stop");
        exec("check_wechat");
        exec("upgrade");
        // sendBroadcastSync delivers fastStartTest at once, so the music volume printed on the
        // next line already reflects it.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("fastStartTest").putExtra("fixed_system_volume", true));
        System.out.println("fastStartTest -> music volume " + activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        licence.stop();
    }
}

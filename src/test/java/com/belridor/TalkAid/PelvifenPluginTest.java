/*
 * Tests the Pelvifen Cordova plugin as Cordova creates it inside a real MainActivity under
 * Robolectric. Each test starts with a fresh activity and an "initial" call that must answer OK.
 * Each test ends by stopping the Lyraudio test tone and hearing aid, any licence server it
 * started, and the activity. Actions go through exec, which collects the results sent to a
 * callback and waits for an exact count. Shadows provide the audio devices, notification settings,
 * installed packages and microphone input, and reflection reaches the private members the
 * assertions need.
 */
package com.belridor.TalkAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.pelvifen.hearingaid.audio.Lyraudio;
import com.pelvifen.hearingaid.audio.Pelvifen;
import com.pelvifen.hearingaid.audio.WhiteService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import licence.LicenceServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** The Cordova plugin as Cordova creates it from config.xml inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PelvifenPluginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView webView;
    private Pelvifen plugin;
    private AudioManager audio;
    /**
     * Set only by tests that start a licence server; close stops it when it is set.
     */
    private LicenceServer licence;

    @Before
    public void openMainScreen() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // appView is protected in CordovaActivity, so reflection reads it.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        plugin = (Pelvifen) webView.getPluginManager().getPlugin("Pelvifen");
        audio = activity.getSystemService(AudioManager.class);
        // Every test therefore runs after initial has answered OK exactly once.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("initial", 1).get(0).getStatus());
    }

    @After
    public void close() {
        // The tone and the hearing aid are stopped here so neither keeps playing after the test.
        Lyraudio.GetLyraudio().stopTestAudio();
        Lyraudio.GetLyraudio().stop();
        if (licence != null) licence.stop();
        // Runs the activity through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    /** Executes an action as the page's JavaScript would and waits for that many results. */
    private List<PluginResult> exec(String action, int expected, Object... args) throws Exception {
        // A thread-safe list, so results that arrive from any thread are kept, including those
        // from keep-callback actions that arrive after exec has returned.
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CallbackContext callback = new CallbackContext(action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // execute must return true, meaning the plugin accepted the action.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        // Polls at most 300 times at 10 ms, about 3 s, idling the main looper each round. With
        // expected 0 the loop does not run at all.
        for (int i = 0; i < 300 && results.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so a result beyond the expected number that has already
        // arrived fails the test.
        assertEquals(action, expected, results.size());
        return results;
    }

    private static String message(PluginResult result) {
        // String results are compared raw; other types use getMessage's encoded text.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    @Test
    public void initialStartsTheForegroundServiceAndRegistersTheActions() throws Exception {
        // The first service started since setup must be WhiteService.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(WhiteService.class.getName(), service.getComponent().getClassName());
        // With the default audio shadow, the plugin reports a maximum of "27".
        assertEquals("27", message(exec("get_max_volume", 1).get(0)));
    }

    @Test
    public void headsetTypeIsABitPerKindOfOutput() throws Exception {
        // Wired and USB headsets together give "5", the sum of one bit for each kind; A2DP alone
        // gives "2".
        shadowOf(audio).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()));
        assertEquals("5", message(exec("get_headset", 1).get(0)));
        PluginResult started = exec("headset_start", 1).get(0);
        assertEquals("5", message(started));
        // headset_start answers with the current value and keeps its callback for later changes.
        assertTrue(started.getKeepCallback());
        shadowOf(audio).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        assertEquals("2", message(exec("get_headset", 1).get(0)));
        exec("headset_stop", 1);
    }

    @Test
    public void volumeIsReadSetAndFollowedThroughKeysAndBroadcasts() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // With notifications turned off, get_volume also shows an alert dialog, which is checked
        // below.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Music volume 7 reads back as 46.9 on the plugin's scale.
        assertEquals(46.9, Double.parseDouble(message(exec("get_volume", 1).get(0))), 0.01);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // volume_start gives no immediate result; the list fills later as volume changes are
        // reported.
        List<PluginResult> volume = exec("volume_start", 0);
        // mediaSession is private, so reflection is used to check that volume_start made it
        // active.
        Field session = Pelvifen.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        assertTrue(((MediaSessionCompat) session.get(plugin)).isActive());
        // Hvolume 30 with Mvolume -1 leaves the music stream at 5.
        exec("setVolume", 1, new JSONObject().put("Hvolume", 30).put("Mvolume", -1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A volume-up key, even one sent as key up, raises the music volume by one step, from 5 to
        // 6.
        plugin.onKey(null, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Keys the plugin does not handle return false so that they reach the web view.
        assertFalse("other keys reach the web view", plugin.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // The music-stream broadcast makes volume_start's callback report 40.2, which is read from
        // its newest result.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.2, Double.parseDouble(message(volume.get(volume.size() - 1))), 0.01);
        assertEquals("Mvolume may be left out", PluginResult.Status.OK.ordinal(),
                exec("setVolume", 1, new JSONObject().put("Hvolume", 30)).get(0).getStatus());
        exec("volume_stop", 1);
    }

    @Test
    public void fastStartTestFixesTheSystemVolumeAndRestoresIt() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // fixed_system_volume true sets the music volume to 8; false then restores the 3 it had
        // before.
        broadcasts.sendBroadcastSync(new Intent("fastStartTest").putExtra("fixed_system_volume", true));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        broadcasts.sendBroadcastSync(new Intent("fastStartTest").putExtra("fixed_system_volume", false));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void voicePlayReportsWhetherAnythingPlays() throws Exception {
        // voicePlay_start reports "0" at once, then "1" on play and "0" on pause.
        List<PluginResult> reports = exec("voicePlay_start", 1);
        plugin.onKey(null, KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        plugin.onKey(null, KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(Arrays.asList("0", "1", "0"), Arrays.asList(message(reports.get(0)), message(reports.get(1)), message(reports.get(2))));
        // A down and an up of the same play/pause press toggle only once, which leaves the hearing
        // aid playing.
        plugin.onKey(null, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        plugin.onKey(null, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue("one press of play/pause, one toggle", Lyraudio.GetLyraudio().isHearingPlaying());
        List<PluginResult> stopped = exec("voicePlay_stop", 1);
        assertEquals(PluginResult.Status.OK.ordinal(), stopped.get(0).getStatus());
    }

    @Test
    public void refusedKeyKeepsTheTestAndTheHearingAidClosed() throws Exception {
        // While the licence server runs, an empty key is refused with the empty-parameter message,
        // and any other key fails with ERROR "Timeout".
        licence = LicenceServer.start(activity);
        assertEquals("参数为空", message(exec("setUserKey", 1, "").get(0)));
        PluginResult refused = exec("setUserKey", 1, "any-key").get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Timeout", message(refused));

        // Without an accepted key, the test tone answers "No User Key" and the hearing aid answers
        // "0", and neither one starts.
        assertEquals("No User Key", message(exec("start_test_audio", 1, 1000, true, 40).get(0)));
        assertEquals("0", message(exec("start_hearing_aid_audio", 1, 2, new JSONArray(new int[16]), 0.5).get(0)));
        // set_test_config answers, but starts no tone.
        exec("set_test_config", 1, 2000, false, 0.5);
        assertFalse("set_test_config starts no tone", Lyraudio.GetLyraudio().isPlaying());
        assertFalse(Lyraudio.GetLyraudio().isHearingPlaying());
        exec("stop_test_audio", 1);
        exec("stop_hearing_aid_audio", 1);
    }

    @Test
    public void hearingAidConfigSwitchesTheMicrophone() throws Exception {
        // phonemic "true" selects the phone microphone (1); phonemic "false" on its own switches
        // back to 0.
        exec("set_hearing_aid_config", 1, new JSONObject().put("level", 2).put("balance", 0.5)
                .put("phonemic", "true").put("gains", new JSONArray(new int[16])).put("enableEC", true));
        assertEquals(1, Lyraudio.GetLyraudio().isPhoneMicrophone());
        exec("set_hearing_aid_config", 1, new JSONObject().put("phonemic", "false"));
        assertEquals(0, Lyraudio.GetLyraudio().isPhoneMicrophone());
    }

    @Test
    public void gainsSetPerEarAndBandComeBackAndWdrcTablesAreRead() throws Exception {
        // set_gains answers nothing. lr true with type 2 and index 3 writes band 3 of rgains2, and
        // lgains2 stays 0.
        exec("set_gains", 0, new JSONObject().put("lr", true).put("type", 2).put("index", 3).put("data", 4.5));
        // A short wait before reading the gains back, since set_gains gives no result that exec
        // could wait for.
        Thread.sleep(100);
        JSONObject gains = new JSONObject(message(exec("get_gains", 1).get(0)));
        assertEquals(4.5, new JSONArray(gains.getString("rgains2")).getDouble(3), 0);
        assertEquals(0.0, new JSONArray(gains.getString("lgains2")).getDouble(3), 0);

        // The tables for each ear: a start row of 32 values, four rows each of input and output
        // knees, and five rows of rates.
        JSONArray row = new JSONArray(new int[32]);
        JSONArray knees = new JSONArray(Arrays.asList(row, row, row, row));
        JSONArray rates = new JSONArray(Arrays.asList(row, row, row, row, row));
        JSONObject tables = new JSONObject().put("LstartKnee", row).put("LinputKnee", knees).put("LoutputKnee", knees)
                .put("Lrate", rates).put("RstartKnee", row).put("RinputKnee", knees).put("RoutputKnee", knees).put("Rrate", rates);
        // set_new_gains is private, so it is called by reflection with the tables wrapped in an
        // array and no callback, and it must return true.
        Method setNewGains = Pelvifen.class.getDeclaredMethod("set_new_gains", JSONArray.class, CallbackContext.class);
        setNewGains.setAccessible(true);
        assertEquals(true, setNewGains.invoke(plugin, new JSONArray().put(tables), null));
    }

    @Test
    public void noiseLevelComesFromTheMicrophoneInput() throws Exception {
        // Every microphone read returns samples of 1000.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // noise_start answers nothing at once; its levels arrive afterwards.
        List<PluginResult> levels = exec("noise_start", 0);
        Thread.sleep(300);
        // 600 ms of looper time let the meter post at least one level before noise_stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        exec("noise_stop", 0);
        assertFalse(levels.isEmpty());
        // The expected 60 equals 20·log10(1000).
        assertEquals(60, new JSONObject(message(levels.get(0))).getInt("dB"));
    }

    @Test
    public void weChatCheckAndUpgradeFollowTheInstalledPackages() throws Exception {
        // With none of the packages installed, WeChat is not found and upgrade fails.
        assertEquals("false", message(exec("check_wechat", 1).get(0)));
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("upgrade", 1).get(0).getStatus());
        // Installs WeChat and two store packages.
        for (String name : new String[]{"com.tencent.mm", "com.xiaomi.market", "com.oppo.market"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertEquals("true", message(exec("check_wechat", 1).get(0)));
        assertEquals(PluginResult.Status.OK.ordinal(), exec("upgrade", 1).get(0).getStatus());
        // Without a MARKET entry in the app's meta-data, upgrade opens the store package asserted
        // here.
        assertEquals("com.xiaomi.market", shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());

        // A MARKET meta-data entry naming the other store makes upgrade open that store instead.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("MARKET", "com.oppo.market");
        exec("upgrade", 1);
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("com.oppo.market", store.getPackage());
    }
}

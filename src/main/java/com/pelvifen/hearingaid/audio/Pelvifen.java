/*
 * Bridges a JavaScript app to native hearing-aid audio as a Cordova plugin: execute looks up a
 * named Action in a static map and runs it either inline or on the Cordova thread pool.
 * pluginInitialize registers only "initial", and initial() fetches the audio engine objects,
 * starts a service, picks sample rate and echo delay, and registers every other action. Later
 * actions drive hearing playback, test tones, per-band gains, volume, headset detection and noise
 * metering, and answer through callbacks kept in fields. Shared fields such as isTesting, Hfv, Mfv
 * and volume_t tie test mode and hearing mode together, and the audio focus listener stops or
 * restarts whichever mode isTesting selects.
 */
package com.pelvifen.hearingaid.audio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.pelvifen.hearingaid.audio.audiometry.VolumeChangeObserver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides answering Cordova actions, the plugin receives hardware key events from the web view,
 * play-state changes from the audio objects and stream volume changes from VolumeChangeObserver.
 */
public class Pelvifen extends CordovaPlugin implements View.OnKeyListener, PlayStateListener, VolumeChangeObserver.VolumeChangeListener {
  private static final String LOG_TAG = "PelvifenPlugin";
  private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
  private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
  private static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
  private static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
  /**
   * Thirteen gain factors from 1.0 to 10.0, read by set_hearing_aid_volume at index round(Mfv / 8)
   * capped at 12; for example Mfv 50 gives round(6.25) = 6 and factor 3.162278.
   */
  static final float[] digit_volume_array = {1.0f, 1.211528f, 1.467799f, 1.778279f, 2.154435f, 2.610157f, 3.162278f, 3.831187f, 4.641589f, 5.623413f, 6.812921f, 8.254042f, 10.0f};
  AudioManager.OnAudioFocusChangeListener focus_listener;
  AudioFocusRequest focus_request;
  private VolumeChangeObserver mVolumeChangeObserver;

  /**
   * Polls the recorder's level for noise_start: each 0x1001 message sends {"dB": value} on
   * noise_callback with the callback kept open, then queues the next poll 500 ms later, so one
   * loop runs until noise_stop removes the pending messages.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      JSONObject dB = new JSONObject();
      super.handleMessage(msg);
      try {
        dB.put("dB", audioRecorder.getdB_SPL());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      PluginResult plug = new PluginResult(PluginResult.Status.OK, dB);
      plug.setKeepCallback(true);
      noise_callback.sendPluginResult(plug);
      // If two polls are queued, for example after noise_start is called twice, the first one sees
      // the second still pending and does not repost, so the loops collapse back into one.
      if (!handler.hasMessages(0X1001)) {
        handler.sendEmptyMessageDelayed(0X1001, 500);
      }
    }
  };
  AudioRecorder audioRecorder = null;
  /**
   * Stream index saved before test mode changes the music volume and written back when the test
   * ends; it starts at 8 and set_hearing_aid_volume and onResume refresh it.
   */
  int volume_t = 8;
  private BroadcastReceiver headset_receiver = null;
  private BroadcastReceiver volume_receiver = null;
  private PendingIntent media_button_receiver = null;
  private MediaSessionCompat mediaSession = null;
  private AudioAid audioAid = null;
  private TestAudio tester = null;
  private CallbackContext headset_callback = null;
  private CallbackContext volume_callback = null;
  private CallbackContext voicePlay_callback = null;
  private AudioManager audioManager;
  private CallbackContext noise_callback = null;

  /**
   * Bit mask from getheadset, or -1 while a headset report is being reset in headset_start and
   * headset_stop.
   */
  private int headset;
  /**
   * system_volume and pre_digital_volume hold the split made by system_volumeChanged: a combined
   * level is the stream index plus a digital step of 0 to max_predigital_volume.
   */
  private int system_volume = 0;
  private int pre_digital_volume = 0;
  /**
   * Replaced with the real music stream maximum in initial; 15 applies only until then.
   */
  private int max_system_volume = 15;
  /**
   * Equals the highest index of digit_volume_array, so a digital step fits the table.
   */
  private int max_predigital_volume = 12;
  /**
   * Last hearing volume on the stream index × 6.7 scale (index 8 gives 53.6) and last digital
   * volume; set_hearing_aid_volume compares a new Hfv with this one to pick the step direction.
   */
  private float Hfv = 50;
  private float Mfv = 50;
  /**
   * True while a test tone owns the output; key handling, setVolume, onResume, updateHeadsetInfo
   * and the focus listener all branch on it.
   */
  private boolean isTesting = false;
  /**
   * Static, so the registered actions are shared by every instance of the plugin and stay after
   * initial has filled them in.
   */
  private static final HashMap<String, Action> actions = new HashMap<>();
  /**
   * Non-null only after set_user_key found a stored, unexpired key; start_test_audio and
   * start_hearing_aid_audio refuse to run while it is null.
   */
  private String userKey = null;
  /**
   * Last microphone choice (0 built-in, 1 wired, 2 Bluetooth) sent to audioAid;
   * set_hearing_aid_config sends a new one only when it differs from this.
   */
  private int phoneValue = 0;
  /**
   * Makes the permission request and notification prompt in get_volume happen on its first call
   * only.
   */
  private boolean isFirst = true;

  /**
   * Reports the new stream index on the same × 6.7 scale as Hfv, so index 10 is sent as 67.0;
   * nothing is sent until volume_start has stored a callback.
   */
  @Override
  public void onVolumeChanged(int volume) {
    //音量改变时 监听音量
    Log.e("volume", "监听Volume" + volume);
    if (volume_callback != null) {
      PluginResult plug = new PluginResult(PluginResult.Status.OK, (float) (volume * 6.7));
      plug.setKeepCallback(true);
      volume_callback.sendPluginResult(plug);
    }
  }
  
  /**
   * Maps a combined level to a stream index: values above the sum are clamped to it, the exact sum
   * maps to the full stream maximum, and anything else at or above max - 1 maps to max - 1. With
   * 15 and 12: 30 → 27 → 15, 20 → 14, 10 → 10.
   */
  private int getSystemVolumeValue(int volume) {
    if (volume > max_system_volume + max_predigital_volume)
      volume = max_system_volume + max_predigital_volume;
    if (volume > max_system_volume - 1) {
      if (volume == max_system_volume + max_predigital_volume) {
        volume = max_system_volume;
      } else {
        volume = max_system_volume - 1;
      }
    }
 
    return volume;
  }

  /**
   * Consumes media and volume keys by returning true so the platform does not act on them; any
   * other key returns false and keeps its normal handling.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
      // Only the key-down event toggles, so one press is one toggle.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // Only the key-down event toggles here; after stopping, the microphone setting that
        // audioAid reports is applied again.
        if (audioAid.isHearingPlaying()) {
          audioAid.stop();
          audioAid.setMicrophone(audioAid.isPhoneMicrophone());
        } else {
          audioAid.start();
        }
      }
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
      audioAid.start();
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
      audioAid.stop();
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
      // Raising acts on key-up and lowering on key-down, so each press moves one step; during a
      // test both are ignored so the test level stays fixed, and Hfv is read back from the stream
      // after each step.
      if (event.getAction() == KeyEvent.ACTION_UP && !isTesting) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        Hfv = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 6.7);
      }
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && !isTesting) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        Hfv = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 6.7);
      }
      return true;
    }
    return false;
  }

  /**
   * Called after plugin construction and fields have been initialized.
   */
  @Override
  protected void pluginInitialize() {
    // Starts stream volume observation at plugin construction; onDestroy unregisters it.
    mVolumeChangeObserver = new VolumeChangeObserver(cordova.getActivity());
    mVolumeChangeObserver.setVolumeChangeListener(this);
    mVolumeChangeObserver.registerReceiver();
    // Only "initial" is registered here; every other action name is unknown to execute until
    // initial() has run.
    actions.put("initial", new Action(false) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return initial(args, callbackContext);
      }
    });
  }

  /**
   * Executes the request.
   *
   * @param action          The action to execute.
   * @param args            The exec() arguments.
   * @param callbackContext The callback context used when calling back into JavaScript.
   * @return Whether the action was valid.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Unknown names return false so Cordova reports an invalid action; async actions return true
    // at once and answer later on the thread pool, while synchronous ones return the action's own
    // result.
    Action a = actions.get(action);
    if (a != null) {
      if (a.isAsyn) {
        a.asynRun(args, callbackContext);
      } else {
        return a.run(args, callbackContext);
      }
    } else {
      return false;
    }

    return true;
  }

  private boolean initial(final JSONArray args, final CallbackContext callbackContext) {
    final String dump_host;
    if (args.length() > 0) {
      String dump_host_t = null;
      try {
        dump_host_t = args.getString(0);
        if ("localhost".equalsIgnoreCase(dump_host_t))
          dump_host_t = null;
        if ("127.0.0.1".equalsIgnoreCase(dump_host_t))
          dump_host_t = null;
      } catch (Exception e) {
        e.printStackTrace();
      }

      dump_host = dump_host_t;
    } else dump_host = null;

    // Both fields are filled from Lyraudio.GetLyraudio(), and the dump host is set before anything
    // else uses audioAid.
    tester = Lyraudio.GetLyraudio();
    audioAid = Lyraudio.GetLyraudio();
    audioAid.setDumpHost(dump_host);
    // Has to run after audioAid is assigned; setApi returns early while it is null.
    setApi();
    // Starts WhiteService, as a foreground service from Android 8.0 and as a plain service before
    // that.
    Intent intent = new Intent(webView.getContext(), WhiteService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webView.getContext().startForegroundService(intent);
    } else {
      webView.getContext().startService(intent);
    }
    audioManager = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
    audioManager.setSpeakerphoneOn(false);

    // Sample rate and echo delay are picked by device features, and a later call overrides an
    // earlier one. From Android 9 the rate starts at 48000; the low-latency feature sets echo
    // delay 50 and the device's reported output rate (a reported 0 becomes 48000); the pro feature
    // then sets delay 40 with the same rate. Example: an Android 9 low-latency device reporting
    // "44100" gets 48000, then 44100 and delay 50.
    int rate = 44100;
    String strRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

    int echo_delay = 150;
    boolean supportPro = false;
    boolean supportLA = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

      audioAid.setPreferredSampleRate(48000);
    }
    supportLA = cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    if (supportLA == true) {
      echo_delay = 50;
      if (strRate.length() > 0) {
        rate = Integer.parseInt(strRate);
        if (rate == 0) rate = 48000;
        audioAid.setPreferredSampleRate(rate);
      }
    }
    supportPro = cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    if (supportPro == true) {
      echo_delay = 40;
      if (strRate.length() > 0) {
        rate = Integer.parseInt(strRate);
        if (rate == 0) rate = 48000;
        audioAid.setPreferredSampleRate(rate);
      }
    }
    // Listens for the local "fastStartTest" broadcast handled by receiver; onDestroy unregisters
    // it.
    LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver, new IntentFilter("fastStartTest"));
    audioAid.setEchoDelay(echo_delay);
    // From here on get_max_volume and getSystemVolumeValue use the device's real music stream
    // maximum.
    max_system_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Hardware key events delivered to the web view now reach onKey.
    webView.getView().setOnKeyListener(this);

    // Actions built with true run on the Cordova thread pool; "volume_start" and "get_volume" are
    // built with false and run inline on the calling thread.
    actions.put("headset_start", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return headset_start(args, callbackContext);
      }
    });

    actions.put("headset_stop", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return headset_stop(args, callbackContext);
      }
    });

    actions.put("volume_start", new Action(false) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return volume_start(args, callbackContext);
      }
    });

    actions.put("volume_stop", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return volume_stop(args, callbackContext);
      }
    });

    actions.put("voicePlay_start", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return voicePlay_start(args, callbackContext);
      }
    });
    actions.put("voicePlay_stop", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return voicePlay_stop(args, callbackContext);
      }
    });

    actions.put("start_test_audio", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return start_test_audio(args, callbackContext);
      }
    });
    actions.put("stop_test_audio", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return stop_test_audio(args, callbackContext);
      }
    });
    actions.put("set_test_config", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return set_test_config(args, callbackContext);
      }
    });
    actions.put("setVolume", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return setVolume(args, callbackContext);
      }
    });

    actions.put("start_hearing_aid_audio", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return start_hearing_aid_audio(args, callbackContext);
      }
    });

    actions.put("stop_hearing_aid_audio", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return stop_hearing_aid_audio(args, callbackContext);
      }
    });
    actions.put("set_hearing_aid_config", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return set_hearing_aid_config(args, callbackContext);
      }
    });

    actions.put("get_max_volume", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return get_max_volume(args, callbackContext);
      }
    });
    actions.put("check_wechat", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return check_wechat(args, callbackContext);
      }
    });
    actions.put("upgrade", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return upgrade(args, callbackContext);
      }
    });
    actions.put("get_headset", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return get_headset(args, callbackContext);
      }
    });
    actions.put("get_volume", new Action(false) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return get_volume(args, callbackContext);
      }
    });
    actions.put("setUserKey", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return set_user_key(args, callbackContext);
      }
    });
    actions.put("get_gains", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return get_gains(args, callbackContext);
      }
    });
    actions.put("set_gains", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return set_gains(args, callbackContext);
      }
    });
    actions.put("set_new_gains", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return set_new_gains(args, callbackContext);
      }
    });

    actions.put("noise_start", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return noise_start(callbackContext);
      }
    });
    actions.put("noise_stop", new Action(true) {
      @Override
      public boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException {
        return noise_stop(callbackContext);
      }
    });
    // Reports success only after every action is registered, so the app can call the others once
    // this callback fires.
    callbackContext.success();
    return true;
  }

  /**
   * Shows a non-cancelable prompt about enabling notifications; both buttons synchronously
   * broadcast "didShow" with click=true before closing, and the positive button also opens a
   * settings screen.
   */
  public void alert() {
    AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
      .setTitle("提示")
      .setCancelable(false)
      .setMessage("建议您开启通知功能，以便及时获取相关信息")
      .setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
          Intent intent = new Intent("didShow");
          intent.putExtra("click", true);
          LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcastSync(intent);

        }
      })
      .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          Intent intent = new Intent("didShow");
          intent.putExtra("click", true);
          LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcastSync(intent);

          dialog.cancel();
          Intent localIntent = new Intent();
          // The settings target depends on the version: from 8.0 the app notification screen with
          // EXTRA_APP_PACKAGE; 5.0 to 7.1 the same action with app_package and app_uid extras; 4.4
          // the app details screen; older versions the app details screen in a new task.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getActivity().getPackageName());
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.1
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra("app_package", cordova.getActivity().getPackageName());
            localIntent.putExtra("app_uid", cordova.getActivity().getApplicationInfo().uid);
          } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // android 4.4
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
          }
          cordova.getActivity().startActivity(localIntent);

        }
      })
      .create();
    // The buttons are looked up only after show(), because AlertDialog has no button views before
    // it is shown.
    dialog.show();

    // 设置取消按钮的文本颜色
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);

    // 设置确定按钮的文本颜色
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(1, 205, 207));
  }

  /**
   * Last curves passed to set_new_gains for the left (L_) and right (R_) channels: 4 knee rows, 5
   * rate rows and one start row, each 32 wide. The same array objects are filled and handed to
   * audioAid on every call.
   */
  short[][] L_inputKnee = new short[4][32];
  short[][] L_rate = new short[5][32];
  short[] L_start = new short[32];
  short[][] L_outputKnee = new short[4][32];
  short[][] R_inputKnee = new short[4][32];
  short[][] R_rate = new short[5][32];
  short[] R_start = new short[32];
  short[][] R_outputKnee = new short[4][32];


  /**
   * Expects args[0] to hold eight keys, each row with at least 32 ints; a missing key or short row
   * throws JSONException, which Action.run turns into a JSON_EXCEPTION result. Values are narrowed
   * to short, so 40000 becomes -25536.
   */
  private boolean set_new_gains(JSONArray args, CallbackContext callbackContext) throws JSONException {
    JSONObject json = (JSONObject) args.get(0);
    JSONArray Lstart = json.getJSONArray("LstartKnee");
    JSONArray Linput = json.getJSONArray("LinputKnee");
    JSONArray Loutput = json.getJSONArray("LoutputKnee");
    // The left rate rows come from "Lrate" and the right ones from "Rrate".
    JSONArray rate = json.getJSONArray("Lrate");
    JSONArray Rstart = json.getJSONArray("RstartKnee");
    JSONArray Rinput = json.getJSONArray("RinputKnee");
    JSONArray Routput = json.getJSONArray("RoutputKnee");
    JSONArray Rrate = json.getJSONArray("Rrate");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 32; j++) {
        L_inputKnee[i][j] = (short) Linput.getJSONArray(i).getInt(j);
        L_outputKnee[i][j] = (short) Loutput.getJSONArray(i).getInt(j);
        R_inputKnee[i][j] = (short) Rinput.getJSONArray(i).getInt(j);
        R_outputKnee[i][j] = (short) Routput.getJSONArray(i).getInt(j);
      }
    }
    for (int i = 0; i < 32; i++) {
      L_start[i] = (short) Lstart.getInt(i);
      R_start[i] = (short) Rstart.getInt(i);
    }
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 32; j++) {
        L_rate[i][j] = (short) rate.getJSONArray(i).getInt(j);
        R_rate[i][j] = (short) Rrate.getJSONArray(i).getInt(j);
      }
    }
    // Left is sent before right; the last argument marks the right channel.
    audioAid.set_new_gains(L_start, L_inputKnee, L_outputKnee, L_rate, false);
    audioAid.set_new_gains(R_start, R_inputKnee, R_outputKnee, R_rate, true);
    return true;
  }

  /**
   * The first level report arrives 500 ms after start; handler reposts after that.
   */
  private void startListenAudio() {
    handler.sendEmptyMessageDelayed(0x1001, 500);
  }

  /**
   * Stops recording first, then drops any queued poll so no more levels are sent on
   * noise_callback.
   */
  private boolean noise_stop(CallbackContext callbackContext) {
    audioRecorder.stopRecord();
    handler.removeMessages(0x1001);
    return true;
  }

  /**
   * Stores the callback that handler writes to, takes the recorder from
   * AudioRecorder.getInstance(), starts it and then begins polling.
   */
  private boolean noise_start(CallbackContext callbackContext) {
    this.noise_callback = callbackContext;
    audioRecorder = AudioRecorder.getInstance();
    audioRecorder.startRecord(); // 开始录音
    startListenAudio();         // 开始监听分贝值
    return true;
  }


  /**
   * Reads channel flag "lr", "type", band "index" and value "data" from args[0] and passes them to
   * audioAid unchanged.
   */
  private boolean set_gains(JSONArray args, CallbackContext callbackContext) throws JSONException {
    JSONObject json = (JSONObject) args.get(0);
    boolean lr = json.getBoolean("lr");
    int type = json.getInt("type");
    int band = json.getInt("index");
    float value = (float) json.getDouble("data");
    LOG.e("------------",lr+"---"+type+"---"+band+"----"+value);
    audioAid.set_gains(lr, type, band, value);
    return true;
  }

  /**
   * Expects at least six rows from audioAid: 0 to 2 for left and 3 to 5 for right. Each row is
   * sent as JSON text inside a string field, so the app receives "[1.0,2.0]" rather than an array.
   */
  private boolean get_gains(JSONArray args, CallbackContext callbackContext) {
    float[][] gains = audioAid.get_gains();
    String lgains1 = floatArray2Json(gains[0]);
    String lgains2 = floatArray2Json(gains[1]);
    String lgains3 = floatArray2Json(gains[2]);
    String rgains1 = floatArray2Json(gains[3]);
    String rgains2 = floatArray2Json(gains[4]);
    String rgains3 = floatArray2Json(gains[5]);

    JSONObject json = new JSONObject();

    try {
      json.put("lgains1", lgains1);
      json.put("lgains2", lgains2);
      json.put("lgains3", lgains3);
      json.put("rgains1", rgains1);
      json.put("rgains2", rgains2);
      json.put("rgains3", rgains3);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    PluginResult plug = new PluginResult(PluginResult.Status.OK, json);
    plug.setKeepCallback(true);
    callbackContext.sendPluginResult(plug);
    return true;
  }

  /**
   * Reserves 16 characters per value and appends each with a trailing comma, e.g. {1.5f, 2f} gives
   * "[1.5,2.0,". Empty input returns early; otherwise the final step would overwrite the opening
   * bracket.
   */
  static String floatArray2Json(float[] ff) {
    int iMax = ff.length;
    if (iMax == 0) return "[]";
    StringBuilder b = new StringBuilder(iMax << 4);
    b.append('[');
    for (int i = 0; i < iMax; i++) {
      b.append(Float.toString(ff[i]));
      b.append(',');
    }
    // the trailing comma becomes the closing bracket
    b.setCharAt(b.length() - 1, ']');
    return b.toString();
  }

  /**
   * Scans the installed package list for one fixed package name, case-insensitive, and reports
   * true or false.
   */
  private boolean check_wechat(JSONArray args, CallbackContext callbackContext) {
    final PackageManager pm = webView.getContext().getPackageManager();
    boolean result = false;
    List<PackageInfo> packages = pm.getInstalledPackages(0);
    if (packages != null) {
      for (int i = 0; i < packages.size(); i++) {
        PackageInfo it = packages.get(i);
        if (it.packageName.equalsIgnoreCase("com.tencent.mm")) {
          result = true;
          break;
        }
      }
    }
    PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
    callbackContext.sendPluginResult(pr);
    return true;
  }

  /**
   * Stores the callback and listens for wired plug, USB detach and Bluetooth headset connection
   * changes; the receiver is built once and kept until removeHeadsetListener clears it.
   */
  private boolean headset_start(JSONArray args, CallbackContext callbackContext) {
    headset_callback = callbackContext;
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    if (headset_receiver == null) {
      headset_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A Bluetooth change is re-queried after 1000 ms on a one-shot Timer; cancelling inside
          // run ends the timer's thread once the single task is done.
          if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            try {
              final Timer t = new Timer();
              t.schedule(new TimerTask() {
                @Override
                public void run() {
                  t.cancel();
                  updateHeadsetInfo(true);
                }
              }, 1000);

            } catch (Exception e) {
              e.printStackTrace();
            }


          } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // USB detach sends 0 directly instead of querying the device list.
            if (headset_callback != null) {
              try {
                int typeFlag = 0;
                PluginResult plug = new PluginResult(PluginResult.Status.OK, typeFlag);
                plug.setKeepCallback(true);
                headset_callback.sendPluginResult(plug);
              } catch (Exception e) {
                LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
              }
            }
          } else {
            updateHeadsetInfo(true);
          }
        }
      };
    }
    webView.getContext().registerReceiver(headset_receiver, filter);
    // Resets the stored mask and sends the current state at once, so the app gets a value without
    // waiting for a broadcast.
    headset = -1;
    updateHeadsetInfo(true);
    return true;

  }

  /**
   * The final report uses keepCallback false, which closes the app's listener before the callback
   * field is cleared.
   */
  private boolean headset_stop(JSONArray args, CallbackContext callbackContext) {
    removeHeadsetListener();
    headset = -1;
    updateHeadsetInfo(false);
    headset_callback = null;
    callbackContext.success();
    return true;

  }

  /**
   * Stores the volume callback, writes the current index back with sounds and vibration removed,
   * and then tracks music stream changes and media buttons.
   */
  private boolean volume_start(JSONArray args, CallbackContext callbackContext) {

    volume_callback = callbackContext;
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    IntentFilter filter = new IntentFilter();
    filter.addAction(VOLUME_CHANGED_ACTION);
    if (volume_receiver == null) {
      volume_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Media-button intents arrive here only through the MediaSession callback below, because
          // the filter registers the volume action alone.
          if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            onKey(null, event.getKeyCode(), event);
          } else {
            // Other streams are ignored; for music, current and previous indexes are shifted by
            // the current digital step before the split.
            int stream_type = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, 0);
            if (stream_type != AudioManager.STREAM_MUSIC) {
              return;
            }
            int current_volume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0);
            int prev_volume = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, 0);
            system_volumeChanged(true, pre_digital_volume + current_volume, pre_digital_volume + prev_volume);

          }
        }
      };
    }
    webView.getContext().registerReceiver(volume_receiver, filter);

    // Enables MediaReceiver and builds the PendingIntent that the session or remote control client
    // uses as its media-button target.
    ComponentName eventReceiver = new ComponentName(webView.getContext(), MediaReceiver.class);
    webView.getContext().getPackageManager().setComponentEnabledSetting(eventReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    Intent it = new Intent(Intent.ACTION_MEDIA_BUTTON);
    it.setComponent(eventReceiver);
    media_button_receiver = PendingIntent.getBroadcast(webView.getContext(), 0, it, 0);
    // From 5.0 a MediaSessionCompat receives buttons and forwards each one to volume_receiver on
    // the main looper; older versions use RemoteControlClient with the same button set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // 5.0以上通过MediaSession接收媒体按键

      Handler handle = new Handler(Looper.getMainLooper());

      mediaSession = new MediaSessionCompat(webView.getContext(), "Pelvifen hearing aid", eventReceiver, null);
      mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
      mediaSession.setMediaButtonReceiver(media_button_receiver);
      PlaybackStateCompat mState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_STOP).build();
      mediaSession.setPlaybackState(mState);
      mediaSession.setCallback(new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
          volume_receiver.onReceive(webView.getContext(), mediaButtonIntent);
          return true;
        }
      }, handle);
      mediaSession.setActive(true);


    } else {
      // 5.0以下通过RemoteControlClient接收媒体按键
      audioManager.registerMediaButtonEventReceiver(media_button_receiver);
      RemoteControlClient mRemoteControlClient =
        new RemoteControlClient(media_button_receiver);
      mRemoteControlClient.setTransportControlFlags(
        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
          RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
          RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
          RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
          RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
          RemoteControlClient.FLAG_KEY_MEDIA_RATING);

      audioManager.registerRemoteControlClient(mRemoteControlClient);

    }
    audioManager.registerMediaButtonEventReceiver(media_button_receiver);
    // Sends an initial report with the current index as both new and previous level.
    system_volumeChanged(true, pre_digital_volume + volume, pre_digital_volume + volume);
    return true;

  }

  /**
   * Unregisters listeners, zeroes system_volume and sends a final report with keepCallback false
   * before clearing the callback.
   */
  private boolean volume_stop(JSONArray args, CallbackContext callbackContext) {
    removeVolumeListener();
    int volume = system_volume;
    system_volume = 0;
    system_volumeChanged(false, pre_digital_volume + volume, 0);
    volume_callback = null;
    callbackContext.success();
    return true;

  }

  /**
   * Sends 1 or 0 on voicePlay_callback and keeps it open; when no callback is stored the null
   * dereference is caught and logged, so the change is dropped.
   */
  @Override
  public void onPlayStateChange(boolean playing) {
    try {
      PluginResult plug = new PluginResult(PluginResult.Status.OK, playing ? 1 : 0);
      plug.setKeepCallback(true);
      voicePlay_callback.sendPluginResult(plug);
    } catch (Exception e) {
      LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
    }
  }

  /**
   * Subscribes to both audioAid and tester and reports at once whether either one is playing.
   */
  private boolean voicePlay_start(JSONArray args, CallbackContext callbackContext) {
    voicePlay_callback = callbackContext;

    boolean playing = false;
    if (audioAid != null) {
      audioAid.setPlayStateListener(this);
      playing |= audioAid.isHearingPlaying();
    }
    if (tester != null) {
      tester.setPlayStateListener(this);
      playing |= tester.isPlaying();
    }
    onPlayStateChange(playing);
    return true;
  }

  /**
   * Unsubscribes from both, sends a final state with keepCallback false on the stored callback,
   * then answers this call's own callback with success.
   */
  private boolean voicePlay_stop(JSONArray args, CallbackContext callbackContext) {
    boolean playing = false;
    if (audioAid != null) {
      audioAid.removePlayStateListener(this);
      playing |= audioAid.isHearingPlaying();
    }
    if (tester != null) {
      tester.removePlayStateListener(this);
      playing |= tester.isPlaying();
    }
    try {
      PluginResult plug = new PluginResult(PluginResult.Status.OK, playing ? 1 : 0);
      plug.setKeepCallback(false);
      voicePlay_callback.sendPluginResult(plug);
      voicePlay_callback = null;
    } catch (Exception e) {
      LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
    }

    callbackContext.success();

    return true;
  }


  /**
   * Needs a validated userKey. args are tone, ear (true → 1) and volume; the stream is raised to
   * its maximum before the tone starts.
   */
  private boolean start_test_audio(JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (userKey == null) {
      callbackContext.error("No User Key");
      return false;
    }
    int tone = args.getInt(0);
    int ear = args.getBoolean(1) ? 1 : 0;
    float volume = (float) args.getDouble(2);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_system_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    start_test(tone, ear, volume);
    callbackContext.success();
    return true;
  }

  /**
   * Ends the test, restores the saved index and, while volume is being watched, sets Hfv to
   * volume_t × 6.7 (8 → 53.6) and reports it. Hfv is set before set_hearing_aid_volume, so no step
   * is taken there and only the digital gain is applied again; focus is released last.
   */
  private boolean stop_test_audio(JSONArray args, CallbackContext callbackContext) {

    tester.stopTestAudio();
    isTesting = false;
    if (audioManager != null) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_t, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    }
    if (volume_callback != null) {
      this.Hfv = (float) (volume_t * 6.7);
      set_hearing_aid_volume(Hfv, Mfv);
      PluginResult plug = new PluginResult(PluginResult.Status.OK, Hfv);
      plug.setKeepCallback(true);
      volume_callback.sendPluginResult(plug);
    }
    callbackContext.success();
    abandonfocus();
    return true;
  }

  /**
   * Sets tone and ear; an optional third argument changes the level. From Android 9 the level is
   * divided by the gain the stream has at index 15 on a wired headset: with db = -6, 0.4 ×
   * 10^(6/20) ≈ 0.798. Results above 1 are capped, and the stream is then pinned at 15.
   */
  private boolean set_test_config(JSONArray args, CallbackContext callbackContext) throws JSONException {
    int tone = args.getInt(0);
    int ear = args.getBoolean(1) ? 1 : 0;
    tester.setTestFrequency(tone, ear);
    if (args.length() > 2) {
      float volume = (float) args.getDouble(2);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        float db = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, 15, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        LOG.e("db", db + "-----");
        volume = (float) (volume * Math.pow(10.0, -db / 20.0f));
        if (volume > 1) volume = 1;

        tester.setVolume(volume, false);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
      } else {
        tester.setVolume(volume, false);
      }

    }
    callbackContext.success();
    return true;
  }

  /**
   * args[0] depends on mode: in test mode a number compensated as in set_test_config; otherwise an
   * object with "Hvolume" and optional "Mvolume", defaulting to 50 when the key is absent (opt
   * returns null).
   */
  private boolean setVolume(JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (isTesting == true) {
      float volume = (float) args.getDouble(0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        float db = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, 15, AudioDeviceInfo.TYPE_WIRED_HEADSET);

        volume = (float) (volume * Math.pow(10.0, -db / 20.0f));
        LOG.e("volume", volume + "-----");
        if (volume > 1) volume = 1;
        tester.setVolume(volume, false);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
      } else {
        tester.setVolume(volume, false);
      }
    } else {
      JSONObject jo = (JSONObject) args.get(0);
      float hfv = (float) jo.getDouble("Hvolume");
      float mfv = 50;
      if (jo.opt("Mvolume") != null) {
        mfv = (float) jo.getDouble("Mvolume");
      }
      set_hearing_aid_volume(hfv, mfv);

    }

    callbackContext.success();
    return true;
  }

  private boolean start_hearing_aid_audio(JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Fails with "0" without a validated key and "1" without record permission, returning false.
    if (userKey == null) {
      callbackContext.error("0");
      return false;
    }
    if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      callbackContext.error("1");
      return false;
    }
    // args are noise level, gains and volume. A 16-entry gains array is interleaved: entry i goes
    // to slot 2i and entry i+8 to slot 2i+1, so gains[0]→0, gains[8]→1, gains[1]→2. Any other
    // length gives all zeros.
    int noiseLevel = args.getInt(0);
    JSONArray gains = (JSONArray) args.get(1);
    float volume = (float) args.getDouble(2);
    int xgains[] = new int[16];
    if (gains.length() == 16) {
      for (int i = 0; i < 8; i++) {
        xgains[i * 2] = gains.getInt(i);
        xgains[i * 2 + 1] = gains.getInt(i + 8);

      }
    } else {
      for (int i = 0; i < 16; i++) xgains[i] = 0;
    }
    // From Android 6 record permission was already checked above, so this call returns true there;
    // if it returns false nothing starts but success is still sent.
    if (checkPermissions() == true) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        AudioManager am = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int mbx = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int mbxx = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
      }
      start_hearing_aid(volume);
      audioAid.setNoiseReduceLevel(noiseLevel);
      audioAid.setBandGains(xgains);
    }
    callbackContext.success();


    return true;
  }

  /**
   * Stops hearing playback, answers, then releases audio focus.
   */
  private boolean stop_hearing_aid_audio(JSONArray args, CallbackContext callbackContext) {
    audioAid.stop();
    callbackContext.success();
    abandonfocus();
    return true;
  }

  /**
   * Applies only the keys present in args[0], each independently.
   */
  private boolean set_hearing_aid_config(JSONArray args, CallbackContext callbackContext) throws JSONException {
    JSONObject config = (JSONObject) args.get(0);

    if (config.has("level")) {
      int level = config.getInt("level");
      audioAid.setNoiseReduceLevel(level);
    }
    if (config.has("balance")) {
      float balance = (float) config.getDouble("balance");
      audioAid.setBalance(balance);
    }
    if (config.has("volume")) {
      config.getDouble("volume");
    }
    // The "phonemic" string picks a microphone: "true" → 1; "false", "0", "2" → 0; "1" → 2 when
    // getheadset() is exactly 2 (Bluetooth only), else 1; any other string stays 0.
    if (config.has("phonemic")) {
      String phonemic = config.getString("phonemic");
      int phoneTemp = 0;

      switch (phonemic) {
        case "true":
          phoneTemp = 1;
          break;
        case "false":
        case "0":
        case "2":
          phoneTemp = 0;
          break;
        case "1":
          if (getheadset() == 2) {
            phoneTemp = 2;
          } else {
            phoneTemp = 1;
          }
          break;
      }
      // Takes the first input of the matching type (built-in mic, wired headset or Bluetooth SCO);
      // if none is found the id stays 0.
      AudioDeviceInfo deviceInfo[] = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      int id = 0;

      if (phoneTemp == 0) {
        for (int i = 0; i < deviceInfo.length; i++) {
          if (deviceInfo[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            id = deviceInfo[i].getId();
            break;
          }
        }
      } else if (phoneTemp == 1) {
        for (int i = 0; i < deviceInfo.length; i++) {
          if (deviceInfo[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
            id = deviceInfo[i].getId();
            break;
          }
        }
      } else if (phoneTemp == 2) {
        for (int i = 0; i < deviceInfo.length; i++) {
          if (deviceInfo[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            id = deviceInfo[i].getId();
            break;
          }
        }
      }
      // Device id and microphone are sent only when the choice changes, so repeating the same
      // value does nothing.
      if (phoneTemp != phoneValue) {
        phoneValue = phoneTemp;
        audioAid.setRecordingDeviceId(id);
        audioAid.setMicrophone(phoneValue);
      }

    }
    // Same interleaving as start_hearing_aid_audio, but there is no length check: fewer than 16
    // entries throw JSONException.
    if (config.has("gains")) {
      JSONArray gains = (JSONArray) config.get("gains");
      int xgains[] = new int[16];
      for (int i = 0; i < 8; i++) {
        xgains[i * 2] = gains.getInt(i);
        xgains[i * 2 + 1] = gains.getInt(i + 8);
      }
      audioAid.setBandGains(xgains);
    }
    if (config.has("enableEC")) {
      boolean enableEC = config.getBoolean("enableEC");
      audioAid.enableEchoCancellation(enableEC);
    }
    callbackContext.success();
    return true;
  }

  /**
   * Reports stream maximum plus digital steps, e.g. 15 + 12 = 27.
   */
  private boolean get_max_volume(JSONArray args, CallbackContext callbackContext) {
    PluginResult plug = new PluginResult(PluginResult.Status.OK, max_system_volume + max_predigital_volume);
    callbackContext.sendPluginResult(plug);
    return true;
  }


  /**
   * Sends ERROR when no store package is installed; otherwise opens a market details URI limited
   * to that store in a new task.
   */
  private boolean upgrade(JSONArray args, CallbackContext callbackContext) {
    String store = getAppStore();
    if (store == null) {
      PluginResult plug = new PluginResult(PluginResult.Status.ERROR);
      callbackContext.sendPluginResult(plug);

      return true;
    }
    Intent appStore = new Intent(android.content.Intent.ACTION_VIEW);

    appStore.setData(Uri.parse("market://details?id=com.example.hearapp"));
    appStore.setPackage(store);
    appStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    cordova.getActivity().startActivity(appStore);
    PluginResult plug = new PluginResult(PluginResult.Status.OK);
    callbackContext.sendPluginResult(plug);
    return true;
  }

  /**
   * Runs on the thread pool, so the HTTP request is off the calling thread. An empty key fails at
   * once. Otherwise the key is sent as a token to BASE_URL + "/api/v1/user/getUserInfo", and a
   * top-level "code" of 0 stores it for seven days.
   */
  private boolean set_user_key(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    String key = args.getString(0);
    if (key == null || key.length() < 1) {
      PluginResult plug = new PluginResult(PluginResult.Status.ERROR, "参数为空");
      callbackContext.sendPluginResult(plug);
      return true;
    }
    // Every failure here, network or parsing, is swallowed, so the result then depends only on
    // what saveKeyCode stored earlier.
    try {
      PackageManager pm = cordova.getContext().getPackageManager();
      android.content.pm.ApplicationInfo networkProperties = pm.getApplicationInfo(cordova.getContext().getPackageName(), PackageManager.GET_META_DATA);

      if (null != networkProperties && networkProperties.metaData != null) {
        String burl = (String) networkProperties.metaData.get("BASE_URL");
        URL url = new URL(burl + "/api/v1/user/getUserInfo?token=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn.getResponseCode() == 200) {
          BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
          JsonReader reader = new JsonReader(new InputStreamReader(in));
          reader.beginObject();
          while (reader.hasNext()) {
            String name = reader.nextName();
            if ("code".equalsIgnoreCase(name)) {
              String data = reader.nextInt() + "";
              if (data.equals("0")) {
                saveKeyCode(key);
                break;
              }
            } else reader.skipValue();
          }
          conn.disconnect();
        }
      }
    } catch (Exception e) {

    }

    // A key saved on an earlier call and not yet expired still passes when the server cannot be
    // reached; otherwise the reply is the error "Timeout".
    userKey = getKeyCode(key);
    if (userKey == null) {
      PluginResult plug = new PluginResult(PluginResult.Status.ERROR, "Timeout");
      callbackContext.sendPluginResult(plug);
      return true;
    } else {
      PluginResult plug = new PluginResult(PluginResult.Status.OK);
      callbackContext.sendPluginResult(plug);
      return true;
    }
  }

  /**
   * Reports the bit mask from getheadset and also stores it in headset.
   */
  private boolean get_headset(JSONArray args, CallbackContext callbackContext) {
    headset = getheadset();
    PluginResult plug = new PluginResult(PluginResult.Status.OK, headset);
    callbackContext.sendPluginResult(plug);
    return true;
  }

  /**
   * On the first call only, requests permissions and shows the notification prompt if
   * notifications are off. Every call reports Hfv as index × 6.7 with the callback kept open.
   */
  private boolean get_volume(JSONArray args, CallbackContext callbackContext) {
    if (this.isFirst) {
      this.isFirst = false;
      checkPermissions();
      if (!NotificationsCheckUtil.areNotificationsEnabled(cordova.getActivity())) {
        alert();
      }
    }
    this.Hfv = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 6.7);
    PluginResult plug = new PluginResult(PluginResult.Status.OK, this.Hfv);
    plug.setKeepCallback(true);
    callbackContext.sendPluginResult(plug);
    return true;

  }

  /**
   * The tone starts at the raw level for both channels; from Android 9 the level is then corrected
   * for the index-15 stream gain and the stream pinned at 15. Focus is requested last.
   */
  void start_test(int tone, int ear, float volume) {

    tester.startTestAudio(tone, ear, volume, volume);
    isTesting = true;
    tester.setTestFrequency(tone, ear);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      float db = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, 15, AudioDeviceInfo.TYPE_WIRED_HEADSET);

      LOG.e("db", db + "-----");
      volume = (float) (volume * Math.pow(10.0, -db / 20.0f));

      if (volume > 1) volume = 1;
      tester.setVolume(volume, false);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
    } else {
      tester.setVolume(volume, false);
    }
    focus();

  }


  /**
   * Leaving test mode before requesting focus makes the focus listener act on audioAid.
   */
  void start_hearing_aid(float volume) {
    audioAid.start();
    isTesting = false;
    focus();
  }

  /**
   * From Android 8.0 focus is released through the stored request, before that through the stored
   * listener; nothing happens while either is null.
   */
  void abandonfocus() {
    if (audioManager != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (focus_request != null) audioManager.abandonAudioFocusRequest(focus_request);
      } else if (focus_listener != null) audioManager.abandonAudioFocus(focus_listener);
    }

  }

  /**
   * Drops any earlier request first so only one focus listener is active. Requests exclusive
   * transient focus with no delayed gain.
   */
  void focus() {
    abandonfocus();
    focus_listener = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int code) {
        Log.e("focusChange", code + "--");
        // Any loss, including a duck request, stops the active mode; regaining focus restarts it
        // only if it is not already playing.
        if (code == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || code == AudioManager.AUDIOFOCUS_LOSS || code == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
          if (isTesting == true) {
            if (tester.isPlaying()) tester.stopTestAudio();
          } else {
            if (audioAid.isHearingPlaying()) audioAid.stop();
          }
        } else if (code == AudioManager.AUDIOFOCUS_GAIN) {
          if (isTesting == true) {
            if (!tester.isPlaying()) tester.play();
          } else {
            if (!audioAid.isHearingPlaying()) audioAid.start();
          }
        }

      }
    };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus_request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAcceptsDelayedFocusGain(false)
        .setWillPauseWhenDucked(false)
        .setAudioAttributes(new AudioAttributes.Builder().
          setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
        .setOnAudioFocusChangeListener(focus_listener
        )
        .build();
      audioManager.requestAudioFocus(focus_request);
    } else
      audioManager.requestAudioFocus(focus_listener, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
  }

  /**
   * Saves the current index in volume_t. Mfv == -1 sets the index directly to round(Hfv / 6)
   * capped at 15 (Hfv 50 → 8) and returns without touching stored fields.
   */
  void set_hearing_aid_volume(float Hfv, float Mfv) {
    Log.e("Hfv", Hfv + "--");
    volume_t = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    if (Mfv == -1) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (Math.round(Hfv / 6) <= 15) ? Math.round(Hfv / 6) : 15, 0);
      return;
    }
    // A change moves the stream one step in the direction of the change however large it is: from
    // Hfv 40 to 70 it rises by one index.
    if (this.Hfv > Hfv) {
      audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); //降低音量
    }
    if (this.Hfv < Hfv) {
      audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); //升高音量
    }
    this.Hfv = Hfv;
    this.Mfv = Mfv;
    // Maps Mfv to a table factor: 50 → index 6 → 3.162278, 100 → 13 capped to 12 → 10.0.
    Mfv = digit_volume_array[Math.round(Mfv / 8) <= 12 ? Math.round(Mfv / 8) : 12];
    audioAid.setVolume(Mfv, false);

  }

  /**
   * Releases every receiver the plugin registered: the local broadcast, headset and volume
   * listeners and the volume observer.
   */
  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(receiver);
    removeHeadsetListener();
    removeVolumeListener();
    mVolumeChangeObserver.unregisterReceiver();
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
    // During a test nothing is reported, so a fixed test level is not sent back as the user
    // volume.
    if (audioManager != null) {
      Log.e("Resume 音量", "index:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

    }
    if (isTesting == true) {
      return;
    }
    // Reloads volume_t and Hfv from the stream on resume, since the index may have changed while
    // the app was in the background, and reports it.
    if (volume_callback != null) {
      this.volume_t = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      this.Hfv = (float) (volume_t * 6.7);
      PluginResult plug = new PluginResult(PluginResult.Status.OK, this.Hfv);
      plug.setKeepCallback(true);
      volume_callback.sendPluginResult(plug);
    }
  }

  /**
   * Only the headset receiver is removed on reset; volume listeners stay.
   */
  @Override
  public void onReset() {
    removeHeadsetListener();
  }

  /**
   * Clearing the field lets the next headset_start build a new receiver; an unregister failure is
   * logged and keeps the field set.
   */
  private void removeHeadsetListener() {
    if (headset_receiver != null) {
      try {
        webView.getContext().unregisterReceiver(headset_receiver);
        headset_receiver = null;
      } catch (Exception e) {
        LOG.e(LOG_TAG, "Error unregistering headset receiver: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Releases the media session from 5.0, or unregisters the media-button receiver before that,
   * then unregisters volume_receiver. An exception at any step skips the rest and leaves
   * volume_receiver non-null.
   */
  private void removeVolumeListener() {
    if (volume_receiver != null) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mediaSession.setActive(false);
          mediaSession.release();

        } else {
          audioManager.unregisterMediaButtonEventReceiver(media_button_receiver);

        }
        media_button_receiver = null;
        mediaSession = null;

        webView.getContext().unregisterReceiver(volume_receiver);
        volume_receiver = null;
      } catch (Exception e) {
        LOG.e(LOG_TAG, "Error unregistering volume receiver: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Sends the current mask only while a headset callback exists; during a test, a mask of exactly
   * 1 (wired only) pins the stream at 15 first.
   */
  private void updateHeadsetInfo(boolean keepCallback) {
    if (headset_callback != null) {
      try {
        headset = getheadset();
        if (isTesting == true && headset == 1) {
          if (audioManager != null)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        PluginResult plug = new PluginResult(PluginResult.Status.OK, headset);
        plug.setKeepCallback(keepCallback);
        headset_callback.sendPluginResult(plug);
      } catch (Exception e) {
        LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
      }
    }
  }


  /**
   * Splits a combined level into stream index and a digital step clamped to
   * 0..max_predigital_volume: with 15 and 12, 20 → 14 + 6, 27 → 15 + 12, 10 → 10 + 0. The fields
   * are updated only while a volume callback exists.
   */
  private void system_volumeChanged(boolean keepCallback, int volume, int prev_volume) {
    int sysVolume = getSystemVolumeValue(volume);
    int digital_volume = volume - sysVolume;
    if (digital_volume < 0) digital_volume = 0;
    if (digital_volume > max_predigital_volume) digital_volume = max_predigital_volume;
    if (volume_callback != null) {
      try {
        this.system_volume = sysVolume;
        this.pre_digital_volume = digital_volume;
        float global_volume;
        global_volume = (float) (this.system_volume + pre_digital_volume) / (float) (this.max_system_volume + max_predigital_volume);
        PluginResult plug = new PluginResult(PluginResult.Status.OK, global_volume);
        plug.setKeepCallback(keepCallback);
      } catch (Exception e) {
        LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Expiry is now plus 604,800,000 ms. The mask is a random value below 100,000,000 kept under key
   * + "bk", and commit writes synchronously.
   */
  private void saveKeyCode(String key) {
    // valid for 7 days; stored XOR-masked with a random value
    long limitTime = new Date().getTime() + 7 * 24 * 3600 * 1000;

    long timestr = (long) (Math.random() * 100000000);

    SharedPreferences keys = cordova.getActivity().getSharedPreferences("pelvifen_key", Context.MODE_PRIVATE);

    SharedPreferences.Editor e = keys.edit();

    e.putLong(key, limitTime ^ timestr);

    e.putLong(key + "bk", timestr);

    e.commit();
  }

  /**
   * XORs the stored pair back into an expiry time; a missing pair reads as 0 ^ 0 = 0, which is
   * never later than now, so both unknown and expired keys give null.
   */
  private String getKeyCode(String key) {
    boolean ok = false;
    SharedPreferences keys = cordova.getActivity().getSharedPreferences("pelvifen_key", Context.MODE_PRIVATE);
    long limitTime = keys.getLong(key, 0);

    long key2 = keys.getLong(key + "bk", 0);
    limitTime = limitTime ^ key2;
    if (limitTime > new Date().getTime()) ok = true;
    if (ok == false) return null;
    return key;
  }

  /**
   * Before Android 6: 1 wired, 2 Bluetooth SCO or A2DP, 0 none, with wired checked first. From 6
   * all outputs are ORed into a mask: USB 4, wired, line or HDMI 1, Bluetooth 2; wired plus
   * Bluetooth gives 3, and the built-in speaker adds nothing.
   */
  public int getheadset() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      if (audioManager.isWiredHeadsetOn()) return 1;
      if (audioManager.isBluetoothScoOn()) return 2;
      if (audioManager.isBluetoothA2dpOn()) return 2;
      return 0;
    } else {
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      int flag = 0;
      for (int i = 0; i < devices.length; i++) {
        int type = devices[i].getType();
        switch (type) {
          case AudioDeviceInfo.TYPE_USB_ACCESSORY:
          case AudioDeviceInfo.TYPE_USB_DEVICE:
          case AudioDeviceInfo.TYPE_USB_HEADSET:
            flag |= 0x04;
            break;


          case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
          case AudioDeviceInfo.TYPE_WIRED_HEADSET:
          case AudioDeviceInfo.TYPE_LINE_ANALOG:
          case AudioDeviceInfo.TYPE_LINE_DIGITAL:
          case AudioDeviceInfo.TYPE_HDMI:
          case AudioDeviceInfo.TYPE_HDMI_ARC:
          case AudioDeviceInfo.TYPE_AUX_LINE:
            flag |= 1;
            break;
          case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
          case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            flag |= 2;
            break;
        }
      }
      return flag;
    }

  }

  /**
   * From Android 6 only RECORD_AUDIO is checked. If it is missing, all five permissions are
   * requested with code 1 and false is returned at once without waiting for the user; earlier
   * versions return true.
   */
  private boolean checkPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String[] strings = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS};
      if ((cordova.getActivity().checkCallingOrSelfPermission(strings[0]) == PackageManager.PERMISSION_GRANTED)) {
        return true;
      }
      cordova.getActivity().requestPermissions(strings, 1);

    } else {
      return true;
    }

    return false;
  }

  /**
   * Picks an installed store package for upgrade. The "MARKET" metadata narrows the list:
   * "pelvifen" keeps the default list, either of two related packages gives that pair, and any
   * other value becomes a one-entry list.
   */
  private String getAppStore() {
    PackageManager packageManager = cordova.getContext().getPackageManager();
    Object channelName;
    String store = null;
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cordova.getContext().getPackageName(), PackageManager.GET_META_DATA);
      if (null != applicationInfo && applicationInfo.metaData != null) {
        channelName = applicationInfo.metaData.get("MARKET");

      } else {
        channelName = null;
      }
    } catch (PackageManager.NameNotFoundException e) {
      channelName = null;
    }
    String defaultNames[] = {
      "com.baidu.appsearch",
      "com.tencent.android.qqdownloader",
      "com.qihoo.appstore",
      "com.huawei.appmarket",
      "com.xiaomi.market",
      "com.oppo.market",
      "com.bbk.appstore",
      "com.hiapk.marketpho",
      "com.pp.assistant",
      "com.wandoujia.phoenix2",
      "com.sec.android.app.samsungapps",
      "com.android.vending"
    };
    String marketNames[] = defaultNames;
    if (channelName != null) {
      channelName = channelName.toString();
      if ("pelvifen".equalsIgnoreCase(channelName.toString())) channelName = null;
      else if (channelName.toString().equalsIgnoreCase("com.pp.assistant") || channelName.toString().equalsIgnoreCase("com.wandoujia.phoenix2"))
        marketNames = new String[]{"com.pp.assistant", "com.wandoujia.phoenix2"};
      else marketNames = new String[]{channelName.toString()};
    }

    PackageManager packageManager2 = cordova.getActivity().getPackageManager();
    List<PackageInfo> packages = packageManager2.getInstalledPackages(0);
    ArrayList<String> pckName = new ArrayList<>();
    for (int i = 0; i < packages.size(); i++) {
      PackageInfo packageInfo = packages.get(i);
      pckName.add(packageInfo.packageName);
    }
    // try the channel's store first, then fall back to the default list
    loop:
    while (true) {
      for (int i = 0; i < marketNames.length; i++) {
        if (pckName.contains(marketNames[i])) {
          store = marketNames[i];
          break loop;
        }
      }
      if (channelName == null) break;
      channelName = null;
      marketNames = defaultNames;
    }
    return store;
  }

  /**
   * Selects audio API 0 from Android 8.1 and 1 on older versions.
   */
  private void setApi() {
    if (audioAid == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      audioAid.setAudioApi(0);
    } else audioAid.setAudioApi(1);

  }


  /**
   * Carries one action. asynRun stores args and callback on this instance and submits it to the
   * Cordova pool, where run() calls the action. A JSONException is logged and answered with
   * JSON_EXCEPTION; other exceptions are not caught here.
   */
  abstract class Action implements Runnable {
    CallbackContext m_callbackContext;
    JSONArray m_args;
    boolean isAsyn = false;

    public Action(boolean isAsyn) {
      this.isAsyn = isAsyn;
    }

    public abstract boolean run(JSONArray args, CallbackContext callbackContext) throws JSONException;

    public void asynRun(JSONArray args, CallbackContext callbackContext) {
      this.m_args = args;
      this.m_callbackContext = callbackContext;
      cordova.getThreadPool().submit(this);
    }

    @Override
    public void run() {
      try {
        run(m_args, m_callbackContext);
      } catch (JSONException e) {
        e.printStackTrace();
        m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
      }
    }
  }

  /**
   * Empty receiver that only gives the media-button PendingIntent and the session a component to
   * target; button events are handled through the session callback.
   */
  public static class MediaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles "fastStartTest". With fixed_system_volume true it enters test mode, takes focus, saves
   * the current index into volume_t before pinning it at 8; with false it releases focus, restores
   * volume_t and leaves test mode.
   */
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("fastStartTest")) {
        Bundle bundle = intent.getExtras();
        boolean isTest = bundle.getBoolean("fixed_system_volume");
        if (isTest) {
          isTesting = true;
          focus();
          volume_t = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
          Log.e("asd", "true");
        } else {
          abandonfocus();
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_t, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

          isTesting = false;
          Log.e("asd", "false");
        }
      }
    }
  };
}

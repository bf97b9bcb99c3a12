/*
 * Connects a hearing-aid engine and a hearing-test tone player to Android audio. It maps one
 * volume scale onto the music stream index plus a digital gain step, and handles volume and media
 * keys, audio focus, microphone routing and a user key checked against a server. The user key is
 * cached with an expiry in shared preferences. The constructor runs initial. set_user_key must
 * succeed before start_test_audio or start_hearing_aid_audio will start anything. The isTesting
 * flag, shared by the key handler, setVolume and the focus listener, decides which of the two
 * players they act on.
 */
package com.pelvifen.hearingaid.audio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attached as a key listener, so volume and media keys drive the players; every key handled below
 * is consumed.
 */
public class Pelvifen_1 implements android.view.View.OnKeyListener {
    private final static String LOG_TAG = "Pelvifen";
    private Context context = null;
    private AudioAid audioAid = null;
    private TestAudio tester = null;
    private AudioManager audioManager;
    /**
     * system_volume is the music stream index and pre_digital_volume the digital step above it.
     * Their sum is the total level, on a scale of 0 to max_system_volume + max_predigital_volume.
     */
    private int system_volume = 0;
    private int pre_digital_volume = 0;
    /**
     * Replaced in initial by the music stream's maximum index.
     */
    private int max_system_volume = 15;
    private int max_predigital_volume = 12;
    /**
     * True from start_test until stop_test_audio or start_hearing_aid. While it is true, volume
     * keys are ignored, and setVolume and focus changes target the tone player instead of the
     * hearing aid.
     */
    private boolean isTesting = false;

    /**
     * Thirteen gains indexed by pre_digital_volume, rising from 1.0 at index 0 to 10.0 at index
     * 12.
     */
    final static float[] digit_volume_array={1.0f, 1.211528f, 1.467799f, 1.778279f,
            2.154435f, 2.610157f, 3.162278f, 3.831187f, 4.641589f,
            5.623413f, 6.812921f, 8.254042f, 10.0f};

    /**
     * Set only by set_user_key once the key has an unexpired cached entry; both start methods
     * refuse to run while it is null.
     */
    private String userKey = null;
    /**
     * Last microphone choice applied by set_hearing_aid_config. Because it starts at 0, a first
     * request for the built-in mic does not re-route.
     */
    private int phoneValue = 0;

    public Pelvifen_1(Context context){
        this.context = context;
        initial();
    }
    // map a total volume level to the system volume level
    private int getSystemVolumeValue(int value){
        // Clamps to the top of the total scale, then caps the system part. Levels below
        // max_system_volume pass through, the very top maps to the full index, and anything in
        // between stops one step short, so the digital stage covers the rest. With 15 and 12: 10
        // gives 10, 20 gives 14 (leaving 6 for digital), and 27 gives 15.
        if(value > max_system_volume+max_predigital_volume)
            value = max_system_volume+max_predigital_volume;
        if(value > max_system_volume - 1){
            if(value == max_system_volume+max_predigital_volume)
                value = max_system_volume;
            else
                value = max_system_volume - 1;
        }
        return value;
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int volume = system_volume + pre_digital_volume;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                if (event.getAction() == KeyEvent.ACTION_DOWN && !isTesting) {
                    // If one step down still lands on a different system index, the step goes to
                    // the stream; otherwise it comes from the digital stage. E.g. system 14 and
                    // digital 5 give 19; 18 maps to 14, so digital drops to 4 and
                    // digit_volume_array[4] is applied without touching the stream.
                    int newVolume = getSystemVolumeValue(volume - 1);
                    if(newVolume != system_volume) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // Reads back the index the system actually applied rather than assuming
                        // one step.
                        system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    else if(pre_digital_volume > 0){
                        // Recomputes the split for the lowered total, then reapplies that total
                        // through set_hearing_aid_volume with the stream index left alone.
                        system_volumeChanged(true, system_volume+pre_digital_volume-1, system_volume+pre_digital_volume);
                        set_hearing_aid_volume((float)(system_volume + pre_digital_volume)/(float)(max_system_volume + max_predigital_volume), false);
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                if (event.getAction() == KeyEvent.ACTION_DOWN && !isTesting ) {
                    // Going from 26 (14 + 12) to 27 maps to 15, which differs from 14, so the
                    // stream is raised. This is the one step at the top that comes from the system
                    // stream.
                    int newVolume = getSystemVolumeValue(volume + 1);
                    if(newVolume != system_volume) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(pre_digital_volume < max_predigital_volume){
                        system_volumeChanged(true, system_volume+pre_digital_volume+1, system_volume+pre_digital_volume);
                        set_hearing_aid_volume((float)(system_volume+pre_digital_volume)/(float)(max_system_volume + max_predigital_volume), false);
                    }
                }
                return true;
            }
            // Stopping also reapplies the current microphone choice. Only the key-down event
            // toggles, so one press is one toggle.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(audioAid.isHearingPlaying()){
                        audioAid.stop();
                        audioAid.setMicrophone(audioAid.isPhoneMicrophone());
                    }else {
                        audioAid.start();
                    }
                }
                return true;
            }
            // Unlike the play/pause key, these two act on every event of the key, both down and
            // up.
            case KeyEvent.KEYCODE_MEDIA_PLAY:{
                audioAid.start();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE:{
                audioAid.stop();
                return true;
            }
        }
        // Keys not handled above are left to the view.
        return false;
    }

    /**
     * Selects the audio API first, then picks the sample rate and echo delay from device features,
     * and finally reads the stream maximum that the volume split depends on.
     */
    public boolean initial() {
        tester = Lyraudio.GetLyraudio();
        audioAid = Lyraudio.GetLyraudio();

        setApi();
        audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        String sampleRateStr = null;
        // These defaults, 48000 Hz and 150 ms, apply when neither low latency nor pro audio is
        // reported.
        int sample_rate = 48000;      // Sample rate
        int echo_delay = 150;         // Echo delay in milliseconds.
        sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        // On P and later, 48000 is set first and holds unless a feature check below replaces it
        // with the reported output rate.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
            // 设置首选采样率
            audioAid.setPreferredSampleRate(48000);
        }
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)){
            echo_delay = 50;
            if (sampleRateStr.length() > 0) {
                sample_rate = Integer.parseInt(sampleRateStr);
                if(sample_rate == 0)sample_rate = 48000;
                audioAid.setPreferredSampleRate(sample_rate);
            }
        }
        // Checked after low latency, so a pro-audio device ends with 40 ms. A reported rate of 0
        // falls back to 48000.
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)){
            echo_delay = 40;
            if (sampleRateStr.length() > 0) {
                sample_rate = Integer.parseInt(sampleRateStr);
                if(sample_rate == 0)sample_rate = 48000;
                audioAid.setPreferredSampleRate(sample_rate);
            }
        }
        audioAid.setEchoDelay(echo_delay);

        max_system_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // 检查录音权限
        checkPermissions();
        return true;
    }

    /**
     * Needs a prior successful set_user_key, or returns code -1 without sound. The stream is set
     * to its maximum first, and start_test may then move it to the index its compensation picks.
     */
    public JSONObject start_test_audio(int frequency, boolean isRight,double volumedB) {
        JSONObject jsonObject = new JSONObject();
        if(userKey == null ) {
            try {
                jsonObject.put("code", -1);
                jsonObject.put("message", "userKey is empty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_system_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        start_test(frequency, isRight ? 1 : 0,(float)volumedB);

        try {
            jsonObject.put("code", 0);
            jsonObject.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Clears isTesting, so later focus changes and setVolume target the hearing aid again, and
     * gives back audio focus.
     */
    public boolean stop_test_audio(){
        tester.stopTestAudio();
        isTesting = false;
        abandonfocus();
        return true;
    }

    public boolean set_test_config(int frequency, boolean isRight,double volumedB ){
        Log.e("tag",""+volumedB);
        tester.setTestFrequency(frequency, isRight ? 1 : 0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            int level = 6;
            // On P and later, reads the wired-headset gain in dB at stream index 6. If 10^(-dB/20)
            // is at least 1 (a gain of 0 dB or below), the stream goes to its maximum and volumedB
            // passes unchanged. Otherwise volumedB is scaled by that factor and the stream stays
            // at 6; e.g. 6 dB gives a factor of about 0.501.
            float dB = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, level,AudioDeviceInfo.TYPE_WIRED_HEADSET);
            if((float)Math.pow(10, -dB / 20.0f ) >= 1.0f){
                level = max_system_volume;
                dB = 0.0f;
            }
            tester.setVolume((float)(volumedB*Math.pow(10, -dB / 20.0f )), true);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        }
        else tester.setVolume((float)volumedB, false);
        return true;
    }

    /**
     * Raises the stream one step first, then routes the value by isTesting. It goes to the tone
     * player with the same compensation as set_test_config, or to set_hearing_aid_volume, which
     * sets the stream index itself.
     */
    public boolean setVolume(double value){
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        if(isTesting){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                int level = 6;
                float dB = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, level,AudioDeviceInfo.TYPE_WIRED_HEADSET);
                if((float)Math.pow(10, -dB / 20.0f ) >= 1.0f){
                    level = max_system_volume;
                    dB = 0.0f;
                }
                tester.setVolume((float)(value*Math.pow(10, -dB / 20.0f )), true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
            }
            else tester.setVolume((float)value, false);
        }
        else set_hearing_aid_volume((float)value, true);

        return true;
    }
    /**
     * Needs a prior successful set_user_key, like start_test_audio; level is applied as the
     * noise-reduction level.
     */
    public JSONObject start_hearing_aid_audio(int level, double[] gains, double volumeValue) {
        JSONObject jsonObject = new JSONObject();
        if(userKey == null ) {
            try {
                jsonObject.put("code", -1);
                jsonObject.put("message", "userKey is empty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
        // Interleaves two 8-entry halves: gains[j] goes to index 2j and gains[j+8] to index
        // 2j+1. So gains[0] lands at 0, gains[8] at 1 and gains[1] at 2. The int cast
        // truncates toward zero, and any length other than 16 gives all zeros.
        int[] mBandGain = new int[16];
        if(gains.length == 16){
            for (int j = 0; j < 8; j++) {
                mBandGain[2*j] 	 	= (int)gains[j];
                mBandGain[2*j + 1] 	= (int)gains[j+8];
            }
        }
        else{
            for (int j = 0; j < 16; j++) {
                mBandGain[j] = 0;
            }
        }

        // The engine starts only when RECORD_AUDIO is granted; otherwise the reply is code -1.
        // Noise level and band gains are applied after the start.
        boolean granted = checkPermissions();
        if(granted){
            start_hearing_aid((float) volumeValue);
            audioAid.setNoiseReduceLevel(level);
            audioAid.setBandGains(mBandGain);
        }
        try {
            jsonObject.put("code", granted ? 0 : -1);
            jsonObject.put("message", granted ? "success" : "No record audio permission");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean stop_hearing_aid_audio() {

        // Stops the hearing aid and releases focus; isTesting is left as it is.
        audioAid.stop();
        abandonfocus();
        return true;
    }

    /**
     * Applies noise level, volume and balance first, then microphone routing, band gains and echo
     * cancellation, in that order.
     */
    public boolean set_hearing_aid_config(int noise_reduce_level, float balance, float digit_volume,
                                          int microphone, double[] gains, boolean echo_cancellation){

        audioAid.setNoiseReduceLevel(noise_reduce_level);
        set_hearing_aid_volume(digit_volume, true);
        audioAid.setBalance(balance);

        // 0 for built-in mic; 1 for wired headset; 2 for bluetooth
        // Stays 0 if no input of the requested type exists or microphone is outside 0..2.
        int deviceId = 0;
        AudioDeviceInfo[] audioDevInfoList =audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        if (microphone == 0) {
            for(int i = 0; i < audioDevInfoList.length; i++){
                if( audioDevInfoList[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC){
                    deviceId = audioDevInfoList[i].getId();
                    break;
                }
            }
        }
        else if(microphone == 1){
            for(int i = 0; i < audioDevInfoList.length; i++){
                if( audioDevInfoList[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET){
                    deviceId = audioDevInfoList[i].getId();
                    break;
                }
            }
        }
        else if (microphone == 2) {
            for(int i = 0; i < audioDevInfoList.length; i++){
                if( audioDevInfoList[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                    deviceId = audioDevInfoList[i].getId();
                    break;
                }
            }
        }

        // Routing and the reset to the default filter happen only when the choice changes. The
        // band gains set just below then replace that default in either case.
        if(microphone != phoneValue) {
            phoneValue = microphone;
            audioAid.setRecordingDeviceId(deviceId);
            audioAid.setMicrophone(microphone);

            // recover to default pass filter
            audioAid.setBandGains(null);
        }
        // gains needs at least 16 entries; uses the same interleaving as
        // start_hearing_aid_audio.
        int[] mBandGain = new int[16];
        for (int j = 0; j < 8; j++) {
            mBandGain[2*j] = (int) gains[j];
            mBandGain[2*j + 1] = (int) gains[j + 8];
        }
        audioAid.setBandGains(mBandGain);
        audioAid.enableEchoCancellation(echo_cancellation);
        return true;
    }


    /**
     * Asks the server named by the BASE_URL meta-data whether the key is valid; a reply whose code
     * field is 0 stores a seven-day expiry. Any exception along the way is caught silently. The
     * result then rests only on the cache, so a key saved within the last seven days still
     * succeeds without the server.
     */
    public JSONObject set_user_key(String key) {
        JSONObject jsonObject = new JSONObject();
        if(key == null || key.length() < 1)
        {
            try {
                jsonObject.put("code", -1);
                jsonObject.put("message", "The parameter is empty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(ai != null && ai.metaData != null)
            {
                String url = (String)ai.metaData.get("BASE_URL");
                // The key is URL-encoded and sent as the token query parameter.
                HttpURLConnection connection=(HttpURLConnection) new URL(url +"/api/v1/user/getUserInfo?token=" + URLEncoder.encode(key, "UTF-8")).openConnection();
                if(connection.getResponseCode() == 200)
                {
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                    JsonReader reader = new JsonReader(new InputStreamReader(in));
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        // Field names match case-insensitively; a code of 0 saves the key and
                        // stops reading.
                        if("code".equalsIgnoreCase(reader.nextName()))
                        {
                            int code = reader.nextInt();
                            if(code == 0){
                                saveKeyCode(key);
                                break;
                            }
                        }
                        reader.skipValue();
                    }
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
        }
        // Reads back the cached expiry for this key. Any failure, including a rejected key with no
        // cached entry, is reported as Timeout.
        userKey = getKeyCode(key) ;
        if(userKey == null )
        {
            try {
                jsonObject.put("code", -1);
                jsonObject.put("message", "Timeout");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
        try {
            jsonObject.put("code", 0);
            jsonObject.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }



    /**
     * Sets isTesting, passes volume twice to startTestAudio and applies the same dB compensation
     * as set_test_config, then takes audio focus.
     */
    void start_test(int frequency, int ear, float volume){
        tester.startTestAudio(frequency, ear, volume, volume);
        isTesting = true;
        tester.setTestFrequency(frequency, ear);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            int level = 6;
            float dB = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, level,AudioDeviceInfo.TYPE_WIRED_HEADSET);
            if((float)Math.pow(10, -dB / 20.0f ) >= 1.0f){
                level = max_system_volume;
                dB = 0.0f;
            }
            tester.setVolume((float)(volume * Math.pow(10, -dB / 20.0f )), true);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        }
        else tester.setVolume(volume, false);

        focus();
    }

    /**
     * Clears isTesting so focus changes target the hearing aid, applies the volume together with
     * the stream index, then takes focus.
     */
    void start_hearing_aid(float volume){
        audioAid.start();
        isTesting = false;
        set_hearing_aid_volume(volume, true);
        focus();
    }

    /**
     * Kept so abandonfocus can give back the same listener or request later.
     */
    AudioManager.OnAudioFocusChangeListener focus_listener;
    AudioFocusRequest focus_request;
    void abandonfocus(){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            { if (focus_request != null) audioManager.abandonAudioFocusRequest( focus_request ); }
        else audioManager.abandonAudioFocus(focus_listener);
    }
    void focus(){
        // The earlier request, if any, is given back first, since it is replaced here.
        abandonfocus();
        focus_listener = new AudioManager.OnAudioFocusChangeListener(){
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Stops whichever engine isTesting selects on loss, transient loss or duck, and
                // restarts it when focus comes back. Other codes are ignored.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS://长期丢失AudioFocus，不在播放，需要释放播放器
                        if(isTesting)
                        {
                            if(tester.isPlaying())tester.stopTestAudio();
                        }
                        else{
                            if(audioAid.isHearingPlaying())audioAid.stop();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://暂时丢失AudioFocus，停止当前播放
                        if(isTesting)
                        {
                            if(tester.isPlaying())tester.stopTestAudio();
                        }
                        else{
                            if(audioAid.isHearingPlaying())audioAid.stop();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN://重新获得AudioFocus，恢复播放
                        if(isTesting)
                        {
                            if(!tester.isPlaying() )tester.play();
                        }
                        else{
                            if(!audioAid.isHearingPlaying())audioAid.start();
                        }
                        break;
                }
            }
        };
        // Requests exclusive transient focus with no delayed gain; the request's result is not
        // checked.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            focus_request =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAcceptsDelayedFocusGain(false)
                            .setWillPauseWhenDucked( false )
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setLegacyStreamType( AudioManager.STREAM_MUSIC )
                                    .build())
                            .setOnAudioFocusChangeListener( focus_listener )
                            .build();
            audioManager.requestAudioFocus( focus_request );
        }
        else{
            audioManager.requestAudioFocus(focus_listener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }
    /**
     * Last fraction passed to set_hearing_aid_volume.
     */
    float fVolume = 0.0f;
    /**
     * value is a fraction of the total scale. With 15 and 12, 0.8 gives round(21.6) = 22, split
     * into system 14 and digital 8, so digit_volume_array[8] is applied; 0.5 gives 14 with digital
     * 0. Values from 0 to 1 keep the index within 0..12. When change_system is false, only the
     * split and the digital gain change.
     */
    void set_hearing_aid_volume(float value, boolean change_system){
        fVolume = value;
        int volume = Math.round(value * (max_system_volume + max_predigital_volume));

        system_volume = getSystemVolumeValue(volume);
        pre_digital_volume = volume - system_volume;
        if(change_system)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, system_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        audioAid.setVolume(digit_volume_array[pre_digital_volume], false);
    }

    /**
     * Splits sys_value into a system index and a digital remainder clamped to
     * 0..max_predigital_volume, and stores both. Only sys_value affects the result, and nothing is
     * sent to the engine here.
     */
    private void system_volumeChanged(boolean force_sync, int sys_value, int pre_value) {
        int sys_new = getSystemVolumeValue(sys_value);
        int pre_new = sys_value - sys_new;
        if(pre_new < 0)pre_new = 0;
        if(pre_new > max_predigital_volume)pre_new = max_predigital_volume;

        try {
            system_volume = sys_new;
            pre_digital_volume = pre_new;
            float value = (float)(system_volume + pre_digital_volume)/(float)(max_system_volume + max_predigital_volume);
            Log.e("volume", ""+value);
        } catch (Exception e) {
            LOG.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Stores now plus seven days (604,800,000 ms, which fits in an int) XORed with a random number
     * under the key, and the random number under key + "bk". getKeyCode XORs them back together.
     */
    private void saveKeyCode(final String key) {
        long nowTime = (new Date()).getTime();
        nowTime += 7 * 24 * 3600 * 1000;
        long xor = (long)(Math.random() * 1E08);
        SharedPreferences sharedPreferences = context.getSharedPreferences("pelvifen_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, nowTime ^ xor);
        editor.putLong(key + "bk", xor);
        editor.commit();
    }

    private String getKeyCode(final String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pelvifen_key", Context.MODE_PRIVATE);
        long cacheKey = sharedPreferences.getLong(key, 0);
        long cacheKeyB = sharedPreferences.getLong(key + "bk", 0);
        long nowTime = (new Date()).getTime();
        // Missing entries read as 0, and 0 ^ 0 is never after now, so an unknown key returns null.
        // A stored key stays valid until its expiry passes.
        if((cacheKey ^ cacheKeyB) > nowTime)  return key;
        return  null;
    }

    /**
     * Only RECORD_AUDIO, the first entry, is checked, and nothing is requested. Below M this
     * returns true.
     */
    private boolean checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final String[] permissions= {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_SETTINGS
            };
            if(context.checkCallingOrSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED  ){
                return false;
            }
        }
        return true;
    }

    /**
     * Must run after audioAid is assigned, as it does in initial. On O_MR1 and later, API 0 is
     * chosen except for one device brand, which gets 1 like all older releases.
     */
    private void setApi(){
        if(audioAid != null){
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
                audioAid.setAudioApi(0);
                if(android.os.Build.BRAND.equalsIgnoreCase("HUAWEI"))
                    audioAid.setAudioApi(1);
            }
            else audioAid.setAudioApi(1);
        }

    }
}

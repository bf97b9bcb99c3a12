package com.pelvifen.hearingaid.audio;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own key listener for a view and as the play-state listener that voicePlay_start
 * registers with the engine and the tester.
 */
public class Pelvifen_2 implements View.OnKeyListener,
	PlayStateListener {

	private static final String LOG_TAG = "Pelvifen";
	private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
	private static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	private static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
	/**
	 * Both audioAid and tester are filled from Lyraudio.GetLyraudio() in initial(), so every
	 * engine call depends on initial() having run.
	 */
	private AudioAid audioAid=null;
	private Context context;
	private AudioManager audioManager;
	private TestAudio tester =null;
	/**
	 * system_volume is the music stream step (0..max_system_volume). pre_digital_volume is the
	 * extra digital step (0..max_predigital_volume) and the index into digit_volume_array; their
	 * sum is the combined level.
	 */
	private int system_volume=0;
	private int pre_digital_volume=0;
	/**
	 * The default of 15 is replaced in initial() by the stream's real maximum.
	 */
	private int max_system_volume=15;
	private int max_predigital_volume=12;
	private boolean isTesting = false;
	/**
	 * Has 13 entries, one per digital step 0..12, so pre_digital_volume must stay within 0..12.
	 * Each entry is about 1.2115 times the one before, rising from 1.0 to 10.0.
	 */
	static final float digit_volume_array[]={
			1.0F,
			1.211528F,
			1.467799F,
			1.778279F,
			2.154435F,
			2.610157F,
			3.162278F,
			3.831187F,
			4.641589F,
			5.623413F,
			6.812921F,
			8.254042F,
			10.0F
	};
	private String userKey=null;
	/**
	 * The last microphone choice applied by set_hearing_aid_config (0, 1 or 2). Because it starts
	 * at 0, a first "0" request changes nothing.
	 */
	private int phoneValue = 0;
	/**
	 * The last fraction passed to set_hearing_aid_volume.
	 */
	float fVolume= 0;
	/**
	 * -1 until a headset report stores the bit mask from getheadset().
	 */
	private int headset = -1;
	private OnHeadsetChangeListener headset_callback = null;
	private OnVolumeChangeListener volume_callback = null;
	private OnVoicePlayListener voicePlay_callback = null;
	AudioManager.OnAudioFocusChangeListener focus_listener;
	AudioFocusRequest focus_request;
	private BroadcastReceiver headsetPlugReceiver = null;
	private BroadcastReceiver volumeReceiver=null;
	private PendingIntent media_button_receiver = null;
	private MediaSessionCompat mediaSession = null;


	public Pelvifen_2(Context context){
		this.context = context;

		initial();
	}
	/**
	 * Maps a combined level to the stream step. The stream stays one step below its maximum until
	 * the combined level is full. With max 15+12: 10 gives 10, 20 gives 14, 26 gives 14, 27 or
	 * more gives 15. Negative input is returned unchanged.
	 */
	private int getSystemVolumeValue(int value){
		if(value>max_system_volume+max_predigital_volume){
			value=max_system_volume+max_predigital_volume;
		}
		if(value>max_system_volume-1){
			if(value==max_system_volume + max_predigital_volume){
				value = max_system_volume;
			}else{
				value = max_system_volume-1;
			}
		}
		return value;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int sysVolumeTemp;
		// Both branches consume the key (return true) on down and up events alike, but they act
		// only on ACTION_DOWN and only when not testing.
		int all_volume = system_volume+pre_digital_volume;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(!isTesting){
					// With max 15, stream 10 and digital 0, the target 9 differs from 10, so the
					// stream is lowered. With stream 14 and digital 3, the target 16 maps to 14
					// again, so only the digital step drops, to 2.
					sysVolumeTemp = getSystemVolumeValue(all_volume-1);
					if(sysVolumeTemp != system_volume){
						// The stream change is not written to the fields here. The VOLUME_CHANGED
						// broadcast reaches volumeReceiver, which calls system_volumeChanged.
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}else if(pre_digital_volume>0){
						// This updates the fields and notifies the listener; the next line then
						// pushes the new digital gain to the engine from the combined fraction.
						system_volumeChanged(true, system_volume+pre_digital_volume-1, system_volume+pre_digital_volume);
						set_hearing_aid_volume(((float)(system_volume + pre_digital_volume))/(float)(max_system_volume+max_predigital_volume),false);
					}
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			int sys_volume_temp;
			// With stream 14 and digital 12 (26), the target 27 maps to 15, so the stream is
			// raised. With stream 14 and digital 0, the target 15 maps to 14, so the digital step
			// rises instead.
			sys_volume_temp = getSystemVolumeValue(all_volume+1);
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(!isTesting){
					if(sys_volume_temp != system_volume){
						try {
							audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						}
						catch (RuntimeException e){
							e.printStackTrace();
						}						}
					else if(pre_digital_volume<max_predigital_volume){
						system_volumeChanged(true, system_volume+pre_digital_volume + 1, system_volume+pre_digital_volume);
						set_hearing_aid_volume(((float)(system_volume + pre_digital_volume))/(float)(max_system_volume+max_predigital_volume),false);
					}
				}
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
			// Only the key-down event toggles, so one press is one toggle.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// When stopping, the microphone is set again to the engine's current
				// phone-microphone choice.
				if(audioAid.isHearingPlaying()){
					audioAid.stop();
					audioAid.setMicrophone(audioAid.isPhoneMicrophone());
				}else{
					audioAid.start();
				}
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY){
			audioAid.start();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE){
			audioAid.stop();
			return true;
		}
		// Keys not handled above are left to the view.
		return false;
	}

	public void initial() {
		// tester and audioAid must be set before setApi(), which does nothing when audioAid is
		// null.
		tester = Lyraudio.GetLyraudio();
		audioAid = Lyraudio.GetLyraudio();
		setApi();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

		// choose the echo cancellation delay and sample rate according to the device's audio features
		int echo_delay = 15 * 10;
		// On Android P and later, 48000 is the preferred rate unless a low-latency or pro check
		// below overrides it with the device's own output rate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			audioAid.setPreferredSampleRate(48000);

		}
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
			echo_delay = 5 * 10;
			if (rate.length() > 0) {
				int sampleRate = Integer.parseInt(rate);
				// A reported rate of 0 falls back to 48000. A non-numeric property would make
				// parseInt throw here.
				if (sampleRate == 0)
					sampleRate = 48000;
				audioAid.setPreferredSampleRate(sampleRate);
			}
		}
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)) {
			echo_delay = 4 * 10;
			if (rate.length() > 0) {
				int sampleRate = Integer.parseInt(rate);
				if (sampleRate == 0)
					sampleRate = 48000;
				audioAid.setPreferredSampleRate(sampleRate);
			}
		}

		// Passes 15, 5 or 4, depending on which features were found.
		audioAid.setEchoDelay(echo_delay / 10);
		// This real maximum feeds every combined-level calculation, so it must be set before any
		// volume call.
		max_system_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The result is ignored here; start_hearing_aid_audio checks again before starting.
		checkPermissions();
		registerHeadsetPlugReceiver();

	}

	/**
	 * Raises the stream one step without UI, then applies value as the digital volume without
	 * setting the stream.
	 */
	public boolean setVolume(double value) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		set_hearing_aid_volume((float) value, false);
		return true;
	}

	public JSONObject start_hearing_aid_audio(int level, double[] gain, double channel_gain) {

		// Interleaves the two halves of gain. For example, gain[0] and gain[8] go to slots 0 and
		// 1, and gain[1] and gain[9] go to slots 2 and 3. Each value is truncated toward zero by
		// the int cast (2.7 becomes 2). Any other length gives all zeros.
		int[] gainArray = new int[16];
		if (gain.length == 16) {
			for (int i = 0; i < 8; i++) {
				gainArray[i * 2] = (int) gain[i];
				gainArray[i * 2 + 1] = (int) gain[i + 8];
			}
		}
		else {
			for (int i = 0; i < 16; i++) {
				gainArray[i] = 0;
			}
		}
		// get built-in microphone id
		AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		// The loop has no break, so the last built-in mic found wins. If none is found, id 0 is
		// passed.
		int m_microphone_device_id = 0;
		for (int i = 0; i < audioDevices.length; i++) {
			if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
				m_microphone_device_id = audioDevices[i].getId();
			}
		}
		audioAid.setRecordingDeviceId(m_microphone_device_id);
		// The reply is code -1 when the permission check fails and nothing starts.
		boolean granted = checkPermissions();
		if (granted) {
			// start_hearing_aid starts the engine, applies channel_gain as the volume fraction and
			// takes audio focus. Noise level and band gains are applied only after that.
			start_hearing_aid((float) channel_gain);
			audioAid.setNoiseReduceLevel(level);
			audioAid.setBandGains(gainArray);
		}
		JSONObject map = new JSONObject();
		try {
			map.put("code", granted ? 0 : -1);
			map.put("message", granted ? "success" : "No record audio permission");
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		return map;

	}

	public boolean stop_hearing_aid_audio() {
		// Stops the engine before giving back audio focus.
		audioAid.stop();
		abandonfocus();
		return true;
	}

	public boolean set_hearing_aid_config(String config) throws JSONException {
		// Each key is applied as soon as it is read. A bad value (for example, a non-number
		// "level") throws JSONException after earlier keys have already reached the engine.
		JSONObject aid_config = new JSONObject(config);
		// set noise reduction level
		if(aid_config.has("level")){
			int level = aid_config.getInt("level");
			audioAid.setNoiseReduceLevel(level);
		}
		// set balance between two channels
		if(aid_config.has("balance")){
			float balance = (float)aid_config.getDouble("balance");
			audioAid.setBalance(balance);
		}
		// volume is read but not applied
		if(aid_config.has("volume")){
			aid_config.getDouble("volume");
		}
		// select the microphone
		if(aid_config.has("phonemic")) {
			boolean phonemic = false;
			int microphone = 0;
			String onoff = aid_config.getString("phonemic");
			// "1" with only Bluetooth output (getheadset()==2, no other bit set) selects
			// microphone=2. Otherwise it falls through to the "true" case and selects microphone=1.
			// Unknown strings keep microphone=0 and the built-in mic.
			switch (onoff){
				case "0":
				case "false":
					phonemic = false;
					microphone = 0;
					break;
				case "1":
					if(getheadset() == 2){
						phonemic = true;
						microphone = 2;
						break;
					}
				case "true":
					phonemic = true;
					microphone = 1;
					break;
			}
			// get id of the first matching input device
			int m_microphone_device_id = 0;
			// Each search below takes the first matching device. If none matches, id 0 is passed.
			AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			if (phonemic == false) {
				for (int i = 0; i < audioDevices.length; i++) {
					if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
						m_microphone_device_id = audioDevices[i].getId();
						break;
					}
				}
			} else {
				if (microphone == 1) {
					for (int i = 0; i < audioDevices.length; i++) {
						if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
							m_microphone_device_id = audioDevices[i].getId();
							break;
						}
					}
				} else if (microphone == 2) {
					for (int i = 0; i < audioDevices.length; i++) {
						if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
							m_microphone_device_id = audioDevices[i].getId();
							break;
						}
					}
				}
			}

			// The device id and microphone reach the engine only when the choice differs from the
			// last one applied. Repeating a choice, even after devices change, does nothing.
			if(microphone != phoneValue) {
				phoneValue = microphone;
				audioAid.setRecordingDeviceId(m_microphone_device_id);
				audioAid.setMicrophone(microphone);
			}
		}
		// set band gains
		if(aid_config.has("gains")){
			// gains must be a JSON array of at least 16 integers; fewer makes getInt throw
			// JSONException. It uses the same interleaving as start_hearing_aid_audio.
			JSONArray gain = (JSONArray)aid_config.get("gains");
			int[] gainArray = new int[16];
			for(int i=0;i<8;i++){
				gainArray[i*2] = gain.getInt(i);
				gainArray[i*2+1] = gain.getInt(i+8);
			}
			audioAid.setBandGains(gainArray);
		}
		// set whether to use EC
		if(aid_config.has("enableEC")){
			boolean enableEC = aid_config.getBoolean("enableEC");
			audioAid.enableEchoCancellation(enableEC);
		}
		return true;
	}


	/**
	 * Clears isTesting before anything else, so that key and focus handlers act again. focus()
	 * comes last, after the engine is running.
	 */
	public void start_hearing_aid(float volume) {
		audioAid.start();
		isTesting = false;
		set_hearing_aid_volume(volume,false);
		focus();
	}
	/**
	 * Before Android O, focus_listener may still be null if focus() has never run.
	 */
	void abandonfocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focus_request != null)
				audioManager.abandonAudioFocusRequest(focus_request);
		}
		else {
			audioManager.abandonAudioFocus(focus_listener);
		}
	}
	/**
	 * A new listener is built on each call, after the earlier request is given back. LOSS,
	 * transient loss and duck stop the aid, and regaining focus restarts it. Nothing reacts while
	 * testing.
	 */
	void focus() {
		abandonfocus();
		focus_listener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
					case AudioManager.AUDIOFOCUS_GAIN:
						if (!isTesting) {
							if (!audioAid.isHearingPlaying()) {
								audioAid.start();
							}
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
						if (!isTesting) {
							if (audioAid.isHearingPlaying()) {
								audioAid.stop();
							}
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						if (!isTesting) {
							if (audioAid.isHearingPlaying()) {
								audioAid.stop();
							}
						}
						break;
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes aa = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
			// The request asks for exclusive transient focus with no delayed grant. The result of
			// requestAudioFocus is not checked, so the engine keeps running even if focus is
			// refused.
			focus_request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false).setAudioAttributes(aa).setOnAudioFocusChangeListener(focus_listener).build();
			audioManager.requestAudioFocus(focus_request);
		}
		else {
			audioManager.requestAudioFocus(focus_listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
		}
	}


	/**
	 * Returns only the stream maximum, not the combined range that includes the digital steps.
	 */
	public int get_max_volume() {
		return max_system_volume;
	}

	/**
	 * value is a fraction of the combined range and must stay within 0..1, or pre_digital_volume
	 * leaves the table range. With max 15+12: value=0.6 rounds 16.2 to 16, giving system 14 and
	 * digital 2. value=1.0 gives 27, which is system 15 and digital 12.
	 */
	void set_hearing_aid_volume(float value, boolean setstream) {
		fVolume = value;
		int all_volume = Math.round((max_system_volume + max_predigital_volume)*value);
		int sys_volume = getSystemVolumeValue(all_volume);
		system_volume = sys_volume;
		pre_digital_volume = all_volume - sys_volume;
		if(setstream){
			// The stream is set only when setstream is true. Otherwise only the digital gain
			// changes and the stream keeps its step.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sys_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		// Pushes the table gain for the digital step to the engine. For example, digital 2 gives
		// 1.467799.
		audioAid.setVolume(digit_volume_array[pre_digital_volume], false);
	}

	/**
	 * volume is the combined step. The digital part is clamped to 0..max_predigital_volume. With
	 * max 15 and volume 20, the result is system 14 and digital 6, and the reported fraction is
	 * 20/27.
	 */
	private void system_volumeChanged(boolean keepCallback,int volume,int prev_volume){
		// keepCallback and prev_volume have no effect on the result.
		int sysVolume = getSystemVolumeValue(volume);
		int digital_volume = volume - sysVolume;
		if(digital_volume < 0)
			digital_volume = 0;
		if(digital_volume > max_predigital_volume)
			digital_volume = max_predigital_volume;
		try {
			system_volume = sysVolume;
			pre_digital_volume = digital_volume;
			float vol = ((float)( sysVolume + digital_volume))/(float)(max_system_volume+max_predigital_volume);
			// Logs every change at error level.
			Log.e(LOG_TAG, "volumeChanged: " + vol);
			if (volume_callback != null) {
				volume_callback.onVolumeChange(vol);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
		}
	}

	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS };
			// Only RECORD_AUDIO is actually checked.
			return context.checkCallingOrSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	/**
	 * Selects API 0 on O_MR1 and later and API 1 on older versions.
	 */
	private void setApi() {
		if (audioAid != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				audioAid.setAudioApi(0);
			}
			else {
				audioAid.setAudioApi(1);
			}
		}
	}
	public void headset_start(OnHeadsetChangeListener aHeadsetListener)
	{
		// Registering is skipped if the receiver already exists. The current device state is
		// reported at once.
		headset_callback = aHeadsetListener;
		registerHeadsetPlugReceiver();
		headset = -1;
		updateHeadsetInfo(true);
	}
	public void headset_stop()
	{
		// The callback stays set, so it still gets one final report after the receiver is removed.
		removeHeadsetListener();
		headset = -1;
		updateHeadsetInfo(false);
	}

	public void volume_start(OnVolumeChangeListener aVolumeListener)
	{
		volume_callback = aVolumeListener;
		// The current stream level is written back unchanged, and the same value seeds the first
		// callback at the end.
		int origin = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,origin,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(VOLUME_CHANGED_ACTION);
		// The receiver object is built once and reused. It handles both volume broadcasts and
		// media-button intents, which reach it through MediaReceiver.target and the session
		// callback.
		if (volumeReceiver == null)
			volumeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
						KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						// The key event from the intent goes through onKey with no view, so media
						// buttons follow the same volume and play rules as keys.
						onKey(null, key.getKeyCode(), key);
					}else {
						// Only music-stream changes count. A missing type reads as 0 and is
						// ignored.
						if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, 0) != AudioManager.STREAM_MUSIC) {
							return;
						}
						int newVol = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0);
						int prevVol = intent.getIntExtra(
								EXTRA_PREV_VOLUME_STREAM_VALUE, 0);
						// prev_volume is passed but not read by system_volumeChanged.
						system_volumeChanged(true, pre_digital_volume + newVol, pre_digital_volume + prevVol);
					}
				}
			};
		context.registerReceiver(volumeReceiver,intentFilter);
		MediaReceiver.target = volumeReceiver;

		// Register media button receiver
		ComponentName mediaReceiver = new ComponentName(context, MediaReceiver.class);
		// Enables the manifest receiver so that media-button broadcasts reach MediaReceiver.
		context.getPackageManager().setComponentEnabledSetting(mediaReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent intentAction = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intentAction.setComponent(mediaReceiver);
		media_button_receiver = PendingIntent.getBroadcast(context, 0, intentAction, 0);
		// Set Key listener
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Handler handler = new Handler(Looper.getMainLooper());
			// Any session from an earlier call is released first, so only one session stays
			// active.
			if (mediaSession != null)
				mediaSession.release();
			mediaSession = new MediaSessionCompat(context, "Pelvifen hearing aid", mediaReceiver, null);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSession.setMediaButtonReceiver(media_button_receiver);
			PlaybackStateCompat state = new PlaybackStateCompat.Builder()
					.setActions(
							PlaybackStateCompat.ACTION_FAST_FORWARD |
									PlaybackStateCompat.ACTION_PAUSE |
									PlaybackStateCompat.ACTION_PLAY |
									PlaybackStateCompat.ACTION_PLAY_PAUSE |
									PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
									PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
									PlaybackStateCompat.ACTION_STOP)
					.build();
			mediaSession.setPlaybackState(state);
			// The session's media-button events run on the main looper and are passed to
			// volumeReceiver.
			mediaSession.setCallback(new MediaSessionCompat.Callback() {
				public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
					// Call volume receiver onReceive
					volumeReceiver.onReceive(context, mediaButtonEvent);
					return true;
				}
			}, handler);
			mediaSession.setActive(true);
		} else {
			// Old Media Button registration
			audioManager.registerMediaButtonEventReceiver(media_button_receiver);
			RemoteControlClient remote = new RemoteControlClient(media_button_receiver);
			final int editFlags =
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_RATING;
			remote.setTransportControlFlags(editFlags);
			audioManager.registerRemoteControlClient(remote);
		}
		// Register new media button
		audioManager.registerMediaButtonEventReceiver(media_button_receiver);
		// Do first callback with current volume
		system_volumeChanged(true, origin + this.pre_digital_volume,
				origin + this.pre_digital_volume);
	}

	public boolean volume_stop()
	{
		// Unregisters first, then sends one last report with the current combined level, then
		// drops the callback.
		removeVolumeListener();
		int temp = system_volume;
		system_volume = 0;
		system_volumeChanged(false,temp+pre_digital_volume,0);
		volume_callback = null;
		return true;
	}
	// voicePlay reports the play state of the hearing aid and the tester
	public boolean voicePlay_start(OnVoicePlayListener call_back)
	{
		// Registers this object with both players and reports at once whether either one is
		// playing.
		voicePlay_callback = call_back;
		boolean res = false;
		if (audioAid != null) {
			audioAid.setPlayStateListener(this);
			res |= audioAid.isHearingPlaying();
		}
		if (tester != null) {
			tester.setPlayStateListener(this);
			res |= tester.isPlaying();
		}
		onPlayStateChange(res);
		return true;
	}
	public void voicePlay_stop()
	{
		// Removes this object from both players and sends the combined play state once more before
		// clearing the callback.
		boolean res = false;
		if (audioAid != null) {
			audioAid.removePlayStateListener(this);
			res |= audioAid.isHearingPlaying();
		}
		if (tester != null) {
			tester.removePlayStateListener(this);
			res |= tester.isPlaying();
		}
		if (voicePlay_callback != null) {
			voicePlay_callback.onVoicePlayChange(res);
			voicePlay_callback = null;
		}
	}

	/**
	 * Only the two receivers are removed; the engine is not stopped and audio focus is kept.
	 */
	public void onDestroy() {

		removeHeadsetListener();
		removeVolumeListener();
	}

	/**
	 * Does the same as onDestroy.
	 */
	public void onReset() {

		removeHeadsetListener();
		removeVolumeListener();
	}

	//---------------- headset functions --------------------

	private void updateHeadsetInfo(boolean keepCallback)
	{
		// Does nothing without a callback. The value is stored in headset before the callback
		// runs, and any callback exception is logged.
		if (headset_callback != null) {
			try {
				int temp = getheadset();
				headset = temp;
				headset_callback.onHeadsetChange(temp);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
			}
		}
	}
	public int getheadset()
	{
		// Before Android M a single code is returned, with wired taking priority over Bluetooth.
		// From M on, the bits of all outputs are combined: 1 for wired, line, HDMI or aux; 2 for
		// Bluetooth; 4 for USB. Wired headphones plus A2DP give 3.
		int out = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (audioManager.isWiredHeadsetOn()) { return 1; }
			else if (audioManager.isBluetoothScoOn()) { return 2; }
			else if (audioManager.isBluetoothA2dpOn()) { return 2; }
			else { return 0; }
		}
		else {
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (int i = 0; i < devices.length; i++) {
				switch (devices[i].getType()) {
					case AudioDeviceInfo.TYPE_WIRED_HEADSET:
					case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
					case AudioDeviceInfo.TYPE_LINE_ANALOG:
					case AudioDeviceInfo.TYPE_LINE_DIGITAL:
					case AudioDeviceInfo.TYPE_HDMI:
					case AudioDeviceInfo.TYPE_HDMI_ARC:
						out |= 1;
						break;
					case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
					case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
						out |= 2;
						break;
					case AudioDeviceInfo.TYPE_USB_DEVICE:
					case AudioDeviceInfo.TYPE_USB_ACCESSORY:
					case AudioDeviceInfo.TYPE_USB_HEADSET:
						out |= 4;
						break;
					case AudioDeviceInfo.TYPE_AUX_LINE:
						out |= 1;
						break;
					default:
						break;
				}
			}
		}
		return out;
	}

	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Bluetooth state changes are reported after one second, from the timer's thread
			// rather than the main thread. Canceling the timer in run ends that thread after one
			// run.
			if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())){
				try {
					final Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							t.cancel();
							updateHeadsetInfo(true);
						}
					}, 1000);
				}catch (Exception e){
					e.printStackTrace();
				}
			}else {
				updateHeadsetInfo(true);
			}
			// A plug intent whose state is 0 or 1 triggers a second report after the one above, so
			// the callback fires twice.
			if(intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					updateHeadsetInfo(true);
				} else if (intent.getIntExtra("state", 0) == 1) {
					updateHeadsetInfo(true);
				}
			}

		}
	}
	private void registerHeadsetPlugReceiver() {
		// The null check keeps the receiver from being registered twice.
		if (headsetPlugReceiver == null) {
			headsetPlugReceiver = new HeadsetPlugReceiver();
			// Listens for wired plug events and Bluetooth headset connection changes.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			// Bluetooth
			intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

			context.registerReceiver(headsetPlugReceiver,intentFilter);
		}
	}

	private void removeHeadsetListener()
	{
		if (headsetPlugReceiver != null) {
			try {
				context.unregisterReceiver(headsetPlugReceiver);
				// The field is cleared only after a successful unregister, so a failed attempt can
				// be retried.
				headsetPlugReceiver = null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error unregistering headset receiver: " + e.getMessage(), e);
			}
		}
	}

	private void removeVolumeListener()
	{
		if (volumeReceiver != null) {
			try {
				// Remove media button (receiver)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mediaSession.setActive(false);
					mediaSession.release();
				}else {
					audioManager.unregisterMediaButtonEventReceiver(media_button_receiver);
				}
				media_button_receiver = null;
				mediaSession = null;

				// If an earlier step throws, the rest of this block is skipped and volumeReceiver
				// stays set.
				context.unregisterReceiver(volumeReceiver);
				volumeReceiver = null;
				MediaReceiver.target = null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error unregistering volume receiver: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void onPlayStateChange(boolean isPlaying) {
		if (voicePlay_callback != null) {
			voicePlay_callback.onVoicePlayChange(isPlaying);
		}
	}

	/**
	 * Static, since the system creates it from the manifest. It forwards to the volume receiver of
	 * the latest volume_start, until that listener is removed.
	 */
	public static class MediaReceiver extends BroadcastReceiver {
		/**
		 * Set by volume_start and cleared by removeVolumeListener. While it is null, media-button
		 * broadcasts are dropped.
		 */
		static BroadcastReceiver target = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			if (target != null)
				target.onReceive(context, intent);
		}
	}

}

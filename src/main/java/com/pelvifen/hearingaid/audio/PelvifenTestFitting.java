/*
 * Plays calibrated pure test tones for a hearing test and runs an ambient noise meter alongside. A
 * requested level passes through adjustSpkDBSPL, which subtracts a per-frequency speaker offset,
 * clamps it, and may raise the music stream volume. It then adds back the attenuation of the
 * current stream step before handing the level to the tester. While a tone is active the object
 * holds transient exclusive audio focus and listens for volume changes, reapplying the config when
 * the index moves; stopTestAudio restores the volume saved at start. The noise meter records to a
 * temp file and a 200 ms timer turns peak amplitude into dB messages for a Handler. Construct with
 * a non-null context first, and pair onResume with onPause.
 */
package com.pelvifen.hearingaid.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvifen.hearingaid.audio.audiometry.VolumeChangeObserver;
import com.pelvifen.hearingaid.audio.soundmeter.AdjDbVal;
import com.pelvifen.hearingaid.audio.soundmeter.FileUtil;
import com.pelvifen.hearingaid.audio.soundmeter.SoundMeter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own volume listener, so a system volume change during a tone routes back into
 * setTestConfig.
 */
public class PelvifenTestFitting implements VolumeChangeObserver.VolumeChangeListener {
    private static final String LOG_TAG = "Pelvifen";

    /**
     * Upper clamp for the compensated level; setTestMaxVal accepts only values strictly below it.
     */
    final private static int TEST_MAX_VAL = 90;
    public static final int DATA_LEN = 896;

    /**
     * Last music stream index seen; onVolumeChanged compares against it to detect a real change.
     */
    int currVolumeIdx = 1;
    /**
     * Volume restored on stop or focus loss; re-read at each startTestAudio, before any adjustment
     * raises the stream.
     */
    int orgVolume = 1;

    private Timer timer;
    private Thread thread;

    private Context context;
    double[] hlVal = null;
    /**
     * Allocated with 8 zero entries in initial and filled only by spl2hl.
     */
    double[] audiometryHLData = null;
    double[] spkAdjust = null;
    int[] audiometryData = null;

    /**
     * Last level, frequency and side requested, replayed by onVolumeChanged when the index moves.
     */
    int currDbSpl = 0, currFreq = 0;
    boolean currIsRight = false;
    /**
     * Set once a tone is configured and cleared by stopTestAudio; focus() does nothing while it is
     * set, so focus is requested once per test.
     */
    boolean isTest = false;

    /**
     * dB value for each music stream index 0..15; adjustSpkDBSPL reads only the difference between
     * the max-index entry and the current-index entry, and index 0 is never read because the
     * current index must be above 0.
     */
    double [] systemVolumeTable = {
            -999.0, -76.5, -71.0, -66.0, -61.0, -56.0, -51.0, -46.0, -41.5, -37, -33.0, -29.5, -26.0, -22.5, -19.0, -15.5
    };

    private Handler nmHandler; /// Noise Meter handler

    private TestAudio tester = null;
    private int testMaxVal = TEST_MAX_VAL;

    private AudioManager mAudioManager;

    private SoundMeter mSoundMeter;

    /**
     * Gates the timer task; pauseNoiseMeter clears it and startNoiseMeter sets it.
     */
    private boolean bListener = true; /// Control Audio Listener
    private boolean isThreadRun = true;
    /**
     * Last peak amplitude from the meter; only logged outside the timer task.
     */
    private float volume = 10000.0f;
    private double dVolume = 0.0;
    private float meterOffset = 0.0f; /// Offset of Noise Meter
    private float noiseThreshold = 45.0f; /// Threshold of 'noisy environment'  强环境的阈值
    /**
     * Seconds per noise decision; at 200 ms per tick, 3 gives 15 counting ticks before the
     * evaluating one.
     */
    private int meterInterval = 3; /// Interval of listening [s] 监听间隔时间  秒
    private int intervalTime = 0; /// Time count 计数器


    private VolumeChangeObserver mVolumeChangeObserver;
    /**
     * Replaced in initial by the stream's real maximum and capped at 15 in adjustSpkDBSPL so it
     * indexes the table.
     */
    private int max_system_volume = 15;

    /// FOCUS AUDIO 焦点竞争
    AudioFocusRequest focus_request;
    AudioManager.OnAudioFocusChangeListener focus_listener;

    /**
     * Class Constructor
     */
    public PelvifenTestFitting(Context context) {
        // With a null context nothing is initialised, and every other method relies on initial()
        // having run.
        if (context != null) {
            this.context = context;
            initial();
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [PelvifenTestFitting] parameter error");
        }
    }

    /**
     * Gets the tester, the audio manager and the stream maximum, turns speakerphone off, and
     * registers this object with a new volume observer.
     */
    public void initial() {
        tester = Lyraudio.GetLyraudio();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setSpeakerphoneOn(false);
        max_system_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        /// Register volume Observer 注册系统音频音量监视器
        mVolumeChangeObserver = new VolumeChangeObserver(context);
        mVolumeChangeObserver.setVolumeChangeListener(this);
        /// Get current system volume info
        orgVolume = currVolumeIdx = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audiometryHLData = new double[8];
    }

    public void setSpkAdjust(double[] adjust) {
        // Needs exactly 8 entries, ordered 125, 250, 500, 1000, 2000, 4000, 6000, 8000 Hz;
        // otherwise the previous array is kept. The array is stored by reference.
        if ((adjust == null) || (adjust.length != 8)) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setSpkAdjust] parameter error");
        } else {
            this.spkAdjust = adjust;
        }
    }

    public void setTestMaxVal(int testMaxVal) {
        // Accepted range is 1..89; 90 itself is rejected by the >= test.
        if ((testMaxVal <= 0) || (testMaxVal >= TEST_MAX_VAL)) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setTestMaxVal] parameter error");
        } else {
            Log.d(LOG_TAG, "PelvifenTestFitting : [setTestMaxVal] testMaxVal = " + testMaxVal);
            this.testMaxVal = testMaxVal;
        }
    }

    /**
     * Order matters here: focus() runs before isTest is set, otherwise its early return would skip
     * the request. The reply carries code 0 unless a JSON put throws.
     */
    public JSONObject startTestAudio(int freq, boolean isRight, int dbSPL) {
        JSONObject jsonObject = new JSONObject();

        orgVolume = mVolumeChangeObserver.getCurrentMusicVolume();

        currDbSpl = dbSPL;
        currFreq = freq;
        currIsRight = isRight;
        // Can raise the system volume as a side effect, which is why orgVolume is captured first.
        double adjDbSPL = adjustSpkDBSPL(freq, dbSPL);

        tester.startTestAudio(freq, isRight ? 1 : 0, adjDbSPL, 0.0f);
        focus();
        isTest = true;
        mVolumeChangeObserver.setVolumeChangeListener(this);
        try {
            jsonObject.put("code", 0);
            jsonObject.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Re-tunes the active tone; the current* fields are updated after the call so onVolumeChanged
     * can repeat it. Always returns true.
     */
    public boolean setTestConfig(int freq, boolean isRight, int dbSPL) {
        if (!isTest)
            mVolumeChangeObserver.setVolumeChangeListener(this);
        double adjDbSPL = adjustSpkDBSPL(freq, dbSPL);
        this.tester.setTestConfig(freq, isRight ? 1 : 0, adjDbSPL);
        focus();
        isTest = true;
        currDbSpl = dbSPL;
        currFreq = freq;
        currIsRight = isRight;
        return true;
    }

    // 声场校准补偿  Audio field calibration compensation
    private double adjustSpkDBSPL(int freq, double dbSPL) {
        double adjDbSPL = dbSPL;
        Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : dbSPL = " + dbSPL);
        if ((spkAdjust != null) && (spkAdjust.length == 8)) {
            switch (freq) {
                case 125:
                    adjDbSPL -= spkAdjust[0];
                    break;
                case 250:
                    adjDbSPL -= spkAdjust[1];
                    break;
                case 500:
                    adjDbSPL -= spkAdjust[2];
                    break;
                case 1000:
                    adjDbSPL -= spkAdjust[3];
                    break;
                case 2000:
                    adjDbSPL -= spkAdjust[4];
                    break;
                case 4000:
                    adjDbSPL -= spkAdjust[5];
                    break;
                case 6000:
                    adjDbSPL -= spkAdjust[6];
                    break;
                case 8000:
                    adjDbSPL -= spkAdjust[7];
                    break;
                // Frequencies other than the eight listed get no speaker offset.
                default:
                    break;
            }
        }
        // The offset level is clamped to 0..testMaxVal (90 unless setTestMaxVal lowered it).
        if (adjDbSPL > testMaxVal) {
            adjDbSPL = testMaxVal;
        } else if (adjDbSPL < 0.0) {
            adjDbSPL = 0.00;
        }
        Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : adjDbSPL = " + adjDbSPL);
        int currSysVolIdx = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // System Volume to Decibel
        int dbIdx = getMinVolumeIndex(adjDbSPL);
        // The stream is only ever raised here, never lowered; a louder current index is left
        // alone.
        if (currSysVolIdx < dbIdx) {
            currSysVolIdx = dbIdx;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, dbIdx, AudioManager.FLAG_PLAY_SOUND);
        }

        // Index 0, or an index above the stream maximum, skips compensation and returns the
        // clamped level unchanged.
        if ((currSysVolIdx <= max_system_volume) && (currSysVolIdx > 0)) {

            if (max_system_volume > 15) {
                max_system_volume = 15;
            }
            if (currSysVolIdx > 15) {
                currSysVolIdx = 15;
            }
            // Positive whenever the current index is below the maximum, offsetting that step's
            // attenuation.
            double sysDBVal = systemVolumeTable[max_system_volume] - systemVolumeTable[currSysVolIdx];

            adjDbSPL += sysDBVal;
            Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : sysDBVal = " + adjDbSPL + "  SysVolIndex = " + currSysVolIdx);
        }

        return adjDbSPL;
    }

    /**
     * True as soon as any hearing-level entry exceeds 20; with the initial zeros it stays false
     * until spl2hl fills the array.
     */
    public boolean isHLOnOff() {
        boolean isOnOff = false;

        if (audiometryHLData == null)
            return isOnOff;

        for (double hl : audiometryHLData) {
            if (hl > 20)
                return true;
        }
        return isOnOff;
    }

    public boolean isPlaying() {
        return tester.isPlaying();
    }

    /**
     * Restores orgVolume, releases focus and clears isTest, then blocks the calling thread for 200
     * ms. Always returns true.
     */
    public boolean stopTestAudio() {
        tester.stopTestAudio();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orgVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        abandonfocus();
        isTest = false;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Element-by-element copy; a null argument throws.
     */
    private int[] copyIntArray(int[] intArray) {
        int[] newArray = new int[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            newArray[i] = intArray[i];
        }
        return newArray;
    }

    public double[] getAudiometryHLData() {
        return audiometryHLData;
    }

    /**
     * Start Noise Meter 启动噪音计，传递音频文件地址
     */
    public void startNoiseMeter() {
        initSoundMeter();
        File temp = FileUtil.createFile(context, "sm_temp_audio.amr");
        if (temp != null) {
            startRecord(temp);
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [pauseNoiseMeter] Can not create file {sm_temp_audio.amr}");
        }
        bListener = true;
    }

    /**
     * Each request builds a new listener, replacing the one abandonfocus will use. On loss it
     * stops the tone and meter and restores the volume, but it leaves isTest set.
     */
    void focus() {
        if (isTest)
            return;
        focus_listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(LOG_TAG, "PelvifenTestFitting : [OnAudioFocusChangeListener] : focusChange = " + focusChange + " currVolumeIdx = " + currVolumeIdx);
                // On permanent loss and on transient loss, duckable or not, the tone and meter stop,
                // then the original volume is restored after 200 ms.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (tester.isPlaying())
                        tester.stopTestAudio();
                    pauseNoiseMeter();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orgVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (tester.isPlaying())
                        tester.stopTestAudio();
                    pauseNoiseMeter();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orgVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                }
            }
        };
        // API 26 and later use AudioFocusRequest; older versions use the stream-based call with
        // the same exclusive transient gain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8.0添加的类
            focus_request = new AudioFocusRequest.Builder(AudioManager
                    .AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build()
                    )
                    .setOnAudioFocusChangeListener(focus_listener)
                    .build();
            mAudioManager.requestAudioFocus(focus_request);
        } else {
            mAudioManager.requestAudioFocus(focus_listener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

    void abandonfocus() {
        // Releases whichever focus object matches the API level; the null checks cover the case
        // where focus was never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focus_request != null)
                mAudioManager.abandonAudioFocusRequest(focus_request);
        } else {
            if (focus_listener != null)
                mAudioManager.abandonAudioFocus(focus_listener);
        }
    }

    /**
     * Neither setter validates; a zero interval makes every tick an evaluating tick.
     */
    public void setNoiseThreshold(float noiseThreshold) {

        this.noiseThreshold = noiseThreshold;
    }

    public void setMeterInterval(int interval) {

        this.meterInterval = interval;
    }

    private void initNoiseMeter() {
    }

    /**
     * Initiate sound meter 初始化噪音计
     */
    private void initSoundMeter() {
        if (mSoundMeter == null) {
            mSoundMeter = new SoundMeter();
        }
    }

    /**
     * Stop listening 暂停噪音监视
     */
    public void pauseNoiseMeter() {
        // The Timer is cancelled and nulled because a cancelled java.util.Timer cannot schedule
        // again; startListenAudio then builds a new one.
        if (mSoundMeter != null) {
            bListener = false; /// 停止线程
            mSoundMeter.delete();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

    public void setNoiseMeterOffset(double offset) {
        // Rounded to whole dB before being stored as a float.
        meterOffset = Math.round(offset);
    }

    public void setNoiseMeterHandler(Handler handler) {
        nmHandler = handler;
    }

    // 	监听音频线程
    private void startListenAudio() {
        // The Timer thread samples every 200 ms from now. Amplitude 1000 gives 20*log10(1000) = 60
        // dB, plus meterOffset. Each tick sends the rounded level; on the evaluating tick what
        // becomes 1 if (min+max)/2 exceeds the threshold, for example (40+56)/2 = 48 > 45.
        if (timer == null){
            timer = new Timer();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (bListener) {
                    int DB_threshold;
                    volume = mSoundMeter.getMaxAmplitude();
                    // Zero is excluded because its log is negative infinity; dVolume > 0 further
                    // requires an amplitude above 1.
                    if (volume > 0 && volume < 1000000) {
                        dVolume = 20 * Math.log10(volume);
                        if (dVolume > 0) {
                            dVolume += meterOffset; /// adjust dB with offset Caliberation
                            AdjDbVal.setDbCount(dVolume);
                            Message msg = Message.obtain(); //获取要发送的消息
                            msg.obj = Math.round(AdjDbVal.dbCount);
                            if (intervalTime < meterInterval * 1000 / 200) {
                                ++intervalTime; /// Counter + 1
                            } else {
                                DB_threshold = (((AdjDbVal.minDB + AdjDbVal.maxDB) / 2.0) > noiseThreshold) ? 1 : 0;
                                msg.what = DB_threshold;
                                // Resetting max to 0 and min to 100 starts the next window afresh.
                                AdjDbVal.maxDB = 0;
                                AdjDbVal.minDB = 100.0;
                                intervalTime = 0;
                            }
                            if (nmHandler != null) {
                                nmHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        };
        timer.schedule(task, 0, 200);
    }

    /**
     * Any exception from setting the file or starting the recorder is logged, and the timer is not
     * started.
     */
    private void startRecord(File file) {
        try {
            mSoundMeter.setMyRecAudioFile(file);
            if (mSoundMeter.startRecorder()) {
                startListenAudio();
            } else {
                Log.e(LOG_TAG, "PelvifenTestFitting : [startNoiseMeter] Unable to start recording");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [startNoiseMeter] Recorder is busy or permission to record is prohibited");
            e.printStackTrace();
        }
    }

    public void setHlVal(double[] hlVal) {
        this.hlVal = hlVal;
    }

    /**
     * Subtracts the reference level per frequency and floors at 0; for example 35 - 10 = 25, while
     * 8 - 10 becomes 0. Both source arrays need at least 8 entries.
     */
    private void spl2hl() {
        for (int i = 0; i < 8; i++) {
            audiometryHLData[i] = audiometryData[i] - hlVal[i];
            if (audiometryHLData[i] < 0) {
                audiometryHLData[i] = 0.0;
            }
        }
    }

    /**
     * Each value is formatted to two decimals and the trailing ", " is removed, so the array must
     * have at least one element.
     */
    private String numberToString(double[] value) {
        StringBuilder sb = new StringBuilder("[");
        for (double var : value) {
            sb.append(String.format("%.2f", var));
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        return sb.toString();
    }

    private String numberToString(int[] value) {
        StringBuilder sb = new StringBuilder("[");
        for (int var : value) {
            sb.append(var);
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Each pair of hex digits becomes one byte, so "1A" gives (1 << 4) + 10 = 26; an odd trailing
     * character is ignored.
     */
    public byte[] toByteArray(String str) {
        byte[] value = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            char high = str.charAt(i * 2);
            char low = str.charAt(i * 2 + 1);
            int highBit = dehexchar(high);
            int lowBit = dehexchar(low);
            value[i] = (byte) ((highBit << 4) + lowBit);
        }
        return value;
    }

    /**
     * Masking before the shift treats a negative byte as unsigned, so -1 becomes "FF".
     */
    public String toHexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte item : b) {
            s.append(hexchar((byte) ((item & 0xF0) >> 4)));
            s.append(hexchar((byte) (item & 0x0F)));
        }
        return s.toString().toUpperCase();
    }

    /**
     * Copies ori[0..len) into block num of dis; num = 2, len = 4 fills dis[8..11]. The first
     * out-of-range index logs and stops, keeping the bytes already copied.
     */
    public void copyCharArray(int num, int len, byte[] ori, byte[] dis) {
        int index;
        for (int i = 0; i < len; i++) {
            try {
                index = (num * len) + i;
                dis[index] = ori[i];
            } catch (Exception e) {
                Log.e(LOG_TAG, "PelvifenTestFitting : [copyCharArray] parameter error");
                e.printStackTrace();
                break;
            }
        }
    }

    public String getBCC(String arg) {
        return getBCC(toByteArray(arg));
    }

    /**
     * XOR of all bytes as two hex digits: bytes 01 and 02 give "03", and an empty array gives
     * "00".
     */
    public String getBCC(byte[] arg) {
        byte[] value = new byte[1];
        value[0] = 0;
        for (int i = 0; i < arg.length; i++) {
            value[0] = (byte) (value[0] ^ arg[i]);
        }
        return toHexString(value);
    }

    @Override
    public void onVolumeChanged(int volume) {
        /// If the system volume changes while a test tone is playing, reapply the test config
        if (volume != currVolumeIdx) {
            if (isPlaying())
                setTestConfig(currFreq, currIsRight, currDbSpl);
        }
        currVolumeIdx = volume;
    }

    public void onResume() {
        Log.d(LOG_TAG, "onResume volume:" + volume);
        // Pairs with onPause, which unregisters the same receiver.
        mVolumeChangeObserver.registerReceiver();
    }

    public void onReset() {
    }

    public void onPause() {
        Log.d(LOG_TAG, "onPause volume:" + volume);
        mVolumeChangeObserver.unregisterReceiver();
    }

    /**
     * Unregisters the observer, cancels the timer and deletes the meter.
     */
    public void onDestroy() {
        mVolumeChangeObserver.unregisterReceiver();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mSoundMeter != null) {
            mSoundMeter.delete();
        }

    }

    /**
     * Smallest stream index chosen for a level: 5 dB bands from 55 upward, so 72 gives 12; from 40
     * to 55 gives 8, and anything lower gives 7.
     */
    private int getMinVolumeIndex(double dB) {
        if (dB >= 85) {
            return 15;
        } else if (dB >= 80) {
            return 14;
        } else if (dB >= 75) {
            return 13;
        } else if (dB >= 70) {
            return 12;
        } else if (dB >= 65) {
            return 11;
        } else if (dB >= 60) {
            return 10;
        } else if (dB >= 55) {
            return 9;
        } else if (dB >= 40) {
            return 8;
        } else if (dB >= 30) {
            return 7;
        }
        return 7;
    }

    /**
     * 0..9 map to '0'..'9' and 10..15 to 'A'..'F'; anything else becomes a space.
     */
    private char hexchar(byte b) {
        if (b >= 0 && b <= 9) {
            return (char) (b + 0x30);
        } else if (b >= 10 && b <= 15) {
            return (char) (b + 0x41 - 10);
        }
        return (char) 0x20;
    }

    /**
     * Accepts both letter cases and returns -1 for a non-hex character.
     */
    public int dehexchar(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            return -1;
        }
    }
}

/*
 * Bridges the app to the native aidplay engine, which runs the hearing-aid record-and-play path,
 * and also drives pure test tones through PlayTone threads. start, stop and setMicrophone run the
 * native path with the stored microphone choice and dump host, and setBandGains pushes per-band
 * gains to it. Creating a test tone sets isTest. Until stopTestAudio clears it, new band gains are
 * only stored and a microphone change only records the choice. Starting or stopping either path
 * calls notifyPlayState, which gives listeners one combined playing flag, and GetLyraudio hands
 * out one shared instance.
 */
package com.pelvifen.hearingaid.audio;

import android.util.Log;

import com.pelvifen.hearingaid.audio.audiometry.PlayTone;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Lyraudio implements TestAudio, AudioAid {
    static {
        // Loads the native library behind every native method below; it runs once when the class
        // is first initialized, and a missing library throws at that point.
        System.loadLibrary("aidplay");
    }

    private static final String LOG_TAG = "Pelvifen";

    private boolean wait_flag = false;

    /**
     * Microphone choice passed to the native engine as its device argument on each start().
     */
    private  int isPhoneMic = 0;
    private Thread runThread = null;
    /**
     * True from the moment a test tone thread is created until stopTestAudio; while set, band
     * gains and microphone changes are kept back from the engine.
     */
    private boolean isTest = false;
    /**
     * Last band gains accepted, kept so they can be sent again after a microphone restart or on
     * setBandGains(null).
     */
    private int[] bandgains = null;
    /**
     * Guarded by its own lock; notifyPlayState iterates over a copy.
     */
    private ArrayList<PlayStateListener> listeners = new ArrayList<PlayStateListener>();
    /**
     * Empty unless setDumpHost got a real host; sent as UTF-8 bytes on each start.
     */
    private String dump_host = "";
    private int preferredSampleRate = 16000;

    /**
     * Clears wait_flag while holding this object's lock.
     */
    public void clear_waiting() {
        synchronized (this) {
            wait_flag = false;
        }
    }

    @Override
    public void setPreferredSampleRate(int preferredSampleRate) {
        this.preferredSampleRate = preferredSampleRate;
    }

    public int getPreferredSampleRate() {
        return preferredSampleRate;
    }

    @Override
    public void start() {
        // UTF-8 support is required of every Java platform, so the catch is not expected to run;
        // listeners are notified either way.
        try {
            nativeStartRecPlay(false, isPhoneMic, dump_host.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        notifyPlayState();
    }

    @Override
    public void setDumpHost(String dump_host)
    {
        // Null, empty or "localhost" in any case all store an empty host, so start() passes a
        // zero-length byte array.
        if (dump_host == null || dump_host.length() < 1 || dump_host.equalsIgnoreCase("localhost"))
            this.dump_host = "";
        else
            this.dump_host = dump_host;

    }

    @Override
    public void stop() {
        nativeStop(false);
        notifyPlayState();
    }

    /** Tells each listener whether the hearing aid or a test tone is playing now. */
    private void notifyPlayState() {
        // True if the native engine reports a nonzero status or a tone thread exists.
        boolean playing = isHearingPlaying() || isPlaying();
        ArrayList<PlayStateListener> current;
        synchronized (listeners) {
            // The snapshot is taken under the lock so a listener can register or remove itself
            // inside its callback, and callbacks run without holding the lock.
            current = new ArrayList<PlayStateListener>(listeners);
        }
        for (PlayStateListener listener : current)
            listener.onPlayStateChange(playing);
    }


    @Override
    public void setBandGains(int[] bandgains) {
        // Null means send the stored gains again, if any, without changing them; this path sends
        // even during a test tone.
        if (bandgains == null) {
            if (this.bandgains != null)
                nativeSetBandGains(this.bandgains);
            return;
        }

        // Array equals compares identity, so only the very same array object is skipped; an equal
        // copy is stored and sent again.
        if (bandgains.equals(this.bandgains)) {
            return;
        }

        this.bandgains = bandgains;

        // During a test tone the gains are only stored; they reach the engine on a later
        // setBandGains(null) or microphone change.
        if (!isTest)
            nativeSetBandGains(this.bandgains);
    }


    @Override
    public void setPlayStateListener(PlayStateListener listener) {
        synchronized (listeners) {
            // Duplicates are ignored, so each listener is called once per notification.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removePlayStateListener(PlayStateListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }


    @Override
    public boolean isHearingPlaying(){
        return status() != 0;
    }

    @Override
    public void setMicrophone(int isPhone){
        // Same value is a no-op, which avoids a needless engine restart.
        if (isPhoneMic == isPhone) return;

        // The microphone reaches the engine only in start(), so outside a test the engine is
        // stopped, restarted and given the stored gains again. During a test only the value is
        // kept for the next start().
        if (!isTest) {
            // Listeners are notified twice here, once by stop() and once by start().
            stop();
            isPhoneMic = isPhone;
            start();
            if (bandgains != null)
                nativeSetBandGains(bandgains);
        } else
            isPhoneMic = isPhone;
    }
    @Override
    public int isPhoneMicrophone(){
        return isPhoneMic;
    }


    private static Lyraudio sLyraudio = null;

    public static Lyraudio GetLyraudio()
    {
        // Lazily creates one shared instance on first call.
        if (sLyraudio == null)
        {
            sLyraudio = new Lyraudio();
        }
        return sLyraudio;
    }


    /**
     * Last tone settings, kept after the tone stops so play() can restart it; playFreq 0 means no
     * tone has been set yet.
     */
    private PlayTone playTone = null;
    private int playFreq = 0;
    private int playChannel = 0;
    private double playDbSpl = 0;


    /**
     * Per-ear tables read by getMPOByFreq; while either is null every frequency gets 110.
     */
    private double[] leftMPO = null;
    private double[] rightMPO = null;


    @Override
    public void startTestAudio(int freq, int channel, double dBSpl, float volume){

        Log.d(LOG_TAG, "Lyraudio : [startTestAudio]: freq="+freq+" channel="+channel+" dBSpl:"+ dBSpl + " playTone=" + playTone);
        // Only a call with no tone running builds a thread; otherwise it just retunes through
        // setTestConfig.
        if (playTone == null) {
            playTone = new PlayTone();
            // Set before the tone starts so band gain updates are held back from the engine.
            isTest = true;

            playFreq = freq;
            playChannel = channel;
            playDbSpl = dBSpl;

            // Channel 1 selects the right ear; any other value plays left.
            double mpo = getMPOByFreq(freq, channel == 1);
            playTone.setRight(channel == 1);
            playTone.setAmp(dBtoSPL(dBSpl,mpo));
            playTone.setFreq(freq);
            playTone.start();
            notifyPlayState();
        }
        else
        {
            setTestConfig(freq, channel, dBSpl);
        }


    }

    @Override
    public void setTestConfig(int freq, int channel, double dBSpl){
        Log.d(LOG_TAG, "Lyraudio : [setTestConfig]: freq="+freq+" channel="+channel+" dBSpl:"+ dBSpl + " playTone=" + playTone);

        // With no tone running a thread is started first; it plays at PlayTone's defaults, 500 Hz
        // and amplitude 0, until the settings below reach it.
        if (playTone == null) {
            playTone = new PlayTone();
            isTest = true;
            playTone.start();
            notifyPlayState();
        }

        double mpo = getMPOByFreq(freq, channel == 1);
        playTone.setRight(channel == 1);
        playTone.setAmp(dBtoSPL(dBSpl, mpo));
        playFreq = freq;
        playChannel = channel;
        playDbSpl = dBSpl;
        playTone.setFreq(freq);
    }

    /**
     * Resumes the last tone started or tuned, at its frequency, ear and level; before any tone it
     * starts none.
     */
    @Override
    public void play() {
        if (playTone == null && playFreq != 0)
            startTestAudio(playFreq, playChannel, playDbSpl, 0.0f);
    }

    /**
     * Retunes a running tone to another frequency and ear at its level; starts none.
     */
    @Override
    public void setTestFrequency(int freq, int channel) {
        if (playTone != null)
            setTestConfig(freq, channel, playDbSpl);
    }

    @Override
    public boolean isPlaying() {
        return playTone != null;
    }

    @Override
    public void stopTestAudio(){
        Log.d(LOG_TAG, "Lyraudio : [stopTestAudio]: playTone=" + playTone);

        // stopPlay only signals the thread; the thread releases its AudioTrack itself when its
        // loop ends.
        if (playTone != null) {
            playTone.stopPlay();
            playTone = null;
            notifyPlayState();
        }
        // Test mode ends even when no tone was running.
        isTest = false;
    }

    private double getMPOByFreq(int freq, boolean right)
    {
        // 110 is the result for unset tables and for any frequency other than 500, 1000, 2000 or
        // 4000.
        double mpo = 110;

        if (leftMPO == null || rightMPO == null)
            return mpo;

        if (right)
        {
            // Each listed frequency reads a fixed slot (500 Hz slot 9, 1000 Hz slot 0, 2000 Hz
            // slot 2, 4000 Hz slot 4), so a 500 Hz lookup needs at least 10 entries.
            switch (freq)
            {
                case 500:
                    mpo = rightMPO[9];
                    break;
                case 1000:
                    mpo = rightMPO[0];
                    break;
                case 2000:
                    mpo = rightMPO[2];
                    break;
                case 4000:
                    mpo = rightMPO[4];
                    break;
                default:
                    mpo = 110;
                    break;
            }

        }
        else
        {
            switch (freq)
            {
                case 500:
                    mpo = leftMPO[9];
                    break;
                case 1000:
                    mpo = leftMPO[0];
                    break;
                case 2000:
                    mpo = leftMPO[2];
                    break;
                case 4000:
                    mpo = leftMPO[4];
                    break;
                default:
                    mpo = 110;
                    break;
            }
        }



        return mpo;
    }


    private double dBtoSPL(double dBVal , double mpo)
    {

        // Turns dB into a linear peak amplitude: 0 dB gives 1, 20 dB gives 10, 60 dB gives 1000
        // out of a 16-bit maximum of 32767.
        double SPL = Math.pow(10,dBVal/20);

        Log.d(LOG_TAG, "Lyraudio : [dBtoSPL]: dBVal = " + dBVal + " SPL = " + SPL);

        return SPL;
    }

    /**
     * Native entry points in aidplay; nativeStartRecPlay takes the microphone choice as dev and
     * the dump host as bytes.
     */
    public native void nativeStartRecPlay(boolean enable, int dev,  byte[] dump_host);
    private native void nativeSetBandGains(int[] bandGains);
    private native void nativeStop(boolean enable);

    /**
     * A nonzero result is read as the hearing-aid path playing.
     */
    public native int status();


    public native void setVolume(float volume, boolean isPlay);

    public native void setBalance(float balance);

    public native void setDefaultStreamValues(int nChannelsPlay, int nChannelsRecord);
    public native void enableVoiceDump(boolean enable, boolean allskip);
    public native void setEchoDelay(int delayMS);
    public native void setNoiseReduceLevel(int level);
    public native void enableEchoCancellation(boolean enable);
    public native void setAudioApi(int type);
    public native void setPlaybackDeviceId(int deviceId);
    public native void setRecordingDeviceId(int deviceId);

    /** Passes len samples through the engine into out and measures their level; 0 on success. */
    public static native int Processing(short[] in, short[] out, int len);
    /** The level in dB of the samples last given to Processing. */
    public static native int getdB();

    public native void set_new_gains(short[] start, short[][] inputKnee, short[][] outputKnee, short[][] rate, boolean right);
    public native void set_gains(boolean lr, int type, int band, float value);
    public native float[][] get_gains();
}

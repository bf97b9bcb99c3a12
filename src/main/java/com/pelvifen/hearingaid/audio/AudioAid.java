package com.pelvifen.hearingaid.audio;

/**
 * The hearing-aid engine as the Cordova plugin, Pelvifen_1 and Pelvifen_2 drive it: start, stop and
 * state of the native path, its microphone, volume, noise reduction, echo settings and gains.
 */
public interface AudioAid {
    public void setPreferredSampleRate(int preferredSampleRate);
    public void setDumpHost(String dump_host);
    public void start();
    public void stop();
    public boolean isHearingPlaying();
    public void setMicrophone(int isPhone);
    public int isPhoneMicrophone();
    public void setBandGains(int[] bandgains);
    public void setVolume(float volume, boolean isPlay);
    public void setBalance(float balance);
    public void setEchoDelay(int delayMS);
    public void setNoiseReduceLevel(int level);
    public void enableEchoCancellation(boolean enable);
    public void setAudioApi(int type);
    public void setRecordingDeviceId(int deviceId);
    public void set_new_gains(short[] start, short[][] inputKnee, short[][] outputKnee, short[][] rate, boolean right);
    public void set_gains(boolean lr, int type, int band, float value);
    public float[][] get_gains();

    public void setPlayStateListener(PlayStateListener listener);
    public void removePlayStateListener(PlayStateListener listener);
}

package com.pelvifen.hearingaid.audio;

/**
 * Contract for driving test tones by frequency, ear channel and level, plus the playback controls
 * and play-state listener registration they need; Lyraudio implements it, with channel 1 selecting
 * the right ear.
 */
public interface TestAudio {


    public void setTestConfig(int freq, int channel, double dBSpl);
    public boolean isPlaying();
    public void startTestAudio(int freq, int channel, double dBSpl, float volume);
    public void stopTestAudio();
    public void play();
    public void setTestFrequency(int freq, int channel);
    public void setVolume(float volume, boolean isPlay);
    public void setAudioApi(int apiType);
    public void nativeStartRecPlay(boolean enable, int dev,  byte[] dump_host);

    public void setPlayStateListener(PlayStateListener listener);

    public void removePlayStateListener(PlayStateListener listener);

}

/*
 * Generates a sine test tone on its own thread, streaming 16-bit mono PCM at 48 kHz to an
 * AudioTrack panned fully to one ear. Callers may set frequency, amplitude and ear before or after
 * start(), since the loop reads freq and amp on every sample. stopPlay ends the loop, after which
 * run() releases the track.
 */
package com.pelvifen.hearingaid.audio.audiometry;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlayTone extends Thread {

    private static final String LOG_TAG = "Pelvifen";
    int mSampleRate = 48000;

    /** Set from construction, so a stopPlay() before run() begins still ends the tone. */
    private volatile boolean isRun = true;
    private int freq = 500;
    private double amp = 0.0;
    private boolean isRight = false;
    private AudioTrack mAudioTrack;

    public PlayTone() {
    }

    public void setFreq(int value)
    {
        freq = value;
    }

    public void setAmp(double value)
    {
        amp = value;
    }

    /**
     * Before run() creates the track setLR does nothing; run() calls it again to apply the stored
     * ear.
     */
    public void setRight(boolean right)
    {
        isRight = right;
        setLR();
    }



    @Override
    public void run() {

        // 480 frames is 10 ms at 48000 Hz, written as 960 bytes at a time.
        int frames = 480;
        byte[] byteBuffer = new byte[2 * frames];


        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, byteBuffer.length, AudioTrack.MODE_STREAM);

        setLR();

        mAudioTrack.play();

        Log.d(LOG_TAG, "PlayTone: [run] : isRun=" + isRun);

        int num = 0;
        // The loop also ends if the track leaves the playing state.
        while (isRun && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            for (int i = 0; i < frames; i++,num++) {
                // mSampleRate samples is one second. With a whole-number freq the phase there is a
                // whole number of cycles, so the reset gives no jump.
                if (num >= mSampleRate)
                    num = 0;

                double sinVal = Math.sin(num * 2.0 * Math.PI * freq / mSampleRate);

                // amp is the peak sample value, so amp 1000 swings the wave between -1000 and
                // 1000.
                short wave = (short) Math.round(amp * sinVal);

                // Low byte first, the byte order of 16-bit PCM in the byte array.
                byteBuffer[2 * i] = (byte) (wave & 0xFF);
                byteBuffer[2 * i + 1] = (byte) ((wave & 0xFF00) >> 8);
            }



            // In stream mode write blocks until the track accepts the data, which paces the loop
            // to playback speed.
            mAudioTrack.write(byteBuffer, 0, byteBuffer.length);
        }

        Log.d(LOG_TAG, "PlayTone: [run] : isRun=" + isRun);
        releaseAudioTrack();

    }



    public void stopPlay(){
        Log.d(LOG_TAG, "PlayTone: [stopPlay] : isRun=" + isRun);
        isRun = false;
        Log.d(LOG_TAG, "PlayTone: [stopPlay] : isRun=" + isRun);
    }

    public void releaseAudioTrack()
    {
        Log.d(LOG_TAG, "PlayTone: [releaseAudioTrack] : mAudioTrack = " + mAudioTrack);

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
            Log.d(LOG_TAG, "PlayTone: [releaseAudioTrack] : mAudioTrack = " + mAudioTrack);
        }
    }


    private void setLR()
    {
        if (mAudioTrack == null) return;

        // The mono signal goes to one side only, because minimum volume mutes the other ear.
        if(isRight)
        {
            mAudioTrack.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMaxVolume());
        }
        else
        {
            mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMinVolume());
        }
    }

}

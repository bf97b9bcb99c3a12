package com.pelvifen.hearingaid.audio.soundmeter;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into a file with MediaRecorder so that its peak amplitude can be read.
 */
public class SoundMeter {
    private static final String LOG_TAG = "Pelvifen";

    private MediaRecorder mMediaRecorder;
    private File myRecAudioFile;

    public void setMyRecAudioFile(File file) {
        myRecAudioFile = file;
    }

    /**
     * True when recording started; false without a file or when the recorder refuses.
     */
    public boolean startRecorder() {
        if (myRecAudioFile == null) return false;
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "SoundMeter : [startRecorder] " + e.getMessage());
            release();
            return false;
        }
    }

    /**
     * The peak amplitude since the last call, 0 when not recording.
     */
    public float getMaxAmplitude() {
        if (mMediaRecorder == null) return 0;
        try {
            return mMediaRecorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Stops the recording and removes its file.
     */
    public void delete() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "SoundMeter : [delete] " + e.getMessage());
            }
            release();
        }
        if (myRecAudioFile != null && myRecAudioFile.exists()) {
            myRecAudioFile.delete();
        }
    }

    private void release() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}

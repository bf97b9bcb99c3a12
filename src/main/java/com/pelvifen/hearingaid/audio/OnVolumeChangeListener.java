package com.pelvifen.hearingaid.audio;

/**
 * Callback that receives the new volume as a float when it changes.
 */
public interface OnVolumeChangeListener {
    void onVolumeChange(float volume);
}

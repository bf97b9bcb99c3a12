package com.pelvifen.hearingaid.audio;

/**
 * Callback told, as a boolean, whether voice playback is on.
 */
public interface OnVoicePlayListener {
    void onVoicePlayChange(boolean isPlaying);
}

package com.pelvifen.hearingaid.audio;

/**
 * Callback that Lyraudio calls with true while the aid or a test tone plays.
 */
public interface PlayStateListener {
    void onPlayStateChange(boolean isPlaying);
}

package com.elmelix.lyratonesdk;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's MediaRecorder records nothing; this one also answers a peak amplitude that the
 * test feeds in (registered for all tests in robolectric.properties).
 */
@Implements(MediaRecorder.class)
public class ShadowLevelMediaRecorder extends ShadowMediaRecorder {
    public static volatile int amplitude = 0;

    @Implementation
    protected int getMaxAmplitude() {
        return getState() == STATE_RECORDING ? amplitude : 0;
    }
}

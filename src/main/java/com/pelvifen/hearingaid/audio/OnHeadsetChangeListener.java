/*
 * Callback that receives an int status when a headset change is reported.
 */
package com.pelvifen.hearingaid.audio;

public interface OnHeadsetChangeListener {
    void onHeadsetChange(int status);
}

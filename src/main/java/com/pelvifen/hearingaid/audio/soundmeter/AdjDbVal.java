package com.pelvifen.hearingaid.audio.soundmeter;

/**
 * The noise meter's smoothed level, and the lowest and highest smoothed level of the current
 * window (the caller resets minDB to 100 and maxDB to 0 when a window ends).
 */
public class AdjDbVal {
    /** Share of a new reading taken into the smoothed level. */
    private static final double SMOOTHING = 0.2;

    public static double dbCount = 0;
    public static double minDB = 100.0;
    public static double maxDB = 0;
    private static boolean hasReading = false;

    public static void setDbCount(double dbValue) {
        dbCount = hasReading ? dbCount + (dbValue - dbCount) * SMOOTHING : dbValue;
        hasReading = true;
        if (dbCount < minDB) minDB = dbCount;
        if (dbCount > maxDB) maxDB = dbCount;
    }
}

package com.pelvifen.hearingaid.audio;

/**
 * Callback taking a byte array and two int bounds; writeDataToFile accepts one.
 */
interface RecordStreamListener {
    void recordOfByte(byte[] data, int begin, int end);
}

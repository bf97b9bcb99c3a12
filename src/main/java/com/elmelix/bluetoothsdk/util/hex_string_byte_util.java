package com.elmelix.bluetoothsdk.util;

public class hex_string_byte_util {

    /** Two bytes, high byte first, as a short. */
    public static short byte2Short(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    /** Upper-case hex, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The byte's eight bits as '0' and '1', highest first. */
    public static String getBit(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    /** One int a character digit. */
    public static int[] stringToIntArr(String str) {
        int[] out = new int[str.length()];
        for (int i = 0; i < str.length(); i++) {
            out[i] = Character.digit(str.charAt(i), 10);
        }
        return out;
    }
}

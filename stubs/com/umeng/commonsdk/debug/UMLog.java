/*
 * Stand-in for Umeng's common SDK debug log (com.umeng.umsdk:common is not served by any
 * registry): writes each message to Android's log at the given priority.
 */
package com.umeng.commonsdk.debug;

import android.util.Log;

public class UMLog {
    public static void mutlInfo(String tag, int priority, String... messages) {
        for (String message : messages) {
            Log.println(priority >= Log.VERBOSE && priority <= Log.ASSERT ? priority : Log.INFO, tag, String.valueOf(message));
        }
    }
}

/*
 * Stand-in for Umeng's common SDK class UMConfigure (com.umeng.umsdk:common is not served by any
 * registry): the debug log that the push SDK's in-app messages write to.
 */
package com.umeng.commonsdk;

import com.umeng.commonsdk.debug.UMLog;

public class UMConfigure {
    public static UMLog umDebugLog = new UMLog();
}

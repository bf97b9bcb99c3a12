/*
 * Turns call events into a synchronous local "phoneStatus" broadcast carrying status 1. An
 * outgoing-call action always sends it; any other action sends it only while the phone is ringing
 * or off hook. An idle call state sends nothing, and no status other than 1 is ever sent.
 */
package com.pelvifen.hearingaid.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver{
    /**
     * One intent is reused for every broadcast; its status extra is always 1.
     */
    final Intent intent1= new Intent("phoneStatus");
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            //外拨电话
            intent1.putExtra("status",1);
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent1);
        } else {
            //来电
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                // Ringing falls through to off hook, so both states send the same broadcast.
                case TelephonyManager.CALL_STATE_RINGING:
                    //响铃
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //接听
                    intent1.putExtra("status",1);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent1);
                    break;
            }
        }
    }
}

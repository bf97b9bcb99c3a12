/*
 * Checks which phone call states the app reports on the local "phoneStatus" broadcast. Each test
 * first registers a local receiver that records the "status" extra of every such broadcast.
 * callState then sets the shadowed call state and sends the system phone-state broadcast. Ringing,
 * off-hook and an outgoing call are each expected to report status 1, and idle to report nothing.
 */
package com.pelvifen.hearingaid.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
    private final List<Integer> statuses = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no "status" extra is recorded as -1, so a missing value fails
                // the expected list.
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("phoneStatus"));
    }

    private void callState(int state) {
        // The state is set on the shadow before the broadcast, so a receiver reading
        // TelephonyManager sees the new state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Broadcasts are delivered on the main looper, so idling it makes the receivers run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingAnsweredAndOutgoingCallsReportStatusOneAndIdleNothing() {
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, statuses.size());
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An outgoing call carries no call state of its own and is expected to add a third status
        // 1.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 1, 1), statuses);
    }
}

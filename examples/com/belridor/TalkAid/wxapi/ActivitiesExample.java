/*
 * Starts the app the way the launcher would, follows the splash screen on to the main screen, and
 * then opens the WeChat pay screen with a cancelled-payment answer. The main looper's clock is
 * advanced in one-second steps until the splash starts another activity, and that started intent
 * is what opens MainActivity. A local "payStatus" receiver prints whatever code the pay screen
 * passes on.
 */
package com.belridor.TalkAid.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.plugin.UmengPushOpenScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: the launcher splash started as Android starts it, going on to the main screen, and the
 * pay screen opened with WeChat's (unpaid) answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher -> " + launcher.getComponent().getClassName());
        Robolectric.buildActivity(UmengPushOpenScreenActivity.class, launcher).setup();
        Intent next = null;
        // Stops at the first activity the splash starts, or after 20 simulated seconds.
        for (int i = 0; i < 20 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("splash went on to -> " + next.getComponent().getClassName());
        Robolectric.buildActivity(com.belridor.TalkAid.MainActivity.class, next).setup();
        System.out.println("main screen open");

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 99 is printed when the broadcast carries no code extra.
                System.out.println("payStatus -> code " + intent.getIntExtra("code", 99));
            }
        }, new IntentFilter("payStatus"));
        // The answer intent carries ERR_USER_CANCEL. isFinishing then shows whether the screen
        // closed itself during setup.
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class,
                ActivitiesTest.weChatPayAnswer(app, BaseResp.ErrCode.ERR_USER_CANCEL)).setup().get();
        System.out.println("pay screen closing: " + pay.isFinishing());
    }
}

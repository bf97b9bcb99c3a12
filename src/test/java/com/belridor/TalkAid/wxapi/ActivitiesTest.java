/*
 * Runs the app's activities under Robolectric. The launcher's splash activity is driven until it
 * starts the main screen, and the WeChat pay entry screen is started with pay answers built
 * through the WeChat open SDK's own send call. weChatPayAnswer sends the args and then takes the
 * intent back from the shadow application's queue of started activities, so nothing else may pull
 * from that queue in between. payAnswers registers a local receiver for "payStatus" and returns
 * the list it fills, so a test must call it before building the pay screen.
 */
package com.belridor.TalkAid.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belridor.TalkAid.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.umeng.plugin.UmengPushOpenScreenActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * One application serves every helper, so the receiver registered by payAnswers and the queue
     * read by weChatPayAnswer are the ones the activities under test use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent that WeChat opens the pay screen with, carrying a pay answer of that code. */
    public static Intent weChatPayAnswer(Context context, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "prepay-1";
        Bundle bundle = new Bundle();
        // The answer's fields are written into this bundle, which goes out as the args' bundle for
        // the pay screen to read back.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        MMessageActV2.send(context, args);
        // MMessageActV2.send starts an activity rather than returning an intent, so the intent it
        // built is taken back from the shadow's started-activity queue.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return sent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");   // WeChat's own token
    }

    private List<Integer> payAnswers() {
        List<Integer> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default 99 is not one of the error codes the tests expect, so a broadcast
                // without a "code" extra fails the comparison.
                codes.add(intent.getIntExtra("code", 99));
            }
        }, new IntentFilter("payStatus"));
        return codes;
    }

    @Test
    public void splashGoesOnToTheMainScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        Robolectric.buildActivity(UmengPushOpenScreenActivity.class, launcher).setup();
        Intent next = null;
        // Each round advances the main looper one simulated second and checks for a started
        // activity, so the splash may wait up to 20 seconds before moving on.
        for (int i = 0; i < 20 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the intent the splash sent, and its window must be showing
        // once setup returns.
        assertTrue(Robolectric.buildActivity(MainActivity.class, next).setup().get().getWindow().getDecorView().isShown());
    }

    @Test
    public void unpaidAnswerReachesTheAppAndTheScreenCloses() {
        List<Integer> codes = payAnswers();
        Activity screen = Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayAnswer(app, BaseResp.ErrCode.ERR_USER_CANCEL)).setup().get();
        // No looper idle runs between setup and this check, so the answer must reach the list
        // before setup returns.
        assertEquals(List.of(BaseResp.ErrCode.ERR_USER_CANCEL), codes);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidAnswerMadeByTheTestReachesTheApp() {
        List<Integer> codes = payAnswers();
        // The same path as the cancel case, with the success code passed through unchanged.
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayAnswer(app, BaseResp.ErrCode.ERR_OK)).setup();
        assertEquals(List.of(BaseResp.ErrCode.ERR_OK), codes);
    }
}

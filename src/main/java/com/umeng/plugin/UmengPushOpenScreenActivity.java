/*
 * Splash-screen activity that, before the parent's pretreatment runs, turns off in-app message
 * debug mode and sets the main activity path on the shared message manager.
 */
package com.umeng.plugin;

import com.umeng.message.inapp.InAppMessageManager;
import com.umeng.message.inapp.UmengSplashMessageActivity;

public class UmengPushOpenScreenActivity extends UmengSplashMessageActivity {
    @Override
    public boolean onCustomPretreatment() {
        final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance(UmengPushOpenScreenActivity.this);
        inAppMessageManager.setInAppMsgDebugMode(false);
        //设置主页面包名
        inAppMessageManager.setMainActivityPath("com.belridor.TalkAid.MainActivity");
        // Returning the parent's result leaves the proceed-or-not decision to it.
        return super.onCustomPretreatment();
    }
}

/*
 * Stand-in for Weex's WXSDKInstance (the uni-app host is not served by any registry): one page's
 * instance, with its Android context and the global events that modules fire to the page. This
 * stand-in logs each event; a host that wants them overrides fireGlobalEventCallback.
 */
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("WXSDKInstance", "globalEvent " + eventName + " " + params);
    }
}

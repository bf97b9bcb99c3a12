/*
 * Stand-in for uni-app's UniModule (the uni-app host is not served by any registry): the base of a
 * native module. The host creates the module and hands it the page's instance in both fields.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mUniSDKInstance;
    public WXSDKInstance mWXSDKInstance;
}

/*
 * Stand-in for uni-app's UniJSCallback (not served by any registry): the page's callback that a
 * module method answers through.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

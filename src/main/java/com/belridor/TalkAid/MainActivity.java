package com.belridor.TalkAid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's main screen: a Cordova web view with the launch page that res/xml/config.xml names,
 * and the plugins registered there.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

/*
 * Exposes hearing-test tones, a noise meter, a hearing-aid audio path and headset status to a
 * uni-app page as JS-callable methods. Test tones and the noise meter run through one lazily
 * created PelvifenTestFitting. Hearing-aid playback and settings run through one lazily created
 * Pelvifen_2, so whichever method runs first builds the object and later calls reuse it. Plug
 * events flow from a HeadsetPlugReceiver into onHeadsetPlug, which forwards them only after
 * listenerHeadsetStatus has stored the instance; removeListenerHeadsetStatus unregisters the
 * receiver again. Results go back either through the callback or as global events.
 */
package com.elmelix.lyratonesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvifen.hearingaid.audio.PelvifenTestFitting;
import com.pelvifen.hearingaid.audio.Pelvifen_2;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pelvifen extends UniModule implements HeadsetPlugReceiver.HeadsetPlugListener{

    /**
     * Shared by the test-tone and noise-meter methods; whichever of them is called first creates
     * it.
     */
    PelvifenTestFitting pelvifenTestFitting;

    /**
     * Created on first use by set_aid_audio, set_hearing_aid_config or setVolume, and shared among
     * them.
     */
    Pelvifen_2 pelvifen_2;//助听器

    /**
     * Non-null only between listenerHeadsetStatus and removeListenerHeadsetStatus, which also
     * stops a second registration.
     */
    HeadsetPlugReceiver headsetPlugReceiver = null;

    //	用于发送耳机状态事件的实例
    WXSDKInstance headSetUniSDKInstance = null;
    /**
     * Kept so the same handler is passed to PelvifenTestFitting on each startNoiseMeter call.
     */
    Handler nmHandler=null;

    // 开始验配
    @UniJSMethod(uiThread = true)
    public void startTest(String options, UniJSCallback callback) {
        // The PelvifenTestFitting is made once and kept, so a running noise meter and its handler
        // stay with it.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (pelvifenTestFitting == null) {
                pelvifenTestFitting = new PelvifenTestFitting(mUniSDKInstance.getContext());
            }
            try {
                JSONObject json = new JSONObject(options);
                int freq = json.getInt("freq");
                boolean isRight = json.getBoolean("isRight");
                int dBVal = json.getInt("dBVal");
            String res = pelvifenTestFitting.startTestAudio(freq, isRight, dBVal).toString();
            callback.invoke(res);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.invoke("JSON 异常");
            }

        } else {
            callback.invoke("context 为空");
        }
    }

    @UniJSMethod
    public void listenerHeadsetStatus(){
        // Stored on every call, even when the receiver is already registered, so onHeadsetPlug
        // fires through the latest instance.
        headSetUniSDKInstance = (WXSDKInstance) this.mUniSDKInstance;
        if (headsetPlugReceiver == null){
            headsetPlugReceiver = new HeadsetPlugReceiver(this);
            headsetPlugReceiver.registerReceiver(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void removeListenerHeadsetStatus(){
        if (headsetPlugReceiver != null){
            // Unregisters directly on the context, and clearing the field lets a later
            // listenerHeadsetStatus register a fresh receiver. Calling this without a prior listen
            // does nothing.
            mUniSDKInstance.getContext().unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    @UniJSMethod
    public void getHeadsetStatus(String options, UniJSCallback callback) throws JSONException {
        // A receiver made here is only queried; it is neither registered nor kept.
        HeadsetPlugReceiver receiver = headsetPlugReceiver;
        if (receiver == null){
            receiver = new HeadsetPlugReceiver(this);
        }
        // The status code is read from the context at call time rather than from past plug events.
        int status = receiver.getHeadSetStatus(mUniSDKInstance.getContext());
        JSONObject msg = new JSONObject();
        msg.put("status",status);
        msg.put("address",receiver.address);
        callback.invoke(msg.toString());
        // The address is cleared after reporting, so a kept receiver returns an empty address on
        // the next query unless something sets it again.
        receiver.address = "";
    }


    // 左右声道播放测试音 参数{freq频率,isright左右,dbval }
    @UniJSMethod
    public void setTestConfig (String options, UniJSCallback callback) {
        if (pelvifenTestFitting == null) {
            Log.e("pelvifenTestFitting ", "null");
            pelvifenTestFitting = new PelvifenTestFitting(mUniSDKInstance.getContext());
        }
            try {
                JSONObject json = new JSONObject(options);
                int freq = json.getInt("freq");
                boolean isRight = json.getBoolean("isRight");
                int dBVal = json.getInt("dBVal");
                // The callback is invoked only when the options fail to parse; on success nothing
                // is returned to the page.
                pelvifenTestFitting.setTestConfig(freq, isRight, dBVal);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.invoke("JSON 异常");
            }
    }

    /**
     * 设置是否开启助听模式
     * options:
     * isOpenH{boolean} 是否开启
     * level{int} 助听级别
     * gains{string "1,2,3"} 增益
     * volume{int} 音量
     * callback
     */
    @UniJSMethod
    public void set_aid_audio(String options, UniJSCallback callback){
        if (pelvifen_2 == null) {
            pelvifen_2 = new Pelvifen_2(mUniSDKInstance.getContext());
        }
            try {
                JSONObject json = new JSONObject(options);
                // The keys level, gains and volume are read only when isOpenH is true, so turning
                // the aid off needs just that one key.
                if (json.getBoolean("isOpenH")) {
                    int lev = json.getInt("level");
                    // gains is a comma-separated string, turned into 16 doubles by StringToArray.
                    double[] gain = StringToArray(json.getString("gains"));
                    int volume = json.getInt("volume");
                    pelvifen_2.start_hearing_aid_audio(lev, gain, volume);
                } else {
                    pelvifen_2.stop_hearing_aid_audio();//停止 助听音频
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.invoke("JSON 异常");
            }
    }


    //设置助听配置
    @UniJSMethod
    public void set_hearing_aid_config(String options, UniJSCallback callback){
        if (pelvifen_2 == null) {
            pelvifen_2 = new Pelvifen_2(mUniSDKInstance.getContext());
        }
        try {
            // The callback is invoked only on a JSON error.
            pelvifen_2.set_hearing_aid_config(options);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.invoke("JSON 异常");
        }
    }


    @UniJSMethod
    public void setVolume(String volume){
        if (pelvifen_2 == null) {
            pelvifen_2 = new Pelvifen_2(mUniSDKInstance.getContext());
        }
        // The string is parsed with Double.valueOf, so "0.5" becomes 0.5 and non-numeric text
        // throws NumberFormatException.
        pelvifen_2.setVolume(Double.valueOf(volume));
    }



    // 辅助string转数组
    public static double[] StringToArray(String str) {
        // The result always holds 16 values: fewer entries leave trailing zeros and extra entries
        // are ignored. For example, "1,2,3" gives 1, 2, 3 followed by thirteen zeros. An entry
        // that is not a number, including an empty string, throws NumberFormatException.
        double[] res = new double[16];
        String[] reses = str.split(",");
        for (int i = 0; i < reses.length && i < res.length; i++) {
            res[i] = Double.parseDouble(reses[i].trim());
        }
        return res;
    }

    // 停止测试
    @UniJSMethod
    public void stopTest(UniJSCallback callback) {
        if (pelvifenTestFitting == null) {
            // Created here only so that stopTestAudio has a target when no test was started.
            pelvifenTestFitting = new PelvifenTestFitting(mUniSDKInstance.getContext());
        }
            pelvifenTestFitting.stopTestAudio();
    }

    // 开始噪声计
    @UniJSMethod
    public void startNoiseMeter(int inter, UniJSCallback callback) {
        Log.e("执行了","'startNoisemeter'");
        // The handler is made once; it, the threshold and inter are handed to the instance on every
        // call, whichever method created it.
        if (nmHandler == null) {
            //数据回发
            nmHandler=new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // obj is converted before what is checked, so every message sent to this
                    // handler needs a non-null obj.
                    String dbSPL=msg.obj.toString();
                    if(msg.what==1){
                        Map<String, Object> msg_map = new HashMap<>();
                        msg_map.put("value", dbSPL);
                        msg_map.put("status", 200);
                        Log.e("dbSPL",dbSPL);
                        // Only messages with what equal to 1 reach the page, as the global event
                        // dBSPL, with the reading held as text.
                        mWXSDKInstance.fireGlobalEventCallback("dBSPL", msg_map);
                    }
                }
            };
        }
        if (pelvifenTestFitting == null) {
            pelvifenTestFitting = new PelvifenTestFitting(mUniSDKInstance.getContext());
        }
        pelvifenTestFitting.setNoiseMeterHandler(nmHandler);
        pelvifenTestFitting.setNoiseThreshold(0.0F);
        // inter is passed through unchanged as the meter interval for this run.
        pelvifenTestFitting.setMeterInterval(inter);
        pelvifenTestFitting.startNoiseMeter();
    }

    @UniJSMethod
    public void stopNoiseMeter(UniJSCallback callback) {
        if (pelvifenTestFitting == null) {
            pelvifenTestFitting = new PelvifenTestFitting(mUniSDKInstance.getContext());
        }
        // Pauses the meter without discarding anything, so a later startNoiseMeter reuses the same
        // instance and handler.
        pelvifenTestFitting.pauseNoiseMeter();
    }


    @Override
    public void onHeadsetPlug(boolean isPlug, String address,String isPlayA2dp) {
        // Events are dropped until listenerHeadsetStatus has stored an instance, while the log
        // below runs either way.
        if (headSetUniSDKInstance != null){
            Map<String, Object> msg_map = new HashMap<>();
            // A plugged headset is reported as 0 and an unplugged one as -1.
            msg_map.put("headSetStatus", isPlug ? 0 : -1);
            msg_map.put("address",address);
            msg_map.put("isPlayA2dp",isPlayA2dp);
            msg_map.put("status",200);
            headSetUniSDKInstance.fireGlobalEventCallback("headSetStatus", msg_map);
        }
        Log.e("isplug",isPlug+ "-----");
    }
}

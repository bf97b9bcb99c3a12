/*
 * Tracks headset connections. Registered for wired-plug and Bluetooth A2DP connection broadcasts,
 * it turns each handled event into one listener call carrying the plugged state, a Bluetooth
 * address and whether A2DP audio is on. getHeadSetStatus answers the same question by scanning the
 * current outputs instead. Both onReceive and getHeadSetStatus write the address field, so its
 * value comes from whichever of them ran last.
 */
package com.elmelix.lyratonesdk;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Reports a wired headset or a Bluetooth (A2DP) headset being plugged or unplugged, with the
 * Bluetooth device's address, and answers the current headset status.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    public interface HeadsetPlugListener {
        /**
         * isPlayA2dp is "true" or "false": the text of AudioManager.isBluetoothA2dpOn at the time
         * of the event.
         */
        void onHeadsetPlug(boolean isPlug, String address, String isPlayA2dp);
    }

    /** The Bluetooth headset's address from the last event or status query; "" for none. */
    public String address = "";

    private final HeadsetPlugListener listener;

    /**
     * The listener is called without a null check, so a null listener fails on the first reported
     * event.
     */
    public HeadsetPlugReceiver(HeadsetPlugListener listener) {
        this.listener = listener;
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read for every event, wired ones included.
        String isPlayA2dp = String.valueOf(audioManager.isBluetoothA2dpOn());
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A plug broadcast without a state extra is ignored. State 1 counts as plugged and any
            // other value as unplugged, and the address passed on is always empty.
            if (intent.hasExtra("state")) {
                listener.onHeadsetPlug(intent.getIntExtra("state", 0) == 1, "", isPlayA2dp);
            }
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing state counts as disconnected, and a missing device gives an empty address.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceAddress = device != null ? device.getAddress() : "";
            if (state == BluetoothProfile.STATE_CONNECTED) {
                address = deviceAddress;
                listener.onHeadsetPlug(true, deviceAddress, isPlayA2dp);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared, but the listener still receives the departing device's
                // address.
                address = "";
                listener.onHeadsetPlug(false, deviceAddress, isPlayA2dp);
            }
        }
    }

    /**
     * 0 when a wired or Bluetooth headset is connected, -1 when none is; a Bluetooth headset's
     * address is kept in address.
     */
    public int getHeadSetStatus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int status = -1;
        // Any headset-type output sets the status to 0. With several Bluetooth outputs, the last
        // one's address is kept; with none, the field keeps its earlier value.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    address = device.getAddress();
                    status = 0;
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    status = 0;
                    break;
            }
        }
        return status;
    }
}

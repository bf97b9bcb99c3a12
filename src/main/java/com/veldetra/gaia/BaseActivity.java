/*
 * Manages one GAIA-capable Bluetooth device from a Cordova plugin. A single receiver watches ACL
 * connects, ACL disconnects and adapter state. When a device with a matching address connects, the
 * receiver saves its address and starts or reconnects the service. Once the service reports a
 * connected, GAIA-ready link, getInformationFromDevice hands the device to the subclass and
 * requests information and notifications through mGaiaManager. That manager must first be created
 * by getGeneralDeviceInformation. The command helpers wrap a command and payload in a
 * GaiaPacketBREDR stamped with vendor_ID and send it with sendGAIAPacket.
 */
package com.veldetra.gaia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.qualcomm.qti.gaiacontrol.gaia.MainGaiaManager;
import com.qualcomm.qti.libraries.gaia.GaiaException;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;
import com.yl.umeng.UMApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public abstract class BaseActivity extends ServiceActivity
        implements MainGaiaManager.MainGaiaManagerListener {

    public MainGaiaManager mGaiaManager;

    /**
     * Stamped into every packet built in this class; being static, a change affects all instances.
     */
    public static int vendor_ID = 0x000B;

    /**
     * One receiver instance serves all three filters, so the single unregister in onDestroy
     * detaches it from every action.
     */
    DeviceStatusReceiver mDeviceStatusReceiver = new DeviceStatusReceiver();

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        try {
            // A failure to lock orientation is ignored, so receiver registration below still
            // happens.
            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        IntentFilter intent_con = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter intent_dis = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter intent_check = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        cordova.getActivity().registerReceiver(mDeviceStatusReceiver, intent_con);
        cordova.getActivity().registerReceiver(mDeviceStatusReceiver, intent_dis);
        cordova.getActivity().registerReceiver(mDeviceStatusReceiver, intent_check);
        // Subclasses start with no device until a GAIA-ready connection is confirmed.
        setDevice(null);
    }

    /**
     * Set the reference to the GAIA manager depending on the transport in use.
     */
    public void getGeneralDeviceInformation() {
        // Any transport other than 1 maps to 0, e.g. 2 gives 0.
        int transportType;
        if (getTransport() == 1) {
            transportType = 1;
        } else {
            transportType = 0;
        }
        mGaiaManager = new MainGaiaManager(this, transportType);
    }

    /**
     * Request the information and notifications from the device when it is connected and GAIA is ready.
     */
    public void getInformationFromDevice() {
        // All three conditions are required: a bound service, state 2 (labelled CONNECTED by
        // refreshConnectionState) and GAIA ready; otherwise the device is cleared.
        if (mService != null && mService.getConnectionState() == 2 && mService.isGaiaReady()) {
            getStatus();
            //noinspection ConstantConditions
            setDevice(mService.getDevice());
            // mGaiaManager must already exist here, so getGeneralDeviceInformation has to run
            // before this method.
            mGaiaManager.getInformation(2);
            mGaiaManager.getInformation(1);
            mGaiaManager.getNotifications(1, true);
            getRSSINotifications(true);
        } else {
            setDevice(null);
        }
    }

    /**
     * Change the notifications for the device RSSI value.
     *
     * @param enable Flag to enable the notifications for the device RSSI value.
     */
    public void getRSSINotifications(boolean enable) {
        // RSSI comes from the service when it can start updates; only if that returns false does
        // the device get asked for notification type 2. Disabling stops both sources.
        if (enable && !mService.startRssiUpdates(true)) {
            //noinspection ConstantConditions
            mGaiaManager.getNotifications(2, true);
        } else if (!enable) {
            //noinspection ConstantConditions
            mService.startRssiUpdates(false);
            mGaiaManager.getNotifications(2, false);
        }
    }

    public abstract void setDevice(BluetoothDevice mTargetDevice);

    /**
     * Maps the numeric state to a label, logs it and returns it, e.g. 3 gives "DISCONNECTING" and
     * 7 gives "UNKNOWN".
     */
    public String refreshConnectionState(int connectionState, boolean status) {
        String stateString = "";

        if (connectionState == 2) {
            stateString = "CONNECTED";
        } else if (connectionState == 1) {
            stateString = "CONNECTING";
        } else if (connectionState == 3) {
            stateString = "DISCONNECTING";
        } else if (connectionState == 0) {
            stateString = "DISCONNECTED";
        } else {
            stateString = "UNKNOWN";
        }
        Log.e("TAG", stateString);
        return stateString;
    }

    public void refreshBondState(int connectionState, boolean status) {
        String stateString = "";
        if (connectionState == BluetoothDevice.BOND_BONDED) {
            stateString = "BOND_BONDED";
        } else if (connectionState == BluetoothDevice.BOND_BONDING) {
            stateString = "BOND_BONDING";
        } else if (connectionState == BluetoothDevice.BOND_NONE) {
            stateString = "BOND_NONE";
        } else {
            stateString = "UNKNOWN";
        }
        // Only a bonded state with a bound service triggers init(); other states are just logged.
        if (stateString.equals("BOND_BONDED")) {
            if (mService == null) {
                return;
            } else init();
        }
        Log.e("配对状态", "" + stateString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cordova.getActivity().unregisterReceiver(mDeviceStatusReceiver);
    }

    final class DeviceStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice mTargetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Uses a substring match, so a prefix anywhere in the address qualifies; other
                // devices are ignored entirely.
                if (mTargetDevice.getAddress().contains("00:02:5B") || mTargetDevice.getAddress().contains("A0:02:4A:80")) {
                    // Transport 1 and the address are saved before the service is started; apply()
                    // writes them asynchronously.
                    UMApplication.editor.putInt("Transport type", 1);
                    UMApplication.editor.putString("Device Bluetooth address", mTargetDevice.getAddress());
                    UMApplication.editor.apply();
                    // Starts a new service for this address when there is no service or no device
                    // yet; otherwise the existing service reconnects.
                    if (mService == null || mService.getDevice() == null) {
                        BaseActivity.this.startService(mTargetDevice.getAddress());
                    } else {
                        mService.reconnectToDevice();
                    }
                }
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // While GAIA is still ready the disconnect is ignored; the adapter-state check
                // below never matches a disconnect action anyway.
                if (mService != null && mService.isGaiaReady()) {
                    return;
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as 0; only STATE_OFF clears the device, and other adapter
                // states are ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        setDevice(null);
                        break;
                }
            }
        }
    }


    /**
     * Records the last value passed to setMode, updated before the packet is sent.
     */
    public int Mode = 0;

    /**
     * 获取状态
     */
    public void getStatus() {
        // The request carries no payload; a GaiaException is only printed, so callers get no
        // failure signal.
        GaiaPacketBREDR getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x020C);
        try {
            this.sendGAIAPacket(getVLBMLMode.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 音量调节
     */
    public boolean adjustVolume(byte num) {
        GaiaPacketBREDR packet = new GaiaPacketBREDR(vendor_ID, 0x0201, new byte[]{num});
        try {
            // Returns what sendGAIAPacket reports, or false when building the bytes throws.
            return this.sendGAIAPacket(packet.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置单耳还是双耳模式
     */
    public void setMode(final int mode) {
        Mode = mode;
        GaiaPacketBREDR getVLBMLMode;
        // Mode 1 sends payload 0x02; any other value, e.g. 0, sends 0x01.
        if (mode == 1) {
            getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x0205, new byte[]{0x02});
        } else {
            getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x0205, new byte[]{0x01});
        }
        try {
            this.sendGAIAPacket(getVLBMLMode.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }

    public boolean createBond(Class btClass, BluetoothDevice device)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Calls createBond reflectively on device through the given class; reflection exceptions
        // propagate to the caller and the Boolean result is unboxed.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        Log.e("createBond", returnValue.toString());
        return returnValue.booleanValue();
    }

    /**
     * 进入测试模式
     *
     * @param num
     */
    public void set_test_mode(byte num) {
        GaiaPacketBREDR getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x0211, new byte[]{num});
        try {
            this.sendGAIAPacket(getVLBMLMode.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下发数据
     */
    public void setData(int key, byte id[]) {
        // Sends an arbitrary command key with the given payload unchanged.
        GaiaPacketBREDR getVLBMLMode = new GaiaPacketBREDR(vendor_ID, key, id);
        try {
            this.sendGAIAPacket(getVLBMLMode.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }

    /**设置耳机端参数
     * index参数：要发送的包序号（每包138字节，去掉前8字节后发送130字节）
     *
     * @param data
     * @param index
     */
    public void send_WDRC_Data(final String data, final int index) {
        // Parsing and sending run on a new thread, so this returns at once with no result.
        new Thread(new Runnable() {
            public void run() {
                final byte[] data1 = gaia.hexToByte(data);
                final byte[] new_data=new byte[130];
                // Input shorter than 138 bytes sends nothing. For 414 bytes (828 hex chars)
                // packetCount is 3, and index 1 copies bytes 138 to 275, drops the first 8 and
                // sends bytes 146 to 275, which is 130 bytes.
                if (data1.length >= 138) {
                    int  packetSize=138;
                    int packetCount = data1.length / packetSize;
                    if (index == 0) {
                        byte[] tmpQp = Arrays.copyOfRange(data1, 0, packetSize);
                        System.arraycopy(tmpQp, 8, new_data, 0, 130);
                    }
                    if (index > 0 && index < packetCount) {
                        byte[] tmpQp = Arrays.copyOfRange(data1, packetSize * index, packetSize * (index + 1));
                        System.arraycopy(tmpQp, 8, new_data, 0, 130);
                    }
                    GaiaPacketBREDR getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x0103, new_data);
                    try {
                        sendGAIAPacket(getVLBMLMode.getBytes());
                    } catch (GaiaException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }

    public void send_WRDC_Cfg(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int length = data.length();
                // Drops the first 16 hex characters (8 bytes) before converting; a shorter string
                // makes substring throw on the worker thread.
                String hex = data.substring(16, length);
                byte[] temp = gaia.hexToByte(hex);
                GaiaPacketBREDR getVLBMLMode = new GaiaPacketBREDR(vendor_ID, 0x0102,temp);
                try {
                    sendGAIAPacket(getVLBMLMode.getBytes());
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
            }


        }).start();
    }
}

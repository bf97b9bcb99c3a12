/*
 * Bridges Cordova plugin calls to a Bluetooth headset that speaks GAIA. It finds and filters
 * devices, binds a GAIA service over GATT or BR/EDR, and answers through CallbackContexts kept
 * open for repeated results. The chosen device flows through SharedPreferences: connect saves the
 * address and transport, startBLEService reads them to pick and bind a service, and
 * ActivityServiceConnection then builds the MainGaiaManager and calls initService. Service
 * messages reach handleMessageFromService through ActivityHandler, which dispatches them by
 * message kind and, for GAIA packets, by command number. Those packets drive battery and RSSI
 * reports, version storage, hearing-data synchronisation and sweep-frequency capture. Sweeps use
 * two Timers: one polls command 0x0284 every 80 ms, the other steps a level every 17 s.
 */
package com.veldetra.gaia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belridor.TalkAid.R;
import com.qualcomm.qti.gaiacontrol.Utils;
import com.qualcomm.qti.gaiacontrol.gaia.MainGaiaManager;
import com.qualcomm.qti.gaiacontrol.models.gatt.GATTServices;
import com.qualcomm.qti.gaiacontrol.receivers.BREDRDiscoveryReceiver;
import com.qualcomm.qti.gaiacontrol.services.BluetoothService;
import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.qti.gaiacontrol.services.GAIAGATTBLEService;
import com.qualcomm.qti.libraries.gaia.GaiaException;
import com.qualcomm.qti.libraries.gaia.GaiaUtils;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One presenter per Activity. It is the listener for discovery, GAIA manager and upgrade dialog
 * events, and it holds one CallbackContext per request kind. A new plugin call of the same kind
 * replaces the earlier context, so only the latest caller receives later pushes.
 */
@SuppressLint("MissingPermission")
public class GaiaPresenter
    implements BREDRDiscoveryReceiver.BREDRDiscoveryListener,MainGaiaManager.MainGaiaManagerListener,VMUpgradeDialog.UpgradeDialogListener{
    private static final String TAG = "GaiaPresenter";
    /**
     * Request codes for the permission and enable-Bluetooth requests. registerReceiver and
     * checkEnableBt pass the same values as literals, so the host Activity's result handling must
     * match these numbers.
     */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 2817;
    public static final int ACTION_REQUEST_ENABLE_BLUETOOTH = 2818;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBtAdapter;
    private Activity activity;
    private BREDRDiscoveryReceiver mDiscoveryReceiver;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    /**
     * Selects both the packet framing and the service class. 0 means the GATT service and
     * GaiaPacketBLE, and BluetoothDevice.TRANSPORT_BREDR (1) means BR/EDR. startBLEService
     * overwrites it from preferences and sets -1 when the stored value is neither.
     */
    private int mTransport = BluetoothDevice.TRANSPORT_BREDR;
    private BluetoothService mService;
    private MainGaiaManager mGaiaManager;
    private ActivityHandler mHandler;
    private VMUpgradeDialog mUpgradeDialog;
    private AlertDialog mDialogReconnection;
    private AlertDialog alertDialog2;
    /**
     * Set from the bindService result in startBLEService and cleared by stopService and onDestroy.
     * Checking it before unbindService matters, because unbinding a connection that is not bound
     * throws IllegalArgumentException.
     */
    private Boolean isServiceBinded = false;
    private ServiceConnection mServiceConnection;
    /**
     * Elapsed-realtime stamp taken at the first upgrade step 0 and exposed to the upgrade dialog
     * through getStartTime. It returns to 0 on finish or error, so the next upgrade stamps afresh.
     */
    private long mStartTime = 0;
    /**
     * Preference keys for the version text last read from each earbud. A 4002 reply writes one of
     * them, chosen by whether the connected device name contains -L or -R.
     */
    private static final String LEFT_VERSION = "left_version";
    private static final String RIGHT_VERSION = "right_version";
    /**
     * While true, ActivityHandler discards each service message instead of deferring it, so
     * replies that arrive between onPause and onResume are lost.
     */
    private boolean mIsPaused = false;
    /**
     * Substring that the connected device name must contain before startUpgrade goes further.
     * setTargetDevice also hands it to the discovery receiver.
     */
    private String targetDevice = "TWS";
    private BluetoothHeadset mBluetoothHeadset;
    private String upgrade_fileName = null;
    private MessageReceiveListener messageReceiveListener;
    private CallbackContext dcvCallbackContext = null;
    private CallbackContext connectCallbackContext = null;
    private CallbackContext disconnectCallbackContext = null;
    private CallbackContext otaVersionCallbackContext = null;
    private CallbackContext batteryCallbackContext = null;
    private CallbackContext rssiCallbackContext = null;
    private CallbackContext bondedDeviceCallbackContext = null;
    private CallbackContext checkConnectedCallbackContext = null;
    private CallbackContext synchronizationCallbackContext = null;
    private CallbackContext startSweepFrequencyCallbackContext = null;
    /**
     * Last battery and RSSI values reported by the service, both 0 until the first report.
     * getBattery and getRssi answer at once from these.
     */
    private int currentBatteryLevel = 0;
    private int currentRssiLevel = 0;
    /**
     * Period in milliseconds of the status poll in getStatus, so command 0x020C is sent every 3
     * seconds while the poll runs.
     */
    public static final int BATTERY_LEVEL_CONSTANT = 3000;
    /**
     * mDevice is the device meant for the GAIA service, and initService compares it by address
     * with the service's device. connectedDevice is the one exposed publicly and cleared on
     * disconnect.
     */
    private BluetoothDevice mDevice = null;
    public BluetoothDevice connectedDevice = null;
    private JSONObject connectedDeviceData = null;
    private boolean isBluetoothConnect = false;
    /**
     * Limits the connection-lost ERROR result to one per connect attempt. connect resets it, and
     * both the state-message path and the ACL-disconnect receiver set it when they report.
     */
    private boolean isSend = false;
    /**
     * Hex strings saved by synchronization_Cfg. Later 0102, 0103, 0182 and 0183 replies slice or
     * compare them, so they must stay set until synchronisation finishes.
     */
    private String hearingCfg = "";
    private String hearingData = "";
    /**
     * Neither list is cleared in this class. foundDevice gets every device passed to
     * onDeviceFound, and bondedDevices every matching bonded device on each checkDeviceConnection
     * call, so duplicates build up.
     */
    private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    private ArrayList<BluetoothDevice> foundDevice = new ArrayList<>();
    /**
     * The service connection is created before init, since init can go straight on to
     * onBluetoothEnabled and initBT. The Activity must already be able to start activities,
     * because checkEnableBt may launch the system enable request.
     */
    public GaiaPresenter(Activity activity,MessageReceiveListener messageReceiveListener){
        this.activity = activity;
        this.mServiceConnection = new GaiaPresenter.ActivityServiceConnection(this.activity);
        this.messageReceiveListener = messageReceiveListener;
        this.init();
    }
    public void setTargetDevice(String target){
        this.targetDevice = target;
        this.mDiscoveryReceiver.setDeviceName(target);
    }
    /**
     * Order matters: both receivers must exist before checkEnableBt, whose enabled branch
     * registers them. When the adapter is missing or off, nothing is registered here, and
     * onBluetoothEnabled must be called later to register receivers and open the headset proxy.
     */
    public void init() {
        this.mBtAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.mDiscoveryReceiver = new BREDRDiscoveryReceiver(this);
        this.mConnectionChangeReceiver = new ConnectionChangeReceiver();
        this.checkEnableBt();

        this.initUpgradeDialog();
    }
    /**
     * Builds the non-cancelable reconnection dialog once. showReconnectionDialog only shows or
     * dismisses this single instance.
     */
    private void initUpgradeDialog() {
        this.mUpgradeDialog = VMUpgradeDialog.newInstance(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("与设备连接已断开");
        View progress = this.activity.getLayoutInflater().inflate(R.layout.dialog_progress_bar,null,false);
        builder.setView(progress);
        builder.setCancelable(false);
        this.mDialogReconnection = builder.create();
    }

    /**
     * Suppose no headset is connected, or no proxy exists yet, while a ready service is bound.
     * Then the service is stopped first, the second check fails, and nothing is re-enabled.
     * Otherwise battery notifications and RSSI updates come back on and the 3-second status poll
     * restarts.
     */
    public void onResume() {
        this.mIsPaused = false;
        if (null == mBluetoothHeadset || mBluetoothHeadset.getConnectedDevices().size() == 0) {
            if (mService != null && mService.isGaiaReady()) {
                stopService();
            }
        }
        if (this.mService != null && this.mService.isGaiaReady()) {
            this.mGaiaManager.getNotifications(1, true);
            this.getRSSINotifications(true);
            this.getStatus();
        }
    }

    /**
     * Mirrors onResume by turning off battery notifications and RSSI updates. An upgrade in
     * progress is put out of upgrade mode through enableUpgrade(false), not aborted. The getStatus
     * timer is left running.
     */
    public void onPause() {
        this.mIsPaused = true;
        if (this.mService != null && this.mService.isGaiaReady()) {
            this.mGaiaManager.getNotifications(1, false);
            this.getRSSINotifications(false);
            if (this.mService.isUpgrading()) {
                this.mService.enableUpgrade(false);
            }
        }
    }

    /**
     * Precondition: both receivers must have been registered, since Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered. That is the case when
     * Bluetooth was off at init and onBluetoothEnabled never ran.
     */
    public void onDestroy() {
        this.unregisterReceiver();
        // The status and sweep polls stop with the screen.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timer1 != null) {
            this.timer1.cancel();
            this.timer1 = null;
        }
        if (this.mService != null) {
            // The handler is detached before the reference is dropped, so the service no longer
            // posts messages to this presenter.
            this.mService.removeHandler(this.mHandler);
            this.mService = null;
        }
        // unbindService is called only for a binding that startBLEService made and stopService
        // has not already dropped.
        if (this.isServiceBinded) this.activity.unbindService(this.mServiceConnection);
        this.isServiceBinded = false;

    }

    public  void cancelDiscovery(){
        if (this.mBtAdapter.isDiscovering()) {
            this.mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * Results stream to the given context as one kept OK result per device. Bonded devices are
     * pushed at once by the loop below, and scan hits follow later through the discovery receiver
     * calling onDeviceFound.
     */
    public void startDiscovery(int type,CallbackContext callbackContext){
        this.dcvCallbackContext = callbackContext;
        // mBluetoothManager is assigned only inside this block, so the BLE feature check and its
        // toast run on the first call only. The toast is just a warning, and execution continues
        // either way.
        if (null == mBluetoothManager) {
            if (!this.activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // 此手机不支持BLE
                Toast.makeText(activity, "此硬件不支持蓝牙低能耗", Toast.LENGTH_SHORT).show();
            }

            mBluetoothManager = (BluetoothManager)this.activity.getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter=mBluetoothManager.getAdapter();
        }
        // Type 1 picks BR/EDR. Any other value stores 0, which connect later saves and
        // startBLEService maps to the GATT service.
        if(type == 1){
            mTransport = BluetoothDevice.TRANSPORT_BREDR;
        }else{
            mTransport = 0;
        }

        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }
        mBtAdapter.startDiscovery();
        // Bonded devices go through the same path as scan results, so a bonded device that the
        // scan also finds is reported twice.
        for (BluetoothDevice device: mBtAdapter.getBondedDevices()) {
            this.onDeviceFound(device);
        }
    }
    /**
     * Sends one OK result holding a JSON array of name and address objects, covering the bonded
     * devices whose address contains A0:02:4A:80. The array is empty when none match. A
     * JSONException on one entry sends an ERROR result and then error(), and the loop goes on.
     */
    public void getBondedDevices(CallbackContext callback){
        this.bondedDeviceCallbackContext = callback;
        if(mBtAdapter == null){
            mBtAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        Set<BluetoothDevice> bonded_devices = mBtAdapter.getBondedDevices();
        JSONArray array = new JSONArray();
        for (BluetoothDevice device : bonded_devices) {
            JSONObject json = null;
            if(device.getAddress().contains("A0:02:4A:80")){
                try {
                    json = new JSONObject();
                    json.put("name",device.getName());
                    json.put("address",device.getAddress());
                    array.put(json);
                } catch (Exception e) {
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR , "getBondedDevices error");
                    pr.setKeepCallback(true);
                    this.bondedDeviceCallbackContext.sendPluginResult(pr);
                    this.bondedDeviceCallbackContext.error("getBondedDevices error");
                    e.printStackTrace();
                }
            }
        }
        PluginResult pr = new PluginResult(PluginResult.Status.OK , array);
        pr.setKeepCallback(true);
        this.bondedDeviceCallbackContext.sendPluginResult(pr);
    }
    /**
     * The discovery receiver gets found-device and pairing-request broadcasts, the pairing filter
     * at priority 2000 among ordered receivers. The connection receiver gets ACL connect and
     * disconnect. On Android 6.0 and later it asks for coarse location with code 2817 when that is
     * missing, since classic discovery reports no devices without it. Otherwise it enables the
     * adapter.
     */
    public void registerReceiver(){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filters = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterd = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter2 = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        filter2.setPriority(2000);
        this.activity.registerReceiver(this.mDiscoveryReceiver, filter);
        this.activity.registerReceiver(this.mDiscoveryReceiver, filter2);
        this.activity.registerReceiver(this.mConnectionChangeReceiver,filters);
        this.activity.registerReceiver(this.mConnectionChangeReceiver,filterd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2817);
            } else if (!mBtAdapter.isEnabled()) {
                mBtAdapter.enable();
            }
        }
    }
    /**
     * Discovery is cancelled before the receivers go, so no ACTION_FOUND arrives in between. This
     * must be paired with an earlier registerReceiver.
     */
    public void unregisterReceiver(){
        if (this.mBtAdapter.isDiscovering()) {
            this.mBtAdapter.cancelDiscovery();
        }
        this.activity.unregisterReceiver(this.mDiscoveryReceiver);
        this.activity.unregisterReceiver(this.mConnectionChangeReceiver);
    }
    /**
     * Runs once the adapter is on. It fetches the adapter again, registers the receivers and opens
     * the headset profile proxy through initBT.
     */
    public void onBluetoothEnabled() {
        mBtAdapter = ((BluetoothManager)this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.registerReceiver();
        initBT(this.activity);
    }
    public boolean isBluetoothEnabled() {
        // Returns true when the adapter is missing or turned off. checkEnableBt takes true as the
        // case that needs the system enable request.
        return this.mBtAdapter == null || !this.mBtAdapter.isEnabled();
    }
    /**
     * On true it launches the system enable screen with request code 2818. The caller must then
     * call onBluetoothEnabled after a successful result. On false, setup runs at once.
     */
    public void checkEnableBt() {
        if (isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            this.activity.startActivityForResult(enableBtIntent,2818);
        } else {
            this.onBluetoothEnabled();
        }

    }
    /**
     * The message handler is created only once and binds to the calling thread's Looper. It must
     * exist before any service binds, because initService attaches it. The headset proxy is then
     * requested, and its callbacks arrive later.
     */
    @SuppressLint("MissingPermission")
    public void initBT(Context context) {
        if(mHandler == null){
            mHandler = new ActivityHandler(this.activity);
        }
        mBtAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @SuppressLint("MissingPermission")
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // For each connected device whose address contains A0:02:4A:80, this records it as
                // connectedDevice, saves its address with the current mTransport for
                // startBLEService, and reports it to any pending connect context. If several
                // match, the last one written wins.
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                  Log.e("getProfileProxy", device.getName());
                  if(device.getAddress().contains("A0:02:4A:80")){
                    connectedDevice = device;
                      JSONObject json = new JSONObject();
                      try {
                          json.put("name",connectedDevice.getName());
                          json.put("address",connectedDevice.getAddress());
                          connectedDeviceData = json;
                          Context mContext = GaiaPresenter.this.activity;
                          SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
                          SharedPreferences.Editor editor = sp.edit();
                          editor.putInt("Transport type", mTransport);
                          editor.putString("Device Bluetooth address", connectedDevice.getAddress());
                          editor.apply();
                          if (null != connectCallbackContext) {
                              PluginResult pr = new PluginResult(PluginResult.Status.OK, json);
                              pr.setKeepCallback(true);
                              connectCallbackContext.sendPluginResult(pr);
                          }
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                  }
                }
                // Caches the headset proxy, which onResume and the ACL-disconnect receiver
                // consult. It also stores the name and address of every connected headset, the
                // last one written winning. checkBondAndConnectedDevice falls back to that stored
                // pair when no GAIA service is ready.
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset =  (BluetoothHeadset) proxy;
                    for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
                        SharedPreferences sp =activity.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("ConnectDeviceAddress", device.getAddress());
                        editor.putString("ConnectDeviceName", device.getName());
                        editor.apply();
                        Log.e("HEADSET", device.getName());
                    }
                    LOG.e("已连接","设备");
                } else {
                    SharedPreferences sp =activity.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
                    LOG.e("未连接","设备");
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("ConnectDeviceAddress", "");
                    editor.putString("ConnectDeviceName", "");
                    editor.apply();
                }

            }

            // Clears the cached proxy, so checkBondAndConnectedDevice then reports status false.
            // connectedDevice and its data are cleared only when a disconnect context is
            // registered.
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.e("GaiaPresenter","onServiceDisconnected");
                    if (null != disconnectCallbackContext) {
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, "onServiceDisconnected");
                        pr.setKeepCallback(true);
                        disconnectCallbackContext.sendPluginResult(pr);
                        connectedDevice = null;
                        connectedDeviceData = null;
                    }
                    mBluetoothHeadset = null;
                }
            }
        }, BluetoothProfile.HEADSET);
    }
    /**
     * Calls BluetoothDevice.createBond by reflection on the given class. A true result means
     * bonding has begun, not that it finished. Reflection failures surface as checked exceptions,
     * which connect turns into an ERROR result.
     */
    public boolean createBond(Class btClass, BluetoothDevice btDevice) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method removeBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        Log.e("createBond",returnValue.toString());
        return returnValue.booleanValue();
    }
    /**
     * Sets mDevice, which initService later compares against the service's device. getRemoteDevice
     * throws IllegalArgumentException for a malformed address before the try block in
     * connect(BluetoothDevice) is reached, so that error goes to the caller rather than to the
     * context.
     */
    public void connect(String address,CallbackContext callbackContext){
        this.connectCallbackContext = callbackContext;
        if(mBtAdapter == null){
            mBtAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        mDevice = device;
        connectedDevice = device;
        connect(device);
    }
    /**
     * Discovery is cancelled first because it slows connection setup. An unbonded device only
     * starts bonding here, and the GAIA service follows only when connect runs again, as it does
     * from the ACL-connected receiver and from onConnectSuccess. A bonded device has its address
     * and transport saved, then either a new binding starts or the bound service is reused through
     * initService.
     */
    public void connect(BluetoothDevice device) {
        this.isSend = false;
        if (null != mBtAdapter && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        try {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                this.createBond(BluetoothDevice.class, device);
            } else {
                SharedPreferences sp =activity.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("Transport type", mTransport);
                editor.putString("Device Bluetooth address", device.getAddress());
                editor.apply();
                // startBLEService reads the two values just written, so the apply must come first.
                // apply updates the in-memory preferences at once, so that read sees the new
                // values.
                if(mService == null) {
                    startBLEService();
                }else {
                    initService();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (null != connectCallbackContext) {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "connect error: " + e.getMessage());
                pr.setKeepCallback(true);
                connectCallbackContext.sendPluginResult(pr);
            }
        }
    }
    /**
     * Clears the exposed device even when no service is bound. When one is bound, the outcome
     * arrives later as a connection-state message in handleMessageFromService.
     */
    public void disconnect(){

        connectedDevice = null;
        connectedDeviceData = null;
        if(this.mService == null){
           return;
        }
        this.mService.disconnectDevice();
    }
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        foundDevice.add(device);
        JSONObject json = new JSONObject();
        try {
            json.put("name",device.getName());
            json.put("address",device.getAddress());
            PluginResult pr = new PluginResult(PluginResult.Status.OK , json);
            pr.setKeepCallback(true);
            this.dcvCallbackContext.sendPluginResult(pr);
        } catch (JSONException e) {
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR , "JSONException");
            pr.setKeepCallback(true);
            this.dcvCallbackContext.sendPluginResult(pr);
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectSuccess(BluetoothDevice device) {
        // Reconnects with mDevice, which connect(String, CallbackContext) and the ACL-connected
        // receiver set, not the device passed in.
        connect(mDevice);
    }
    /**
     * Forwards each message to handleMessageFromService on the thread whose Looper was current
     * when initBT created it, unless the presenter is paused.
     */
    private class ActivityHandler extends Handler {
        final WeakReference<Activity> mReference;

        ActivityHandler(Activity reference) {
            mReference = new WeakReference<Activity>(reference);
        }

        public void handleMessage(Message msg) {
            if (!GaiaPresenter.this.mIsPaused) {
                GaiaPresenter.this.handleMessageFromService(msg);
            }
        }
    }
    /**
     * Picks the service by the bound component's class name, then builds a new MainGaiaManager
     * with 0 for GATT or 1 for BR/EDR. That choice follows mTransport as startBLEService just set
     * it. initService runs only if the name matched one of the two service classes.
     */
    private class ActivityServiceConnection implements ServiceConnection {
        final WeakReference<Activity> mActivity;

        ActivityServiceConnection(Activity activity) {
            this.mActivity = new WeakReference(activity);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getClassName().equals(GAIAGATTBLEService.class.getName())) {
                GaiaPresenter.this.mService = ((GAIAGATTBLEService.LocalBinder) service).getService();
            } else if (name.getClassName().equals(GAIABREDRService.class.getName())) {
                GaiaPresenter.this.mService = ((GAIABREDRService.LocalBinder) service).getService();
            }

            boolean isBREDR = GaiaPresenter.this.mTransport == BluetoothDevice.TRANSPORT_BREDR;
            GaiaPresenter.this.mGaiaManager = new MainGaiaManager(GaiaPresenter.this, !isBREDR ? 0 : 1);
            Log.e("onServiceConnected","onServiceConnected");
            if(GaiaPresenter.this.mService != null) {
                GaiaPresenter.this.initService();
            }
        }

        /**
         * Called when the service's process goes away. Only the reference is cleared, and
         * isServiceBinded stays true, so onDestroy still unbinds.
         */
        public void onServiceDisconnected(ComponentName name) {
            GaiaPresenter.this.mService = null;
        }


    }
    /**
     * Attaches the handler, then handles one of three cases. A service with no device connects to
     * the saved address. A service holding a device other than mDevice is stopped and bound again,
     * which runs this method once more from onServiceConnected. Otherwise the same device is
     * reconnected. The second case requires mDevice to be non-null.
     */
    private void initService() {
        this.mService.addHandler(this.mHandler);
        Context mContext = this.activity;
        SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        if (this.mService.getDevice() == null) {
            String address = sp.getString("Device Bluetooth address", "");
            this.mService.connectToDevice(address);
        } else if (!this.mService.getDevice().getAddress().equals(this.mDevice.getAddress())) {
            this.stopService();
            this.startBLEService();
        } else {
            this.mService.reconnectToDevice();
        }
    }

    /**
     * Reads the saved address and transport. A stored transport of 0 or 1 binds the matching
     * service, for example 1 binds GAIABREDRService with the address as an intent extra. A missing
     * transport (default -1) or any other value returns false without binding. The return value
     * only says the bind was accepted, and the service itself arrives later in onServiceConnected.
     */
    public boolean startBLEService() {
        Context mContext = this.activity;
        SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        String address = sp.getString("Device Bluetooth address", "");
        // checkBluetoothAddress accepts only the upper-case XX:XX:XX:XX:XX:XX form, so an empty or
        // lower-case stored address returns false here.
        if (address.length() != 0 && BluetoothAdapter.checkBluetoothAddress(address)) {
            int transport = sp.getInt("Transport type", -1);
            this.mTransport = transport == 0 ? 0 : (transport == 1 ? 1 : -1);
            if (this.mTransport == -1) {
                return false;
            } else {
                Class dest = this.mTransport == 0 ? GAIAGATTBLEService.class : GAIABREDRService.class;
                Intent intent = new Intent(this.activity, dest);
                intent.putExtra("Device Bluetooth address", address);
                this.isServiceBinded = this.activity.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
                return this.isServiceBinded.booleanValue();
            }
        } else {
            return false;
        }
    }
    /**
     * Invoked on GAIA ready, on features discovered and on feature supported. The four information
     * requests and the two notification enables can therefore go out more than once per
     * connection.
     */
    private void getInformationFromDevice() {
        if (this.mService != null && this.mService.isGaiaReady()) {
            Log.e("GAIA Service 已开启", "");
            this.mGaiaManager.getInformation(3);
            this.mGaiaManager.getInformation(2);
            this.mGaiaManager.getInformation(1);
            this.mGaiaManager.getInformation(4);
            this.mGaiaManager.getNotifications(1, true);
            this.getRSSINotifications(true);
        }

    }
    /**
     * When a service is present, the first pass disconnects it, drops the reference, unbinds if
     * bound and sleeps 100 ms on the calling thread. The next pass sees null and leaves. With no
     * service it returns at once.
     */
    public void stopService() {
        while(true) {
            if (mService == null) {
                break;
            }
            mService.disconnectDevice();
            mService = null;
            if (isServiceBinded) {
                isServiceBinded = false;
                activity.unbindService(mServiceConnection);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    private void onConnectionStateChanged(int state) {
    }
    /**
     * Type 3 carries battery and type 2 RSSI, each an Integer unboxed by the cast. Type 8 shows a
     * transfer failure in the upgrade dialog. Other types are ignored.
     */
    private void onReceiveGattMessage(int type, Object data) {
        switch (type) {
            case 3:
                this.onGetBatteryLevel((int) data);
                break;
            case 2:
                this.onGetRSSILevel((int) data);
                break;
            case 8:
                this.mUpgradeDialog.displayError("数据传输失败，请重试");
                break;
        }
    }
    /**
     * Returns false when no service is bound, so every command helper below reports false instead
     * of throwing.
     */
    public boolean sendGAIAPacket(byte[] packet) {
        return mService != null && mService.sendGAIAPacket(packet);
    }
    public void onFeatureSupported(int feature) {
        this.getInformationFromDevice();
    }

    /**
     * Answers at once with the cached level and keeps the context, so each later onGetBatteryLevel
     * pushes to the same callback. getRssi works the same way for RSSI.
     */
    public void getBattery(CallbackContext callback){
        this.batteryCallbackContext = callback;
        PluginResult pr = new PluginResult(PluginResult.Status.OK , this.currentBatteryLevel);
        pr.setKeepCallback(true);
        this.batteryCallbackContext.sendPluginResult(pr);
    }
    public void getRssi(CallbackContext callback){
        this.rssiCallbackContext = callback;
        PluginResult pr = new PluginResult(PluginResult.Status.OK , this.currentRssiLevel);
        pr.setKeepCallback(true);
        this.rssiCallbackContext.sendPluginResult(pr);
    };

    /**
     * The cache is updated before anything is sent, then the level goes to the kept Cordova
     * context if getBattery registered one, and to the listener if one was given.
     */
    public void onGetBatteryLevel(int batteryLevel) {
        Log.e("GaiaPresenter","onGetBatteryLevel");
        this.currentBatteryLevel = batteryLevel;
        if (this.batteryCallbackContext != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK , this.currentBatteryLevel);
            pr.setKeepCallback(true);
            this.batteryCallbackContext.sendPluginResult(pr);
        }
        if(this.messageReceiveListener != null){
            this.messageReceiveListener.onGetBatteryLevel(batteryLevel);
        }
    }
    public void onGetRSSILevel(int rssiLevel) {
        Log.e("GaiaPresenter","onGetRSSILevel");
        this.currentRssiLevel = rssiLevel;
        if (this.rssiCallbackContext != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK , this.currentRssiLevel);
            pr.setKeepCallback(true);
            this.rssiCallbackContext.sendPluginResult(pr);
        }
        if(this.messageReceiveListener != null){
            this.messageReceiveListener.onGetRSSILevel(rssiLevel);
        }
    }
    public void onInformationNotSupported(int id) {
        // Do nothing
    }
    public void onGetAPIVersion(int majorVersion, int minorVersion, int versionOfDevice) {
        // Do nothing
    }
    public void onChargerConnected(boolean isConnected) {
        // Do nothing
    }

    public void onGetLedControl(boolean isEnable) {
        // Do nothing
    }
    public void onFeaturesDiscovered() {
        this.getInformationFromDevice();
    }
    /**
     * When enabling, the service's own RSSI updates are tried first, and GAIA notification type 2
     * is used only if startRssiUpdates(true) returns false. When disabling, both are stopped.
     * mService and mGaiaManager must be non-null, which the callers' isGaiaReady checks provide.
     */
    private void getRSSINotifications(boolean enable) {
        if (!enable || this.mService.startRssiUpdates(true)) {
            if (!enable) {
                this.mService.startRssiUpdates(false);
                this.mGaiaManager.getNotifications(2, false);
            }
        } else {
            this.mGaiaManager.getNotifications(2, true);
        }

    }
    /**
     * Finds the name of a bonded A0:02:4A:80 device that the hidden isConnected method reports as
     * connected, the last one if several. It returns true only when the bound service is
     * STATE_CONNECTED to a device with that same name. Reflection failures propagate as
     * exceptions.
     */
    private boolean checkDeviceConnection() throws Exception {
        if (null == mBtAdapter) {
            mBtAdapter = ((BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        boolean result = false;
        Set<BluetoothDevice> bonded_devices = mBtAdapter.getBondedDevices();
        // setAccessible lets the reflective call reach isConnected even when it is not public.
        Method isConnectedIMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
        isConnectedIMethod.setAccessible(true);
        String connected_device_name = "";
        for (BluetoothDevice device : bonded_devices) {
            if(device.getAddress().contains("A0:02:4A:80")) {
                this.bondedDevices.add(device);
                //通过反射获取连接状态
                boolean isConnected = (Boolean) isConnectedIMethod.invoke(device);
                if (isConnected) {
                    connected_device_name = device.getName();
                }
            }
        }
        LOG.e("checkDeviceConnection", "device.getName() = " + connected_device_name);
        if (null != mService) {
            LOG.e(TAG,"getConnectionState() = " + mService.getConnectionState());
            LOG.e(TAG,"getDevice().getName() = " + mService.getDevice().getName());
        }
        result = null != mService && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED
            && null != mService.getDevice() && mService.getDevice().getName().equals(connected_device_name);
        return result;
    }

    /**
     * Three outcomes, all kept on the context. With no headset proxy it sends ERROR with status
     * false. With no ready GAIA service it sends ERROR whose status is true, plus name and
     * address, only if the stored headset address contains A0:02:4A:80. With a ready service it
     * sends OK with that service's device.
     */
    public void checkBondAndConnectedDevice(CallbackContext callback) throws Exception {
        Log.e("GaiaPresenter", "checkBondAndConnectedDevice");
        JSONObject json = new JSONObject();
        PluginResult pr = null;
        this.checkConnectedCallbackContext = callback;
        if(mBluetoothHeadset == null){
            json.put("status",false);
            pr = new PluginResult(PluginResult.Status.ERROR , json);
            pr.setKeepCallback(true);
            this.checkConnectedCallbackContext.sendPluginResult(pr);
            return;
        }
        if (mService == null || mService.getDevice() == null || !mService.isGaiaReady()) {// 没有设备已连接
            Context mContext = this.activity;
            SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
            String address = sp.getString("ConnectDeviceAddress", "");
            String name = sp.getString("ConnectDeviceName", "");
            if(!address.equals("") && address.contains("A0:02:4A:80")){
                json.put("status",true);
                json.put("name",name);
                json.put("address",address);
                pr = new PluginResult(PluginResult.Status.ERROR , json);
            }else{
                json.put("status",false);
                pr = new PluginResult(PluginResult.Status.ERROR , json);
            }
        } else {
            String address = mService.getDevice().getAddress();
            String name = mService.getDevice().getName();
            json.put("name",name);
            json.put("address",address);
            pr = new PluginResult(PluginResult.Status.OK , json);
        }
        pr.setKeepCallback(true);
        this.checkConnectedCallbackContext.sendPluginResult(pr);
    };
    /**
     * Sends command 0x4002 with the ASCII bytes of read_ver, framed for the current transport. The
     * 4002 reply reaches this context through handleMessageFromService and is stored per earbud.
     * Returns false for a transport other than 0 or 1, or when sending fails.
     */
    public boolean getOTAVersion(CallbackContext callback) throws GaiaException {
        this.otaVersionCallbackContext = callback;
        if(this.mTransport == 0){
            GaiaPacketBLE packet1 = new GaiaPacketBLE((byte)0x0B,(short)0x4002, "read_ver".getBytes());
            return this.sendGAIAPacket(packet1.getBytes());
        }else if(this.mTransport ==BluetoothDevice.TRANSPORT_BREDR){
            GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x4002, "read_ver".getBytes());
            return this.sendGAIAPacket(packet2.getBytes());
        }
        return  false;
    }
    //开启助听
    public boolean openHearing() throws GaiaException{
        // Framed as BR/EDR whatever mTransport holds, like the other hearing commands, whereas the
        // version and volume helpers choose the framing. Command 0x0202 takes payload 1 here and 0
        // in closeHearing.
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0202, new byte[]{(byte) 1});
        return this.sendGAIAPacket(packet2.getBytes());
    };
    //关闭助听
    public boolean closeHearing() throws GaiaException{
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0202, new byte[]{(byte) 0});
        return this.sendGAIAPacket(packet2.getBytes());
    };
    //开启WDRC
    public boolean openWDRC() throws GaiaException{
        // Command 0x0206 takes payload 1 here and 0 in closeWDRC, framed as BR/EDR.
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0206, new byte[]{(byte) 1});
        return this.sendGAIAPacket(packet2.getBytes());
    };
    /**
     * The int is cast to one byte, so values outside 0 to 255 wrap: 256 sends 0 and -1 sends 255.
     * Send errors are only logged. set_Denoise does the same with command 0x0210.
     */
    public void set_scene(int num) {
        GaiaPacketBREDR packet = new GaiaPacketBREDR((byte) 0x0B, (short) 0x0205, new byte[]{(byte) num});
        try {
            this.sendGAIAPacket(packet.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    };
    public void set_Denoise(int num) {
        GaiaPacketBREDR packet = new GaiaPacketBREDR((byte) 0x0B, (short) 0x0210, new byte[]{(byte) num});
        try {
            this.sendGAIAPacket(packet.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    };
    //关闭WDRC
    public boolean closeWDRC() throws GaiaException{
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0206, new byte[]{(byte) 0});
        return this.sendGAIAPacket(packet2.getBytes());
    };
    //增加音量
    public boolean increaseVolume() throws GaiaException{
        // Command 0x0201 with payload 0 here and 1 in decreaseVolume. A 0201 reply whose first
        // payload byte is non-zero shows a toast in handleMessageFromService.
        if(this.mTransport == 0){
            GaiaPacketBLE packet1 = new GaiaPacketBLE((byte)0x0B,(short)0x0201, new byte[]{(byte) 0});
            return this.sendGAIAPacket(packet1.getBytes());
        }else if(this.mTransport ==BluetoothDevice.TRANSPORT_BREDR){
            GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0201, new byte[]{(byte) 0});
            return this.sendGAIAPacket(packet2.getBytes());
        }
        return  false;

    };
    //降低音量
    public boolean decreaseVolume() throws GaiaException{
        if(this.mTransport == 0){
            GaiaPacketBLE packet1 = new GaiaPacketBLE((byte)0x0B,(short)0x0201, new byte[]{(byte) 1});
            return this.sendGAIAPacket(packet1.getBytes());
        }else if(this.mTransport ==BluetoothDevice.TRANSPORT_BREDR){
            GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0201, new byte[]{(byte) 1});
            return this.sendGAIAPacket(packet2.getBytes());
        }
        return  false;
    };
    /**
     * Status poll timer owned by getStatus. A failed 020C reply cancels it in
     * handleMessageFromService, and onDestroy cancels it too.
     */
    Timer timer;
    /**
     * Cancels any running poll, then sends the payload-less command 0x020C at once and repeats it
     * every 3000 ms on the Timer's own thread. Each successful reply goes to
     * messageReceiveListener.setStatus.
     */
    public void getStatus(){
        if(timer != null){
            timer.cancel();
        }
        timer = null;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x020C);
                try {
                    sendGAIAPacket(packet2.getBytes());
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
            }
        };
        // Timer.schedule with a period runs at fixed delay, so a slow run pushes the later ones
        // back rather than bunching them up.
        timer.schedule(task,0,BATTERY_LEVEL_CONSTANT);

    }
    /**
     * One-byte gain values with the same wraparound as set_scene: command 0x020E here and 0x020D
     * in set_spk_gain.
     */
    public void set_mic_gain(int value){
        GaiaPacketBREDR packet = new GaiaPacketBREDR((byte)0x0B,(short)0x020E, new byte[]{(byte) value});
        try {
            this.sendGAIAPacket(packet.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    };
    public void set_spk_gain(int value){
        GaiaPacketBREDR packet = new GaiaPacketBREDR((byte)0x0B,(short)0x020D, new byte[]{(byte) value});
        try {
            this.sendGAIAPacket(packet.getBytes());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    }
    //同步开始标志符
    public boolean synchronization_Start() throws GaiaException{
        // Sends command 0x4001 with the seven ASCII characters W, D, R, C, _, I, D. The 4001 reply
        // is only logged byte by byte.
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x4001, new byte[]{'W','D','R','C','_','I','D'});
        return this.sendGAIAPacket(packet2.getBytes());
    };
    /**
     * Starts the hearing-data transfer. It stores both hex strings and the context, then sends the
     * config hex from character 16 on as command 0x0102, dropping its first 8 bytes. A 0102 reply
     * with status 0 sends gain block 0. Each successful 0103 reply sends the next block, blocks 0
     * to 27 in all. After block 27 comes command 0x0101 with 1, and the context gets success.
     * source must hold at least 16 characters.
     */
    public boolean synchronization_Cfg(CallbackContext synchronizationCallbackContext,String source,String gain) throws GaiaException{
        this.hearingCfg = source;
        this.hearingData = gain;
        this.synchronizationCallbackContext = synchronizationCallbackContext;
        byte[] cfg_arr = hexToByte(source.substring(16,source.length()));
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0102, cfg_arr);
        return this.sendGAIAPacket(packet2.getBytes());
    };
    /**
     * Runs on its own thread so slicing and sending do not block the caller. The gain hex is split
     * into 138-byte blocks, and the 8-byte block header is dropped. For example, index 2 sends
     * bytes 284–413. Input shorter than 138 bytes sends nothing. An index of nums or more sends 130
     * zero bytes.
     */
    public void synchronization_Data(final String source,final int index){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole gain string is decoded again on every call, once for each of the 28
                // blocks.
                byte[] gain_arr =  hexToByte(source);
                byte[] data = new byte[130];
                // One 138-byte block is 276 hex characters, the same stride checkGainData uses
                // when it slices the expected readback.
                if(gain_arr.length >= 138){
                    int nums = gain_arr.length / 138;
                    if(index == 0){
                        byte[] data1 = Arrays.copyOfRange(gain_arr,0,138);
                        System.arraycopy(data1,8,data,0,130);
                    }
                    if(index > 0 && index < nums){
                        byte[] data1 = Arrays.copyOfRange(gain_arr,138 * index,138 * (index+1));
                        System.arraycopy(data1,8,data,0,130);
                    }
                    GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0103, data);
                    try {
                        sendGAIAPacket(packet2.getBytes());
                    } catch (GaiaException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    };
    /**
     * Four-int rows added by getdB for the left and right side. save_data reads them and clears
     * them, and it needs at least 30 rows on each side.
     */
    ArrayList<int[]> L_list = new ArrayList<>();
    ArrayList<int[]> R_list = new ArrayList<>();
    /**
     * Number of the last gain block sent during synchronisation. It returns to 0 on a failed 0103
     * reply or once block 27 is acknowledged.
     */
    int position = 0;
    /**
     * Blocks the calling thread for about 2.85 s while sending 57 requests 50 ms apart. The first
     * is command 0x0182 with no payload, and the rest are 0x0183 with payload bytes 0 to 55.
     * Replies go to checkCfgData and checkGainData.
     */
    public void getdata() {
        for (int i = 0; i < 57 ; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(i == 0){
                GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte) 0x0B, (short) 0x0182);
                try {
                    sendGAIAPacket(packet2.getBytes());
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
            }else{
                GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte) 0x0B, (short) 0x0183,new byte[]{(byte) (i-1)});
                try {
                    sendGAIAPacket(packet2.getBytes());
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Current sweep level. It starts at 50 and rises by 15 per timer tick: 50, 65 and 80 are
     * played, and at 95 the run ends and the UI thread sets it back to 50.
     */
    int dB = 50;
    /**
     * Map from a frame key in index to the gain parsed for that frame, one map per side per sweep.
     * When the last frame completes, both maps move into Lls and Rls.
     */
    HashMap<Integer,Integer> Lhs = new HashMap<>();
    HashMap<Integer,Integer> Rhs = new HashMap<>();
    /**
     * One map per completed sweep. sweepFqData reports once three are present and then clears both
     * lists. Adding and reading both hold this presenter's monitor.
     */
    public ArrayList<HashMap<Integer,Integer>> Lls =  new ArrayList<>();
    public ArrayList<HashMap<Integer,Integer>> Rls =  new ArrayList<>();
    /**
     * Starts the 80 ms poll of command 0x0284 with bytes 4C 04 00, then a step timer whose first
     * tick runs at once and later ones every 17 s. At t=0 level 50 is played. At 17 s and 34 s
     * sweepFqData runs first, then 65 and then 80 are played. At 51 s sweepFqData runs and the
     * step timer stops. close_get_dB(51000) ends the poll after the same 51 s. spectrum needs at
     * least 96 bytes.
     */
    public void start_sweepFrequency(CallbackContext callbackContext,final byte[] spectrum) {
        this.startSweepFrequencyCallbackContext = callbackContext;
        getData((byte)0x4C, (byte)0x04, (byte)0x00);
        // A one-element array lets the anonymous task and the UI-thread runnable cancel and clear
        // the timer they belong to.
        final Timer[] timer = {new Timer()};
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    if((dB == 65 || dB == 80 || dB == 95) && !sweepFqData()){
                        timer[0].cancel();
                        timer[0] = null;
                       return;
                    }
                    if(dB == 95){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timer[0].cancel();
                                timer[0] = null;
                                dB = 50;
                            }
                        });
                        // The UI thread resets dB, so this thread adds no step after it.
                        return;
                    }else{
                        openMIC_SPK((byte) dB,spectrum);
                    }
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
                dB +=15;
            }
        };
        timer[0].schedule(task,0,17000);
        close_get_dB(51000);
    }
    /**
     * Twelve frame keys for each sweep. When parsing moves into frame i, the finished frame is
     * stored under index[i-1]. Frame 11 is stored under index[11] near the sweep's end.
     */
    int[] index = {1,3,6,12,16,19,23,25,27,29,30,31};
    /**
     * Sends a result only when exactly three sweeps are stored, as an object whose l and r arrays
     * each hold three maps keyed by frame. Both lists are then cleared. It returns true in every
     * path. A key missing from a map logs null and is simply absent from the JSON.
     */
    public synchronized boolean sweepFqData(){
        JSONObject obj = new JSONObject();
        if(Lls.size() == 3){
            for (int i = 0; i < 3; i++) {
                 for (int j = 0; j < 12; j++) {
                     Log.e(i+"Lindex :"+ index[j], "数据：" + Lls.get(i).get(index[j]));
                     Log.e(i+"Rindex :"+ index[j], "数据：" + Rls.get(i).get(index[j]));
                 }
            }
            try {
                // Each sweep's map becomes a JSON object keyed by frame index, in JSON arrays.
                JSONArray l = new JSONArray();
                JSONArray r = new JSONArray();
                for (int i = 0; i < 3; i++) {
                    JSONObject lo = new JSONObject();
                    JSONObject ro = new JSONObject();
                    for (Integer key : Lls.get(i).keySet()) lo.put(key.toString(), Lls.get(i).get(key));
                    for (Integer key : Rls.get(i).keySet()) ro.put(key.toString(), Rls.get(i).get(key));
                    l.put(lo);
                    r.put(ro);
                }
                obj.put("l",l);
                obj.put("r",r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult p = new PluginResult(PluginResult.Status.OK,obj);
            p.setKeepCallback(true);
            startSweepFrequencyCallbackContext.sendPluginResult(p);
            // 清空数组
            Lls.clear();
            Rls.clear();
        }
        return true;
    }
    /**
     * Gets one 20-value row per successful save_data call. Nothing in this class resets it, so
     * rows from earlier runs stay in the array sent at level 95.
     */
    JSONArray js = new JSONArray();

    /**
     * For each key in b, it collects column 2 of the rows whose column 0 equals the key and takes
     * the maximum M. It then tries offsets 0, +1, -1, +2, -2, +3, -3 and sums the first three
     * values equal to M plus the offset, dividing by 3. Example: values 10, 9, 10, 7 give M 10;
     * offset 0 finds 10 and 10, offset -1 finds 9, so the sum is 29 and 9 is stored. R_list is
     * read with L_list's row count, so it must have at least as many rows.
     */
    public boolean save_data(){
        int[] b = {3,6,12,16,19,23,25,27,29,30};
        int[] c = {0,1,-1,2,-2,3,-3};
        // Fewer than 30 rows on either side clears both lists, reports the error on the UI thread
        // and returns false.
        if(L_list.size() >= 30 && R_list.size() >= 30){
            int[] temp = new int[20];
            ArrayList<Integer> L_db = new ArrayList<>();
            ArrayList<Integer> R_db = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < L_list.size(); j++) {
                    if(L_list.get(j)[0] == b[i]){
                        L_db.add(L_list.get(j)[2]);
                    }
                    if(R_list.get(j)[0] == b[i]){
                        R_db.add(R_list.get(j)[2]);
                    }
                }
                if(L_db.size() > 0 && R_db.size() > 0){ // 防止数据异常导致的崩溃
                    Integer L_num = L_db.get(0);
                    Integer R_num = R_db.get(0);
                    for (int j = 0; j < L_db.size(); j++) {
                        if(L_num < L_db.get(j)){
                            L_num = L_db.get(j);
                        }
                    }
                    for (int j = 0; j < R_db.size(); j++) {
                        if(R_num < R_db.get(j)){
                            R_num = R_db.get(j);
                        }
                    }
                    int count = 0;
                    int count2 = 0;
                    for (int j = 0; j < 7; j++) {
                        for (int k = 0; k < L_db.size(); k++) {
                            if(L_db.get(k) == L_num + c[j]){
                                count++;
                                if(count>3){
                                    break;
                                }

                                temp[i] +=L_db.get(k);
                                if(count == 3){
                                    temp[i] = temp[i]/3;
                                }
                            }
                        }
                        for (int k = 0; k < R_db.size(); k++) {
                            if(R_db.get(k) == R_num + c[j]){
                               count2++;
                               if(count2>3){
                                   break;
                               }

                               temp[i+10] +=R_db.get(k);
                               if(count2 == 3){
                                   temp[i+10] = temp[i+10]/3;
                               }

                            }
                        }
                    }
                    // With fewer than three values in the window, their average is kept, not their
                    // sum. Each count is at least 1, since the maximum itself is in the list.
                    if(count < 3){
                        temp[i] = temp[i]/count;
                    }
                    if(count2 < 3){
                        temp[i+10] = temp[i+10]/count2;
                    }
                    L_db.clear();
                    R_db.clear();
                }else{
                    // A key with no rows on one side aborts the whole computation. The UI thread
                    // shows the error, stops the poll and resets dB, and false comes back without
                    // adding a row to js.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,"数据异常，请重新测试！", Toast.LENGTH_SHORT).show();
                            startSweepFrequencyCallbackContext.error( "数据异常，请重新测试！");
                            close_get_dB(0);
                            dB = 50;
                            L_db.clear();
                            R_db.clear();
                            L_list.clear();
                        }
                    });
                    return false;
                }

            }
            // Row order: ten left values for keys 3, 6, 12, 16, 19, 23, 25, 27, 29 and 30, then
            // the ten right values in the same key order.
            JSONArray json = new JSONArray();
            for (int i = 0; i < 20; i++) {
                Log.e("真耳",""+temp[i]);
                json.put(temp[i]);
            }
            js.put(json);
            // Only a call made while dB is 95 sends the accumulated js array to the sweep
            // callback.
            if(dB == 95){
                 PluginResult p = new PluginResult(PluginResult.Status.OK,js);
                p.setKeepCallback(true);
                startSweepFrequencyCallbackContext.sendPluginResult(p);
            }
          L_list.clear();
          R_list.clear();
          return true;
        }else{
            L_list.clear();
            R_list.clear();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,"数据异常，请重新测试！", Toast.LENGTH_SHORT).show();
                    startSweepFrequencyCallbackContext.error("数据异常，请重新测试！");
                    dB = 50;
                    close_get_dB(0);
                    L_list.clear();
                    R_list.clear();
                }
            });
            return  false;
        }
    }
    /**
     * Timer for the 0x0284 poll. getData replaces it, close_get_dB stops it after a delay, and a
     * too-short 0284 reply cancels it.
     */
    Timer timer1;
    byte type = 0x00;
    /**
     * Replaces any running poll, then sends command 0x0284 with the three given bytes at once and
     * every 80 ms on the timer's thread until it is cancelled.
     */
    public void getData(final byte cmd,final byte subcmd,final byte twe) {
        type = subcmd;
        if(timer1 != null){
            timer1.cancel();
            timer1 = null;
        }
        timer1 =  new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte) 0x0B, (short) 0x0284,new byte[]{cmd,subcmd,twe});
                try {
                    sendGAIAPacket(packet2.getBytes());
                } catch (GaiaException e) {
                    e.printStackTrace();
                }
            }
        };
        timer1.schedule(task,0,80);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one, such as the UI thread. The poll stops after time ms, and 0 stops it on the next
     * pass of that loop.
     */
    public void close_get_dB(int time){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(timer1 != null){
                    timer1.cancel();
                    timer1 = null;
                }
            }
        },time);
    }

    /**
     * Payload of 101 bytes: 4C 04 02 01, then the level, then arr[0] to arr[95]. An arr shorter
     * than 96 bytes throws ArrayIndexOutOfBoundsException before anything is sent.
     */
    public boolean openMIC_SPK(byte num,byte[] arr) throws GaiaException{
        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0203, new byte[]{0x4C,0x04,0x02,0x01,num,arr[0],arr[1],arr[2],arr[3],arr[4],arr[5],arr[6],arr[7],arr[8],arr[9],arr[10],arr[11],arr[12],arr[13],arr[14],arr[15],arr[16],arr[17],arr[18],arr[19],arr[20],arr[21],arr[22],arr[23],arr[24],arr[25],arr[26],arr[27],arr[28],arr[29],arr[30],arr[31],arr[32],arr[33],arr[34],arr[35],arr[36],arr[37],arr[38],arr[39],arr[40],arr[41],arr[42],arr[43],arr[44],arr[45],arr[46],arr[47],arr[48],arr[49],arr[50],arr[51],arr[52],arr[53],arr[54],arr[55],arr[56],arr[57],arr[58],arr[59],arr[60],arr[61],arr[62],arr[63],arr[64],arr[65],arr[66],arr[67],arr[68],arr[69],arr[70],arr[71],arr[72],arr[73],arr[74],arr[75],arr[76],arr[77],arr[78],arr[79],arr[80],arr[81],arr[82],arr[83],arr[84],arr[85],arr[86],arr[87],arr[88],arr[89],arr[90],arr[91],arr[92],arr[93],arr[94],arr[95]});
        return this.sendGAIAPacket(packet2.getBytes());
    };

    /**
     * Stores arguments 1 to 4 as a left row and 9 to 12 as a right row. The other eight are only
     * received. save_data later groups the rows by their first value and reduces their third.
     */
    public void getdB(int num1,int num2,int num3,int num4,int num5,int num6,int num7,int num8,
                      int num9,int num10,int num11,int num12,int num13,int num14,int num15,int num16
                      ){
               L_list.add(new int[]{num1,num2,num3,num4});
               R_list.add(new int[]{num9,num10,num11,num12});
               Log.e("Tag",num1+"  "+ num2+"  "+ num3+"  "+ num4);
               Log.e("Tag",num9+"  "+ num10+"  "+ num11+"  "+ num12);
               Log.e("Tag","------------------");
    }
    /**
     * Checks that both hex strings are non-empty and that GAIA is ready, reporting either failure
     * to the context. It then starts synchronization_Cfg, whose progress and result come later
     * from the reply handlers. A GaiaException while sending is only logged.
     */
    public void showSingleAlertDialog(CallbackContext callbackContext,final String source,final String gain) {
        if(source.equals("") || gain.equals("")){
           callbackContext.error("参数为空");
           return;
        }
        if(mService == null || !mService.isGaiaReady()){
            callbackContext.error("gaia服务未连接");
            return;
        }
        // 同步配置信息
        try {
           this.synchronization_Cfg(callbackContext,source,gain);
        } catch (GaiaException e) {
            e.printStackTrace();
        }
    };

    /**
     * byte[]转Hex
     */
    public  static String bytesToHexString(byte[]  src) {
        // Two upper-case digits per byte. Masking with 0xFF keeps a negative byte to two digits,
        // so {0x0A, (byte)0xF3} gives 0AF3. Null input returns null.
        StringBuffer sb = new StringBuffer();
        if (src == null){
            return null;
        }
        for(int i = 0; i < src.length; i++){
            String hex = Integer.toHexString(src[i] & 0xFF);
            if(hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();

    }
    /**
     * 将16进制字符串转换成字节数组
     * @param buf
     * @return
     */
    public  static byte[] hexToByte(String buf) {
        // Parses each pair of characters with Integer.decode after a 0x prefix, so 0AF3 gives {10,
        // -13}. An odd trailing character is ignored, and a non-hex pair throws
        // NumberFormatException.
        int m=0,n=0;
        int byteLen = buf.length() / 2; // 每两个字符描述一个字节
        byte[] ret = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            m = i * 2 + 1;
            n = m + 1;
            int intVal = Integer.decode("0x" + buf.substring(i * 2, m) + buf.substring(m, n));
            ret[i] = Byte.valueOf((byte) intVal);
        }
        return ret;
    }
    public void startUpgrade(String value) {
        // Nothing to upgrade without a bound GAIA service and its device.
        if (this.mService == null || this.mService.getDevice() == null) {
            return;
        }
        // value is the firmware file name. Removing .bin gives the text compared with the stored
        // versions, so v12.bin is compared as v12.
        String version = value.replace(".bin","");
        Log.e(TAG,"startUpgrade：" + this.mService.getDevice().getName());
        Context mContext = GaiaPresenter.this.activity;
        SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        String currentLVersion = "";
        String currentRVersion = "";
        // For a -L device the left entry is read as this earbud's version and the right as the
        // other's, and for -R the keys swap. After this, currentLVersion always refers to the
        // connected earbud.
        if(this.mService.getDevice().getName().contains("-L")){
            currentLVersion = sp.getString(LEFT_VERSION,"");
            currentRVersion = sp.getString(RIGHT_VERSION,"");
        }else if(this.mService.getDevice().getName().contains("-R")){
            currentLVersion = sp.getString(RIGHT_VERSION,"");
            currentRVersion = sp.getString(LEFT_VERSION,"");
        }
        // When this earbud already contains the version, a dialog says whether the other earbud
        // does too, and no upgrade starts.
        if(currentLVersion.contains(version)){
            if(currentRVersion.contains(version)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("当前设备已完成升级。")
                        .setTitle("升级完成")
                        .setPositiveButton("确定",null);
                AlertDialog dialog = builder.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("当前单侧耳机已完成升级，请放回充电仓，取出另一只耳机继续升级")
                        .setTitle("单侧耳机已升级")
                        .setPositiveButton("确定",null);
                AlertDialog dialog = builder.show();
            }
            return;
        }
        this.upgrade_fileName = value;

        // The upgrade file is looked up by name at the root of external storage.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 判断当前连接的是哪个设备
        if (!this.mService.getDevice().getName().contains(this.targetDevice)) {
            return;
        } else {
            File file = new File(filePath, this.upgrade_fileName);
            if (file.exists()) {
                // With the file present and GAIA ready, upgrade mode is enabled, the file goes to
                // the service and the progress dialog opens. Further progress arrives as upgrade
                // messages in onReceiveUpgradeMessage.
                if (this.mService != null && this.mService.isGaiaReady()) {
                    this.mService.enableUpgrade(true);
                    this.mService.startUpgrade(file);
                    this.showUpgradeDialog(true);
                }
            } else {
                // A missing file switches upgrade mode off, closes the progress dialog and shows a
                // file error.
                if (this.mService != null) {
                    this.mService.enableUpgrade(false);
                }
                this.showUpgradeDialog(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("未找到升级文件，请重试")
                        .setTitle("文件出错")
                        .setPositiveButton("确定",null);
                AlertDialog dialog = builder.show();
            }
        }
    }
    /**
     * State 2 is treated as connected, as in handleMessageFromService. Only then is the dialog
     * moved to the service's resume point.
     */
    private void restoreUpgradeDialog() {
        if (this.mService != null && this.mService.isUpgrading()) {
            this.showUpgradingDialogs(this.mService.getConnectionState());
            if (this.mService.getConnectionState() == 2) {
                this.mUpgradeDialog.updateStep(this.mService.getResumePoint());
            }
        }

    }
    /**
     * While upgrading, one of the two dialogs is shown: progress when the state is 2, reconnection
     * for any other state.
     */
    private void showUpgradingDialogs(int state) {
        if (this.mService != null && this.mService.isUpgrading()) {
            if (state == 2) {
                this.showReconnectionDialog(false);
                this.showUpgradeDialog(true);
            } else {
                this.showUpgradeDialog(false);
                this.showReconnectionDialog(true);
            }
        }

    }
    private void showReconnectionDialog(boolean show) {
        if (show) {
            if (!this.mDialogReconnection.isShowing()) {
                this.mDialogReconnection.show();
            }
        } else if (this.mDialogReconnection.isShowing()) {
            this.mDialogReconnection.dismiss();
        }

    }
    /**
     * The isAdded checks keep the fragment from being shown while already added or dismissed when
     * not shown. The second argument to show is the fragment tag.
     */
    private void showUpgradeDialog(boolean show) {
        if (show && !this.mUpgradeDialog.isAdded()) {
            this.mUpgradeDialog.show(this.activity.getFragmentManager(),"请勿退出，文件传输中...");
        } else if (!show && this.mUpgradeDialog.isAdded()) {
            this.mUpgradeDialog.dismiss();
        }

    }
    /**
     * Reads the other earbud's stored version (right for a -L device, left for -R) to tell the
     * user whether both are done. It then closes progress, leaves upgrade mode and requests the
     * version again, so the 4002 reply refreshes this earbud's entry. Requires upgrade_fileName
     * from startUpgrade and a bound service with a device.
     */
    private void displayUpgradeComplete() {
        String value = this.upgrade_fileName.replace(".bin","");
        Context mContext = this.activity;
        SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        String currentRVersion = "";
        if(this.mService.getDevice().getName().contains("-L")){
            currentRVersion = sp.getString(RIGHT_VERSION,"");
        }else if(this.mService.getDevice().getName().contains("-R")){
            currentRVersion = sp.getString(LEFT_VERSION,"");
        }
        if(currentRVersion.contains(value)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage("当前设备已完成升级。")
                    .setTitle("升级完成")
                    .setPositiveButton("确定",null);
            AlertDialog dialog = builder.show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage("当前单侧耳机已完成升级，请放回充电仓，取出另一只耳机继续升级")
                    .setTitle("单侧耳机已升级")
                    .setPositiveButton("确定",null);
            AlertDialog dialog = builder.show();
        }

        this.showUpgradeDialog(false);
        if (this.mService != null) {
            this.mService.enableUpgrade(false);

        }
        try {
            this.getOTAVersion(otaVersionCallbackContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the error kind to dialog text. Kind 3 shows the device's return-code message with the
     * code in hexadecimal, 5 reopens the progress dialog and 6 reports a file failure. Upgrade
     * mode is switched off after every kind, including 5.
     */
    private void manageError(UpgradeError error) {
        switch (error.getError()) {
            case 1:
                this.mUpgradeDialog.displayError("升级配置失败，请重试");
                break;
            case 2:
                this.mUpgradeDialog.displayError("参数错误，请重试");
                break;
            case 3:
                this.mUpgradeDialog.displayError(ReturnCodes.getReturnCodesMessage(error.getReturnCode()), Utils.getIntToHexadecimal(error.getReturnCode() ));
                break;
            case 4:
                this.mUpgradeDialog.displayError("操作异常，请重试");
                break;
            case 5:
                this.showUpgradeDialog(true);
                break;
            case 6:
                this.showUpgradeDialog(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage("获取升级文件失败，请重试")
                        .setTitle("文件出错")
                        .setPositiveButton("确定",null);
                AlertDialog dialog = builder.show();
        }

        if (this.mService != null) {
            this.mService.enableUpgrade(false);
        }

    }

    @Override
    public void abortUpgrade() {
        if (this.mService != null) {
            this.mService.abortUpgrade();
        }
    }

    @Override
    public long getStartTime() {
        return this.mStartTime;
    }

    /**
     * Step 3 is confirmed at once without asking. Steps 1, 2, 4 and 5 open a dialog, and other
     * values do nothing.
     */
    private void askForConfirmation(int step) {
        switch (step) {
            case 1:
                this.displayConfirmationDialog(step, "传输完成", "是否继续？");
                 break;
            case 2:
                this.displayConfirmationDialog(step, "数据提交", "升级数据已上传到耳机，是否继续升级？");
             break;
            case 3:
                if (this.mService != null) {
                    this.mService.sendConfirmation(step, true);
                }
                break;
            case 4:
                this.displayConfirmationDialog(step, "文件传输完成", "文件传输完成，是否继续升级？");
                break;
            case 5:
                this.displayConfirmationDialog(step, "电量过低", "音频设备电量过低，请及时充电");
                break;
        }
    }

    /**
     * Non-cancelable, so one of the buttons must be chosen. Continue confirms the step, while
     * Cancel refuses it and closes the progress dialog. Both buttons use mService directly, so it
     * must still be bound when tapped.
     */
    private void displayConfirmationDialog(final int confirmation, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder.setMessage(message)
            .setTitle(title)
            .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GaiaPresenter.this.mService.sendConfirmation(confirmation, true);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GaiaPresenter.this.mService.sendConfirmation(confirmation, false);
                GaiaPresenter.this.showUpgradeDialog(false);
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
    }

    /**
     * The type of data depends on type: Integer for a step change or a confirmation, Double for
     * progress, UpgradeError for an error. mStartTime is stamped only at step 0 while unset and
     * cleared on finish or error. Progress messages are not logged.
     */
    private void onReceiveUpgradeMessage(int type, Object data) {
        StringBuilder builder = new StringBuilder("Handle a message from BLE service: UPGRADE_MESSAGE, ");
        switch (type) {
            case 2: // 升级步骤变化
                int currentStep = (Integer) data;
                if (currentStep == 0 && this.mStartTime == 0L) {
                    this.mStartTime = SystemClock.elapsedRealtime();
                }
                Log.e("STEP_HAS_CHANGED","step = " + currentStep);
                this.mUpgradeDialog.updateStep(currentStep);
                builder.append("UPGRADE_STEP_HAS_CHANGED");
                break;
            case 1: // 请求确认
                int step = (Integer) data;
                this.askForConfirmation(step);
                builder.append("UPGRADE_REQUEST_CONFIRMATION");
                break;
            case 4: // 上传进度
                double progress = (Double) data;
                this.mUpgradeDialog.displayTransferProgress(progress);
                builder.append("UPGRADE_UPLOAD_PROGRESS");
                break;
            case 0: // 升级完成
                this.displayUpgradeComplete();
                this.mStartTime = 0L;
                builder.append("UPGRADE_FINISHED");
                break;
            case 3: // 升级出错
                UpgradeError error = (UpgradeError) data;
                this.mStartTime = 0L;
                this.manageError(error);
                builder.append("UPGRADE_ERROR");
        }
        if (type != 4) {
            Log.d(TAG, builder.toString());
        }
    }
    /**
     * Registers the context that the headset proxy's onServiceDisconnected notifies. Without it,
     * that callback leaves connectedDevice set.
     */
    public void setDisconnectListener(CallbackContext callbackContext){
        this.disconnectCallbackContext = callbackContext;
    }
    /**
     * Dispatches on what: 4 is GAIA ready, 0 a connection state in obj, 1 a bond state, 2 GATT
     * services, 3 a raw GAIA packet, 6 GATT data with its kind in arg1, and 7 an upgrade event
     * with its kind in arg1. 5 is ignored.
     */
    protected void handleMessageFromService(Message msg) {
        int what = msg.what;
        int state;
        String statusString;
        int bondState;
        String bond;
        byte[] data;
        String infos;
        switch(what) {
            case 4:
                // GAIA就绪后，获取耳机信息
                Log.e("服务状态","GAIA_READY");
                // Device information is requested before the null check, so it is sent even when
                // no connect call is waiting.
                this.getInformationFromDevice();
                PluginResult pr2 = new PluginResult(PluginResult.Status.OK , "连接成功");
                pr2.setKeepCallback(true);
                if (null == this.connectCallbackContext) {
                    return;
                }
                this.connectCallbackContext.sendPluginResult(pr2);
                break;
            case 0:
                 state = (int) msg.obj;
                 this.onConnectionStateChanged(state);
                statusString = "UNKNOWN";
                if (state == 2) {
                    statusString = "CONNECTED";
                } else if (state == 1) {
                    statusString = "CONNECTING";
                } else if (state == 3) {
                    statusString = "DISCONNECTING";
                } else if (state == 0) {
                    statusString = "DISCONNECTED";
                }
                Log.e("GaiaPresenter","连接状态: " + statusString);
                // On connect, a synchronous local DeviceStatus broadcast with true goes out,
                // device information is requested and the status poll starts.
                if (state == 2) {
                    this.isBluetoothConnect = true;
                    Intent intent = new Intent("DeviceStatus");
                    intent.putExtra("Status", true);
                    LocalBroadcastManager.getInstance(this.activity).sendBroadcastSync(intent);
                    this.getInformationFromDevice();
                    this.getStatus();
                } else if (state == 0 || state == 3) {
                    Log.e("GaiaPresenter","DISCONNECTED");
                    if (this.checkConnectedCallbackContext != null) {
                        this.checkConnectedCallbackContext.error("断开连接");
                    }
                    if (!this.isSend) {
                        this.isSend = true;
                        JSONObject object = new JSONObject();
                        try {
                            object.put("status",false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult pr0 = new PluginResult(PluginResult.Status.ERROR , object);
                        pr0.setKeepCallback(true);
                        if (null == this.connectCallbackContext) {
                            return;
                        }
                        this.connectCallbackContext.sendPluginResult(pr0);
                    }
                    // An upgrade in progress is abandoned on disconnect: upgrade mode is switched
                    // off, progress closes and the user is asked to reconnect.
                    if (this.mService != null && this.mService.isUpgrading()) {
                        this.mService.enableUpgrade(false);
                        this.showUpgradeDialog(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("请重新连接设备进行升级")
                                .setCancelable(false)
                                .setTitle("连接断开")
                                .setPositiveButton("确定", null);
                        AlertDialog dialog = builder.show();
                    }
                }
                return;
            case 5:
                return;
            case 1:
                 bondState = (int) msg.obj;
                 bond = "UNKNOWN";
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    bond = "BOND_BONDED";
                } else if (bondState == BluetoothDevice.BOND_BONDING) {
                    bond = "BOND_BONDING";
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    bond = "BOND_NONE";
                }
                Log.e("配对状态", "" + bond);
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    Log.e(TAG, "正在配对，请稍等。。。");
                }
                return;
            case 2:
                GATTServices services = (GATTServices) msg.obj;
                if (this.mService != null) {
                    this.mService.isGattReady();
                }
                return;
            // The packet is parsed with BR/EDR framing whatever the transport, and its command is
            // matched as a four-character hex string such as 020C. A branch that returns early
            // skips the final hand-off of the packet to mGaiaManager.
            case 3:
                data = (byte[]) ((byte[]) msg.obj);
                GaiaPacketBREDR packet = new GaiaPacketBREDR(data);
                byte[] payload = packet.getPayload();
                infos = GaiaUtils.getHexadecimalStringFromInt(packet.getCommand());
                // Version reply: the text goes to the version context, then is stored without
                // colons under the left or right key, chosen by the device name suffix.
                if ("4002".equals(infos)) {
                    String version = new String(packet.getPayload());
                    if (null != otaVersionCallbackContext) {
                        Log.e(TAG,version);
                        PluginResult pr1 = new PluginResult(PluginResult.Status.OK , version);
                        pr1.setKeepCallback(true);
                        otaVersionCallbackContext.sendPluginResult(pr1);
                    }
                     Context mContext = this.activity;
                     SharedPreferences sp = mContext.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor = sp.edit();
                     if(this.mService.getDevice().getName().contains("-L")){
                         editor.putString(LEFT_VERSION,version.replace(":",""));
                         editor.apply();
                     }else if(this.mService.getDevice().getName().contains("-R")){
                         editor.putString(RIGHT_VERSION,version.replace(":",""));
                         editor.apply();
                     }
                }
                // Status reply: a non-zero first payload byte stops the poll and shows a toast. A
                // zero passes the whole payload to the listener.
                if ("020C".equals(infos)) {
                    if(payload[0] != 0){
                        if(timer != null){
                            timer.cancel();
                            timer = null;
                        };
                        Toast.makeText(activity,"耳机状态获取失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        messageReceiveListener.setStatus(payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if ("0201".equals(infos)) {
                    if(payload[0] != 0){
                       Toast.makeText(activity,"音量设置失败", Toast.LENGTH_SHORT).show();
                       return;
                    }
                }
                // A config reply with status 0 starts the gain transfer with block 0. A non-zero
                // status fails the synchronisation context.
                if ("0102".equals(infos)) {
                    if(payload[0] !=0){
                        synchronizationCallbackContext.error("同步失败");
                    }else{
                        // 发送第一包数据
                        synchronization_Data(hearingData,0);
                    }
                }
                // Each acknowledged block advances position and sends the next. Once block 27 is
                // acknowledged, command 0x0101 with payload 1 is sent and success is reported.
                if ("0103".equals(infos)) {
                    if(payload[0] != 0){
                        synchronizationCallbackContext.error("同步失败");
                        position = 0;
                    }else if (27 == position){
                        position = 0;
                        GaiaPacketBREDR packet2 = new GaiaPacketBREDR((byte)0x0B,(short)0x0101, new byte[]{(byte)0x01});
                        try {
                            sendGAIAPacket(packet2.getBytes());
                        } catch (GaiaException e) {
                            e.printStackTrace();
                        }
                        synchronizationCallbackContext.success("同步成功");
                        return;
                    }
                    else{
                       position = position+1;
                       synchronization_Data(hearingData,position);
                    }
                }
                if ("4001".equals(infos)) {
                    for (int i = 0; i < payload.length; i++) {
                        LOG.e("---4001---", (int)payload[i]+ "----");
                    }
                }

                if ("0182".equals(infos)) {
                   checkCfgData(data);
                }
                if ("0183".equals(infos)) {
                    checkGainData(data);
                }
                // A sweep reply shorter than 94 hex characters (47 bytes) stops the poll and fails
                // the sweep callback.
                if ("0284".equals(infos)) { // 返回扫频数据
                     if(bytesToHexString(data).length()<94){
                        if(timer1!= null){
                            timer1.cancel();
                            timer1 = null;
                        }
                       startSweepFrequencyCallbackContext.error( "数值长度不正确");
                       Toast.makeText(this.activity, "数值长度不正确", Toast.LENGTH_SHORT).show();
                       return;
                     }

                    // 序号
                    if(frameBounds[0] == 0){
                        if(byte2_short(toByteArray(bytesToHexString(data).substring(18,22))) == 0x1B){
                            frameBounds[0] = 133 + byte2_short(toByteArray(bytesToHexString(data).substring(38,42)));
                            for (int i = 0; i < 12; i++) {
                                frameBounds[i+1] = frameBounds[i]+160;
                            }
                        }
                    }
                      // 数值
                    short val = byte2_short(toByteArray(bytesToHexString(data).substring(38,42)));
                     // Picks the frame whose half-open range from frameBounds[i] to
                     // frameBounds[i+1] holds val. On entering a new frame, the finished frame is
                     // judged by the fourth-last row of the accumulated text. If that row's first
                     // column equals the expected key, its second column is stored, and otherwise
                     // 0 is stored.
                     for (int i = 0; i < 12; i++) {
                         if(frameBounds[i] <= val && frameBounds[i + 1] > val){
                             frameIndex = i;
                             if(lastFrameIndex != frameIndex){
                                // 这里是针对于数值异常的数据进行的判定
                                 int[][] f = StringToArr(leftText);
                                 int[][] f2 = StringToArr(rightText);
                                 if(f[f.length-4][0] != index[frameIndex -1]){
                                     Lhs.put(index[frameIndex -1],0);
                                 }else{
                                     Lhs.put(index[frameIndex -1],f[f.length-4][1]);
                                 }
                                 if(f2[f2.length-4][0] != index[frameIndex -1]){
                                     Rhs.put(index[frameIndex -1],0);
                                 } else {
                                     Rhs.put(index[frameIndex -1],f2[f2.length-4][1]);
                                 }
                                 Log.e("L---"+index[frameIndex -1],"index:"+ f[f.length-4][0]+"数据："+f[f.length-4][1]);
                                 Log.e("R---"+index[frameIndex -1],"index:"+ f2[f2.length-4][0]+"数据："+f2[f2.length-4][1]);
                                 leftText ="";
                                 rightText = "";
                             }
                             lastFrameIndex = frameIndex;
                             // Each reply adds a key,gain row per side. The key is the 16-bit
                             // value at hex 18 to 21, and the gain is the value at hex 26 to 29
                             // (left) or 74 to 77 (right), divided by 256 with truncation. The
                             // right key comes from hex 66 to 69.
                             leftText +=(int)byte2_short(toByteArray(bytesToHexString(data).substring(18,22)))+","+byte2_short(toByteArray(bytesToHexString(data).substring(26,30)))/256 + ";" ;
                             rightText +=(int)byte2_short(toByteArray(bytesToHexString(data).substring(66,70)))+","+byte2_short(toByteArray(bytesToHexString(data).substring(74,78)))/256 + ";" ;
                         }
                    }
                     // 进行最后增益的赋值
                     if(frameIndex == 11){
                         int[][] f = StringToArr(leftText);
                         int[][] f2 = StringToArr(rightText);
                         if((frameBounds[12]-val) < 100){
                             if(f[f.length-4][0] != index[frameIndex]){
                                 Lhs.put(index[frameIndex],0);
                             }  else {
                                 Lhs.put(index[frameIndex], f[f.length - 4][1]);
                             }
                             if(f2[f2.length-4][0] != index[frameIndex]){
                                 Rhs.put(index[frameIndex],0);
                             } else {
                                 Rhs.put(index[frameIndex], f2[f2.length - 4][1]);
                             }
                             frameBounds = new int[13];
                             leftText ="";
                             rightText = "";
                             frameIndex = 0;
                             lastFrameIndex = 0;
                             // 赋值
                              // Locked like sweepFqData, which reads and clears the lists on the
                              // timer thread.
                              synchronized (this) {
                                  Lls.add(Lhs);
                                  Rls.add(Rhs);
                              }
                             // New maps are created instead of clearing the old ones, because Lls
                             // and Rls still hold references to them.
                             Lhs = null;
                            Lhs =  new HashMap<>();
                            Rhs = null;
                            Rhs =  new HashMap<>();
                         }
                     }
                }
                // Every packet that did not return early above also reaches the GAIA manager,
                // which drives the feature and information callbacks.
                this.mGaiaManager.onReceiveGAIAPacket(data);
                return;
            case 6:
                int gattType = msg.arg1;
                Object gattData = msg.obj;
                Log.e("GaiaPresenter", "Handle a message from Bluetooth service: GATT_MESSAGE > " + gattType);
                this.onReceiveGattMessage(gattType, gattData);
                return;
            case 7:
                this.onReceiveUpgradeMessage(msg.arg1, msg.obj);
                return;
            default:
                Log.e(TAG, "Handle a message from Bluetooth service: UNKNOWN MESSAGE: " + msg.what);
        }
    }

    /**
     * Thirteen boundaries for twelve frames. All zeros mean that no bounds have been computed yet
     * for the current sweep.
     */
    int[] frameBounds = new int[13];
    /**
     * Rows of key,gain separated by semicolons, built up within one frame and emptied at each
     * frame change.
     */
    String leftText = "";
    String rightText = "";
    /**
     * lastFrameIndex holds the frame of the previous reply, so a change between the two marks a
     * finished frame.
     */
    int frameIndex = 0;
    int lastFrameIndex = 0;

    /**
     * Splits on semicolons, then on commas, into a jagged int array. String.split drops the
     * trailing empty piece, so 3,7;6,8; gives {{3,7},{6,8}}. Callers read row length minus 4, so
     * at least four rows must have built up.
     */
    public int[][] StringToArr(String s) {
        // 将字符串按分号分割成行
        String[] rows = s.split(";");
        // 定义一个二维数组，行数为分号分割后的字符串数组的长度
        int[][] arr = new int[rows.length][];
        // 遍历分号分割后的字符串数组，对每个子字符串进行逗号分割
        for (int i = 0; i < rows.length; i++) {
            String[] cols = rows[i].split(",");
            arr[i] = new int[cols.length];
            // 遍历逗号分割后的字符串数组，将其转换为整数存储到二维数组中
            for (int j = 0; j < cols.length; j++) {
                arr[i][j] = Integer.parseInt(cols[j]);
            }
        }
        return arr;
    }

    // 检查配置数据
    public void checkCfgData(byte[] data){
        // Compares the reply's hex after its first 18 characters (9 bytes) with the stored config
        // hex minus its first 16 and last 2 characters. A mismatch reports an error and dismisses
        // alertDialog2 if set, and a match sends nothing.
        int cfgDataLength = bytesToHex(data).length();
        int cfgLength = hearingCfg.length();
        String cfgData = bytesToHex(data).substring(18,cfgDataLength);
        String cfg = hearingCfg.substring(16,cfgLength-2);
        Log.e("cfgData",cfgData);
        Log.e("cfg",cfg);
        if(!cfg.equals(cfgData)){
            if(this.synchronizationCallbackContext!= null){
                synchronizationCallbackContext.error("配置数据异常");
            }
           if(alertDialog2 != null){
               alertDialog2.dismiss();
           }
        }
    }
    // 检查增益数据
    public void checkGainData(byte[] data){
        // Runs on a new thread and slices the expected hex by the block number in reply byte 9.
        // Block 1 covers characters 16 to 274 exclusive, block 56 runs from 15196 to two before
        // the end, and block n otherwise covers 16+276(n-1) to 276n-2. For example, block 2 covers
        // 292 to 550.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int gainDataLength = bytesToHex(data).length();
                int gainLength = hearingData.length();
                String gainData = bytesToHex(data).substring(18,gainDataLength);
                Log.e(data[9]+"gainData",gainData);
                String gain;
                if(data[9] == 1){
                      gain = hearingData.substring(16,274);
                    Log.e(data[9]+"gain",gain);
                }else if(data[9] == 56) {
                      gain = hearingData.substring(15196, gainLength - 2);
                     Log.e(data[9] + "gain", gain);
                }else{
                      gain = hearingData.substring(16+(276*(data[9]-1)),276*(data[9])-2);
                    Log.e(data[9]+"gain",gain);
                }


                Log.e("------------","============");
                if(!gain.equals(gainData)){
                    if(synchronizationCallbackContext!= null){
                        synchronizationCallbackContext.error("增益数据异常");
                    }
                    if(alertDialog2 != null){
                        alertDialog2.dismiss();
                    }
                    return;
                }else{
                    // Only block 56, when it matches, reports success. Earlier matching blocks
                    // send nothing.
                    if(data[9] == 56){
                        if(synchronizationCallbackContext != null){
                            synchronizationCallbackContext.success("同步成功");
                        }
                        if(alertDialog2 != null){
                            alertDialog2.dismiss();
                        }
                    }
                }
            }
        }).start();

    }
    /**
     * Big-endian, with b[0] as the high byte, and the cast makes the result signed. {0x01, 0x2C}
     * gives 300, and {0xFF, 0xFF} gives -1.
     */
    public static short byte2_short(byte[] b){
        return (short) (((b[0]& 0xff) << 8) | (b[1]& 0xff));
    }
    /**
     * Converts hex pairs with JSONTokener.dehexchar, which returns -1 for a non-hex character.
     * Such input gives a byte built from that -1 instead of an exception.
     */
    public static byte[] toByteArray(String hexString) {
        byte[] byterArray = new byte[hexString.length() / 2];
        for (int i = 0; i < byterArray.length; ++i) {
            char h = hexString.charAt(2 * i);
            char l = hexString.charAt(2 *i+1);
            byte b = (byte) ((JSONTokener.dehexchar(h) << 4) + JSONTokener.dehexchar(l));
            byterArray[i] = b;
        }
        return byterArray;
    }

    /**
     * Produces the same output as bytesToHexString: two upper-case digits per byte, and null for
     * null input.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        if (bytes == null){
            return null;
        }
        //把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Adding 256 maps negative bytes to 128 to 255, the same effect as masking with 0xFF.
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString().toUpperCase();
    }
    /**
     * Implemented by the host. setStatus receives each 020C payload whose first byte is 0, once
     * per successful poll.
     */
    public interface MessageReceiveListener {
         void onGetBatteryLevel(int batteryLevel);
         void onGetRSSILevel(int rssiLevel);
         void setStatus(byte[] msg) throws JSONException;
    }
    /**
     * On an ACL connect from a device whose address contains A0:02:4A:80, it sets both device
     * fields and calls connect, which bonds or starts the GAIA service. On an ACL disconnect it
     * first broadcasts DeviceStatus false, whatever happens next.
     */
    final class ConnectionChangeReceiver extends BroadcastReceiver {
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 设备已连接上的操作
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                BluetoothDevice btdata = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(btdata.getAddress().contains("A0:02:4A:80")) {
                    mDevice = btdata;
                    connectedDevice = btdata;
                    connect(btdata);
                }
            }
            // 设备断开连接时的操作
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                Intent it = new Intent("DeviceStatus");
                it.putExtra("Status", false);
                LocalBroadcastManager.getInstance(GaiaPresenter.this.activity).sendBroadcastSync(it);
                isBluetoothConnect = false;
                Log.e("GaiaPresenter", "ACTION_ACL_DISCONNECTED");
                // Two early returns: while an upgrade is running, and while GAIA is ready and the
                // headset proxy still lists a connected device.
                if (mService != null && mService.isUpgrading()) {
                    return;
                }
                if (mService != null && mService.isGaiaReady() && mBluetoothHeadset != null && mBluetoothHeadset.getConnectedDevices().size() != 0) {
                    return;
                }

                // isSend keeps this path and the connection-state message from both reporting the
                // same loss.
                if (connectCallbackContext != null && !isSend) {
                    isSend = true;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status",false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR , json);
                    pr.setKeepCallback(true);
                    connectCallbackContext.sendPluginResult(pr);
                }
                if(checkConnectedCallbackContext != null){
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR , "error");
                    pr.setKeepCallback(true);
                    checkConnectedCallbackContext.sendPluginResult(pr);
                }
                // When a service is bound, stopService blocks this receiver callback for 100 ms.
                stopService();
                connectedDevice = null;
            }
        }
    }
}

package com.veldetra.gaia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.qualcomm.qti.gaiacontrol.receivers.BluetoothStateReceiver;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Adds the Bluetooth adapter, the adapter state receiver and the enable request on top of the
 * permission check.
 */
public abstract class BluetoothActivity extends PermissionsActivity
        implements BluetoothStateReceiver.BroadcastReceiverListener {
    static final boolean DEBUG = false;
    public BluetoothAdapter mBtAdapter;
    private BroadcastReceiver mBluetoothStateReceiver;
    private boolean mBluetoothStateReceiverRegistered = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Runs after super.initialize, so the permission check has already been made when the
        // adapter is fetched.
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // request code used when asking the user to enable Bluetooth
            case 101:
                // Code 101 matches the enable request made in checkEnableBt; a refusal does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    onBluetoothEnabled();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is only created in init(), which has run by the time the plugin resumes.
        // It is registered once, at the first resume, and unregistered at destroy.
        if (!mBluetoothStateReceiverRegistered) {
            cordova.getActivity().registerReceiver(mBluetoothStateReceiver, filter);
            mBluetoothStateReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBluetoothStateReceiverRegistered) {
            cordova.getActivity().unregisterReceiver(mBluetoothStateReceiver);
            mBluetoothStateReceiverRegistered = false;
        }
    }

    void displayLongToast(int stringId) {
        Toast.makeText(cordova.getActivity(), stringId, Toast.LENGTH_LONG).show();
    }

    void displayLongToast(String string) {
        Toast.makeText(cordova.getActivity(), string, Toast.LENGTH_LONG).show();
    }

    void displayShortToast(String string) {
        Toast.makeText(cordova.getActivity(), string, Toast.LENGTH_SHORT).show();
    }

    // Returns true when the adapter is missing or Bluetooth is turned off.
    private boolean isBluetoothEnabled() {
        return (mBtAdapter == null || !mBtAdapter.isEnabled());
    }

    @Override
    public void onBluetoothEnabled() {

    }

    @Override
    public void onBluetoothDisabled() {
        // When Bluetooth is turned off, the user is asked again to enable it.
        checkEnableBt();
    }


    private void init() {
        // Initialise Bluetooth adapter.
        BluetoothManager btManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = btManager.getAdapter();
        mBluetoothStateReceiver = new BluetoothStateReceiver(this);
    }

    // Ensure Bluetooth is enabled on the device
    public void checkEnableBt() {
        // With no adapter this also launches the enable request.
        if (isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Started through Cordova for this plugin, so onActivityResult here gets the answer.
            cordova.startActivityForResult(this, enableBtIntent, 101);
        } else {
            onBluetoothEnabled();
        }
    }
}

/*
 * Drives a firmware upgrade of a Bluetooth audio device through a `BluetoothService` and reports
 * the result to a Cordova callback. `startUpgrade` checks storage permissions and the file, then
 * hands the file to the service. The service's upgrade messages come back through
 * `onReceiveUpgradeMessage`, which routes them to error handling, confirmation prompts, step and
 * progress updates, and the completion path. Connection callbacks swap between the upgrade dialog
 * and a blocking reconnection dialog while an upgrade is running. `mStartTime` is shared with the
 * upgrade dialog through `getStartTime`.
 */
package com.veldetra.gaia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.belridor.TalkAid.R;
import com.qualcomm.qti.gaiacontrol.Utils;
import com.qualcomm.qti.gaiacontrol.services.BluetoothService;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

import java.io.File;

import org.apache.cordova.CallbackContext;

public class UpgradeUtils implements VMUpgradeDialog.UpgradeDialogListener {

    /**
     * Fragment dialog that shows steps, progress and errors; it calls back into this class as its
     * listener.
     */
    private VMUpgradeDialog mUpgradeDialog;
    /**
     * Elapsed-realtime timestamp of the first step 0; 0 means no timing has started yet.
     */
    private long mStartTime = 0;
    private AlertDialog mDialogReconnection;
    BluetoothService mService;
    private String upgrade_fileName = null;
    Activity activity;
    private CallbackContext callbackContext;
    /**
     * `activity` must be assigned before `initUpgradeDialog` runs, because that method builds
     * dialogs and inflates a layout from it.
     */
    UpgradeUtils(Activity activity,BluetoothService mService,CallbackContext callbackContext){
        this.activity = activity;
        this.mService = mService;
        this.callbackContext = callbackContext;
        initUpgradeDialog();
    }
    /**
     * Both storage permissions must be granted, otherwise the Cordova call fails at once. The file
     * is looked up by name in the root of external storage. If the file exists but the service is
     * null or GAIA is not ready, nothing happens and the callback is not answered.
     */
    public void startUpgrade(String upgrade_fileName) {
        if (!(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            callbackContext.error("请打开读写权限后进行升级");
            return;
        }
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File upgradeFile = new File(filepath, upgrade_fileName);
        if (upgradeFile.exists()) {
            if (mService != null) {
                if (mService.isGaiaReady()) {
                    // Resetting the timer lets the next step-0 message record a fresh start time
                    // for this run.
                    mStartTime = 0;
                    mService.enableUpgrade(true);
                    mService.startUpgrade(upgradeFile);
                    showUpgradeDialog(true);
                }
            }
        } else {
            if (mService != null) {
                mService.enableUpgrade(false);
            }
            showUpgradeDialog(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("未找到升级文件，请重试").setTitle("文件出错").setPositiveButton("确定", null);
            builder.show();
        }
    }
    /**
     * The `isAdded` guards stop the fragment from being added twice and from being dismissed when
     * it is not attached.
     */
    public void showUpgradeDialog(boolean show) {
        if (show && !mUpgradeDialog.isAdded()) {
            mUpgradeDialog.show(activity.getFragmentManager(), "请勿退出，文件传输中...");
        } else if (!show && mUpgradeDialog.isAdded()) {
            mUpgradeDialog.dismiss();
        }
    }
    private void initUpgradeDialog() {
        mUpgradeDialog = VMUpgradeDialog.newInstance(this);
        AlertDialog.Builder builderReconnection =
                new AlertDialog.Builder(activity);
        builderReconnection.setTitle("与设备连接已断开");
        builderReconnection
                .setView(activity.getLayoutInflater().inflate(R.layout.dialog_progress_bar, null, false));
        // Not cancelable, so the user cannot close it; only `showReconnectionDialog(false)`
        // dismisses it once the link returns.
        builderReconnection.setCancelable(false);
        mDialogReconnection = builderReconnection.create();
    }
    /**
     * Re-enables upgrade handling and rebuilds the dialogs, so an upgrade already in progress is
     * shown again after the service reconnects.
     */
    protected void onServiceConnected() {
        if (mService != null) {
            mService.enableUpgrade(true);
            mService.enableDebugLogs(false);
            restoreUpgradeDialog();
        }
    }
    /**
     * Called when the service is disconnected
     */
    protected void onServiceDisconnected() {
        if (mService != null) {
            mService.enableUpgrade(false);
            mService.enableDebugLogs(false);
        }
    }
    /**
     * Called when the connection state has changed, to refresh the displayed dialogs.
     */
    public void onConnectionStateChanged(int state) {
        showUpgradingDialogs(state);
    }
    /**
     * After the dialogs are switched for the current state, a connected link also moves the dialog
     * to the service's resume point.
     */
    void restoreUpgradeDialog() {
        if (mService != null && mService.isUpgrading()) {
            showUpgradingDialogs(mService.getConnectionState());
            if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                mUpgradeDialog.updateStep(mService.getResumePoint());
            }
        }
    }
    /**
     * Does nothing unless the service reports an upgrade in progress. Each branch hides the other
     * dialog first, so only one of the two is on screen.
     */
    private void showUpgradingDialogs(int state) {
        if (mService != null && mService.isUpgrading()) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                showReconnectionDialog(false);
                showUpgradeDialog(true);
            } else {
                showUpgradeDialog(false);
                showReconnectionDialog(true);
            }
        }
    }
    /**
     * Show or dismiss the dialog for the device disconnection.
     *
     * @param show true if the dialog must be showed.
     */
    private void showReconnectionDialog(boolean show) {
        if (show) {
            if (!mDialogReconnection.isShowing()) {
                mDialogReconnection.show();
            }
        } else {
            if (mDialogReconnection.isShowing()) {
                mDialogReconnection.dismiss();
            }
        }
    }
    /**
     * Hides the progress dialog, tells the user the upgrade succeeded, resolves the Cordova call
     * with success, and turns off upgrade mode on the service.
     */
    private void displayUpgradeComplete() {
        showUpgradeDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("升级成功").setTitle("升级完成").setPositiveButton("好的", null);
        builder.show();
        callbackContext.success();
        if (mService != null) {
            mService.enableUpgrade(false);
        }
    }
    /**
     * Cases 2 and 3 post their dialog update to the UI thread, while the other cases touch the UI
     * on the calling thread. Any error code, including one that matches no case, ends by disabling
     * upgrade mode on the service.
     */
    private void manageError(final UpgradeError error) {
        switch (error.getError()) {
            case 1:
                mUpgradeDialog.displayError("升级配置失败，请重试");
                break;
            case 2:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUpgradeDialog.displayError("参数错误，请重试");
                    }
                });
                break;
            case 3:

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the message for the device's return code together with that code
                        // in hexadecimal.
                        mUpgradeDialog.displayError(
                                ReturnCodes.getReturnCodesMessage(error.getReturnCode()),
                                Utils.getIntToHexadecimal(error.getReturnCode()));
                    }
                });
                break;
            case 4:
                mUpgradeDialog.displayError("操作异常，请重试");
                break;
            case 5:
                showUpgradeDialog(true);
                break;
            case 6:
                showUpgradeDialog(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("获取升级文件失败，请重试").setTitle("文件出错").setPositiveButton("确定", null);
                builder.show();
                break;
        }
        if (mService != null) {
            mService.enableUpgrade(false);
        }
    }
    /**
     * Case 3 is confirmed automatically without asking the user. Any value that matches no case
     * sends no confirmation at all.
     */
    private void askForConfirmation(int confirmation) {
        switch (confirmation) {
            case 1:
                displayConfirmationDialog(confirmation, "传输完成", "是否继续？");
                break;
            case 2:
                displayConfirmationDialog(confirmation, "数据提交", "升级数据已上传到耳机，是否继续升级？");
                break;
            case 3:
                if (mService != null) {
                    mService.sendConfirmation(confirmation, true);
                }
                break;
            case 4:
                displayConfirmationDialog(confirmation,
                        "文件传输完成", "文件传输完成，是否继续升级？");
                break;
            case 5:
                displayConfirmationDialog(confirmation, "电量过低",
                        "音频设备电量过低，请及时充电");
                break;
        }
    }
    /**
     * The dialog is not cancelable, so the user must press one of the buttons and a reply is
     * always sent. Declining also hides the upgrade dialog.
     */
    private void displayConfirmationDialog(final int confirmation, String title,
                                           String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setMessage(message).setTitle(title).setPositiveButton("继续", new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mService.sendConfirmation(confirmation, true);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mService.sendConfirmation(confirmation, false);
                showUpgradeDialog(false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * `id` selects the message kind named in the log text: 0 finished, 1 confirmation request, 2
     * step change, 3 error, 4 upload progress. `data` is cast to the type each kind carries.
     */
    public void onReceiveUpgradeMessage(int id, final Object data) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Handle a message from BLE service: UPGRADE_MESSAGE, ");
        UpgradeError error;
        switch (id) {
            case 3:
                error = (UpgradeError) data;
                // Clearing the start time on error, and on finish below, lets a later run start
                // its own timing.
                mStartTime = 0;
                manageError(error);
                builder.append("UPGRADE_ERROR");
                break;
            case 0:
                displayUpgradeComplete();
                mStartTime = 0;
                builder.append("UPGRADE_FINISHED");
                break;
            case 1:
                askForConfirmation((int) data);
                builder.append("UPGRADE_REQUEST_CONFIRMATION");
                break;
            case 2:
                final int step = (int) data;
                // Only the first step 0 of a run sets the timer. For example, step 0 at 5000 ms
                // sets `mStartTime` to 5000, and a repeated step 0 keeps 5000 until an error or
                // finish resets it.
                if (step == 0 && mStartTime == 0)
                { mStartTime = SystemClock.elapsedRealtime();
                }
                Log.e("STEP_HAS_CHANGED","step = "+step);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUpgradeDialog.updateStep(step);
                    }
                });
                builder.append("UPGRADE_STEP_HAS_CHANGED");
                break;
            case 4:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // `data` is unboxed to a double inside the UI-thread task. The text
                        // appended here is never logged, because id 4 is skipped below.
                        final double progress = (double) data;
                        mUpgradeDialog.displayTransferProgress(progress);
                        builder.append("UPGRADE_UPLOAD_PROGRESS");
                    }
                });
                break;
        }
        // progress updates are too frequent to be logged
        if (id != 4) {
            Log.d("TAG", builder.toString());
        }
    }
    /**
     * Called by the upgrade dialog; it only asks the service to abort and leaves upgrade mode
     * enabled.
     */
    @Override
    public void abortUpgrade() {
        mService.abortUpgrade();
    }
    /**
     * Unlike `abortUpgrade`, this also turns off upgrade mode on the service.
     */
    public void stopUpgrade() {
        mService.abortUpgrade();
        mService.enableUpgrade(false);
    }
    /**
     * Gives the upgrade dialog the run's start time; it returns 0 before step 0 has been seen.
     */
    @Override
    public long getStartTime() {
        return mStartTime;
    }
}

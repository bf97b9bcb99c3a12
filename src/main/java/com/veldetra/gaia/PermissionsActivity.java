package com.veldetra.gaia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.tencent.open.utils.Global;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

/**
 * Activity checking permissions automatically when having to use permissions to use the application.
 */
public abstract class PermissionsActivity extends CordovaPlugin {

    /**
     * Identification code for permissions request issue.
     */
    private final int PERMISSION_REQUEST_CODE = 102;

    /**
     * Stored permissions necessary for the application.
     */
    private String[] mPermissions;

    public boolean isLocation = false;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Results for this plugin's own request code need no handling here.
            case PERMISSION_REQUEST_CODE:
                break;
            default:
                super.onRequestPermissionResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Pull permissions stored in the manifest.xml file.
        try {
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(
                    Global.getPackageName(), PackageManager.GET_PERMISSIONS);
            // If the package lookup fails, mPermissions stays null and becomes empty below, so
            // checkPermissions has nothing to check.
            mPermissions = packageInfo.requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPermissions == null) {
            mPermissions = new String[0];
        }
        checkPermissions();
    }

    /**
     * Check every necessary permissions for the application and if not grant, request them to the user.
     */
    public boolean checkPermissions() {
        // Before API 23 permissions are granted at install time, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissions = new ArrayList<>();
            boolean isCheck = false;
            for (int i = 0; i < mPermissions.length; i++) {
                if ((ActivityCompat.checkSelfPermission(cordova.getActivity(), mPermissions[i])
                        != PackageManager.PERMISSION_GRANTED)) {
                    permissions.add(mPermissions[i]);
                    // Once any missing permission needs a rationale, isCheck stays true for the
                    // rest of the loop.
                    if (isCheck || (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(), mPermissions[i]))) {
                        isCheck = true;
                    }
                }
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), isCheck);
            }
            // True only when nothing is missing; a request that was sent still returns false.
            return permissions.size() == 0;
        }
        return true;
    }

    private void requestPermissions(String[] permissions, boolean isCheck) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if something request to display an explanation, and if there isn't,
            // request the permissions.
            if (!isCheck) {
                ActivityCompat.requestPermissions(cordova.getActivity(), permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }
}

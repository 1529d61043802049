/*
 * Headless fragment that asks the system for a set of runtime permissions and forwards the answers
 * to a callback. PermissionUtils.RequestUserPermissions creates it with the callback and passes
 * the names as arguments, and adding it sends the request from onCreate. The answer returns to
 * this fragment's onRequestPermissionsResult, which reports each result and then removes the
 * fragment.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 权限请求处理
 *
 */
public class PermissionFragment extends Fragment {

    /**
     * 请求权限的回填码
     */
    public static final int REQUEST_CODE = 520520;
    /**
     * 请求的权限列表参数
     */
    public static final String REQUEST_PERMISSION_NAMES = "PermissionNames";

    public static final String TAG = "PermissionFragment";

    /**
     * May be null, in which case results are only logged.
     */
    private final PermissionUtils.IPermissionGrantCallback grantCallback;

    public PermissionFragment(PermissionUtils.IPermissionGrantCallback grantCallback) {
        this.grantCallback = grantCallback;
    }

    /**
     * Used when the system recreates the fragment, for example after a rotation. The callback is
     * not kept, so the result then only removes the fragment.
     */
    public PermissionFragment() {
        this(null);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The names must be in the arguments under REQUEST_PERMISSION_NAMES before the fragment is
        // added, as RequestUserPermissions arranges.
        final String[] permissionNames = getArguments().getStringArray(REQUEST_PERMISSION_NAMES);
        requestPermissions(permissionNames, REQUEST_CODE);
    }

    // 申请权限后，系统供用户选择允许与拒绝之后会回调该方法，在里面继续接着做处理
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Stops at the shorter of the two arrays. Each result, denied or granted, is
                // passed on with its raw code, so a callback tells them apart by comparing it with
                // PERMISSION_GRANTED.
                for (int i = 0; i < permissions.length && i < grantResults.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // 拒绝权限
                        Log.d(TAG, permissions[i] + " denied.\n");
                        if (shouldShowRequestPermissionRationale(permissions[i])) {
                            if (grantCallback != null) {
                                grantCallback.onPermissionGrantedResult(permissions[i], grantResults[i]);
                            }
                        } else {
                            if (grantCallback != null) {
                                grantCallback.onPermissionGrantedResult(permissions[i], grantResults[i]);
                            }
                        }
                    } else {
                        Log.d(TAG, permissions[i] + " granted.\n");
                        if (grantCallback != null) {
                            grantCallback.onPermissionGrantedResult(permissions[i], grantResults[i]);
                        }
                    }
                }
                // After the per-permission calls, a callback that also implements
                // IMultiPermissionGrantCallback receives the whole arrays once. The fragment then
                // removes itself, which frees its tag so RequestUserPermissions can add a new one.
                if (grantCallback != null) {
                    if(grantCallback instanceof PermissionUtils.IMultiPermissionGrantCallback){
                        ((PermissionUtils.IMultiPermissionGrantCallback) grantCallback).onMultiPermissionGrantedResult(permissions, grantResults);
                    }
                }

                // 处理完毕后移除自身
                getFragmentManager().beginTransaction().remove(PermissionFragment.this).commit();
                break;
            default:
                break;
        }
    }
}

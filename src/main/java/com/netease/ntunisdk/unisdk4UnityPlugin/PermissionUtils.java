/*
 * Static helpers for Android runtime permissions used by the plugin's activities.
 * getDangerousPermissions reads the permissions the app's manifest requests and keeps the
 * dangerous ones, and checkPermissions sorts the missing ones by rationale state. There are two
 * request paths. requestPermission and requestPermissions ask through the activity, whose
 * onRequestPermissionsResult receives the answer, and they call a PermissionGrant only when
 * nothing needs asking. RequestUserPermission(s) instead add a PermissionFragment that reports
 * each answer to an IPermissionGrantCallback.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * 权限描述
     * protectionLevel int: Protection level of the permission. This value is 0 if the android:protectionLevel attribute of the permission has not been declared.This value is defined by bits in the field:
     PROTECTION_DANGEROUS，
     PROTECTION_NORMAL，
     PROTECTION_SIGNATURE 以及：
     PROTECTION_FLAG_DEVELOPMENT，
     PROTECTION_FLAG_SYSTEM.
     To retrieve the base permission protection level, use PROTECTION_MASK_BASE. You can test for certain types of protection with comparisons like: (prot & PROTECTION_NORMAL) == PROTECTION_NORMAL.
     To determine whether a protection bit is directly specified, use something like: (prot & PROTECTION_FLAG_SYSTEM) != 0.
     */

    /**
     * 接口回调,用于用户在权限申请过程中的交互处理
     *
     */
    interface IPermissionGrantCallback {
        /**
         * 用户处理完某一权限后进行回调
         *
         * @param permission   requested permission.
         * @param grantResults grant result of the requested permission.
         */
        void onPermissionGrantedResult(String permission, int grantResults);
    }

    /**
     * PermissionFragment calls this once per request with the full result arrays, after the
     * per-permission calls of the parent interface.
     */
    interface IMultiPermissionGrantCallback extends IPermissionGrantCallback{

        void onMultiPermissionGrantedResult(String[] permissions, int[]grantResults);
    }

    /**
     * Called only when no request is needed because everything is already granted; answers to an
     * actual request go to the activity's onRequestPermissionsResult instead.
     */
    interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Request code used by requestPermissions and passed to its grant callback; an activity must
     * match it in onRequestPermissionsResult, as FakeMainActivity does.
     */
    public static final int CODE_MULTI_PERMISSION = 100;
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    public static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSION_ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";


    /**
     * Does nothing for a null activity, and returns without any callback if the grant check
     * throws. A missing permission is requested with the caller's code whether or not a rationale
     * should be shown, which only adds a log line. An already granted one calls grant
     * synchronously, so grant must be non-null in that case.
     */
    public static void requestPermission(Activity context, String permission, int code, PermissionGrant grant) {
        if (context == null) {
            return;
        }

        int checkSelfPermission = PackageManager.PERMISSION_DENIED;
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(context, permission);
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException:" + e.getMessage());
            return;
        }

        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                Log.i(TAG, "requestPermission shouldShowRequestPermissionRationale" + permission);
                ActivityCompat.requestPermissions(context, new String[]{permission}, code);

            } else {
                ActivityCompat.requestPermissions(context, new String[]{permission}, code);
            }
        } else {
            grant.onPermissionGranted(code);
        }
    }

    /**
     * 1：分析清单文件，获取其集合
     * 2：因为需求不需要判断 permissionGroup,只要是 protectionLevel 为 dangerous 的权限就可以
     *
     */
    public static String[] getDangerousPermissions(Activity activity) {
        // An empty array results when the manifest requests no permissions or the package lookup
        // fails.
        List<String> dangerousPermissions = new LinkedList<String>();
        PackageManager packageManager = activity.getPackageManager();
        try {
            // requestedPermissions is null when the manifest requests none, hence the check.
            String[] permissions = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    int protectionLevel = 0;
                    try {
                        // A requested permission the system does not know, such as one defined by
                        // an app that is not installed, is skipped.
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissions[i],
                                PackageManager.GET_META_DATA);
                        protectionLevel = permissionInfo.protectionLevel;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        continue;
                    }

                    Log.d("getDangerousPermissions", permissions[i] + "," + protectionLevel);
                    // Only the base level counts because flag bits above it are masked off. For
                    // example, a level of 0x11 gives 0x11 & 0xF = 1, PROTECTION_DANGEROUS, and is
                    // kept, while a signature level of 2 is skipped.
                    if ((protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                        continue;
                    }
                    dangerousPermissions.add(permissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return dangerousPermissions.toArray(new String[dangerousPermissions.size()]);
    }

    /**
     * Returns true only when every given permission is granted, and true for an empty array. Each
     * missing permission is appended to exactly one caller-supplied list: rationalePermissions
     * when the system would show a rationale, otherwise disabledPermissions, which holds both
     * never-asked and permanently denied ones. Example: with CAMERA granted and RECORD_AUDIO
     * needing a rationale, the rationale list gets [RECORD_AUDIO] and false is returned.
     */
    public static boolean  checkPermissions(final Activity activity, String[] permissions , final ArrayList<String> disabledPermissions, ArrayList<String> rationalePermissions) {
        final List<String> neededPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            int checkSelfPermission = PackageManager.PERMISSION_DENIED;
            try {
                // A RuntimeException from the check aborts with false, leaving the lists filled
                // only up to that permission.
                checkSelfPermission = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Log.e(TAG, "checkPermissions RuntimeException:" + e.getMessage());
                return false;
            }

            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    rationalePermissions.add(permission);
                } else {
                    disabledPermissions.add(permission);
                }
                neededPermissions.add(permission);
            }
        }
        return neededPermissions.size() == 0;
    }


    /**
     * 检查是否拥有指定的权限
     */
    public static boolean checkPermission(Activity activity,
                                          String permission) {
        // A RuntimeException from the check is treated as not granted.
        int checkSelfPermission = PackageManager.PERMISSION_DENIED;
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(activity, permission);
        } catch (RuntimeException e) {
            Log.e(TAG, "checkPermission RuntimeException:" + e.getMessage());
            return false;
        }

        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Sends one system request with CODE_MULTI_PERMISSION for just the permissions not yet
     * granted, so three names with one missing give a one-element request; if none is missing,
     * grant is called synchronously. A permission whose check throws is left out rather than
     * aborting, so it is not requested and does not stop grant from firing.
     */
    public static void requestPermissions(Activity activity, String[] permission , PermissionGrant grant ){
        List<String> permissionList = new ArrayList<String>();
        for (String per : permission) {
            int checkSelfPermission = PackageManager.PERMISSION_DENIED;
            try {
                checkSelfPermission = ActivityCompat.checkSelfPermission(activity, per);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(per);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "requestPermissions RuntimeException:" + e.getMessage());
            }
        }

        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), CODE_MULTI_PERMISSION);
        }else {
            grant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }
    }

    @SuppressLint("NewApi")
    public static boolean HasUserAuthorizedPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // 6.0才用动态权限
        } else {
            // A null activity counts as not granted.
            if (activity == null) {
                return false;
            } else {
                int perm = activity.checkSelfPermission(permission);
                if (perm == PackageManager.PERMISSION_GRANTED) {
                    return true; // 已授权
                } else {
                    return false; // 没有探测到授权，不能默认为授权（不能没有打电话权限，却进行打电话）
                }
            }
        }
    }

    /**
     * 是否应向用户说明申请该权限的原因，6.0以下恒为false
     */
    @SuppressLint("NewApi")
    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false; // 6.0才用动态权限
        } else {
            if (activity == null) {
                return false;
            } else {
                return activity.shouldShowRequestPermissionRationale(permission);
            }
        }
    }

    /**
     * 请求用户给与权限的入口封装
     */
    public static void RequestUserPermission(Activity activity, String permissionName, final IPermissionGrantCallback iPermissionGrantCallback) {
        String[] permissionNames = new String[1];
        permissionNames[0] = permissionName;
        RequestUserPermissions(activity, permissionNames, iPermissionGrantCallback);
    }

    /**
     * 请求用户给与权限的入口封装
     */
    public static void RequestUserPermissions(Activity activity, String[] permissionNames, final IPermissionGrantCallback iPermissionGrantCallback) {
        // Below 6.0 it returns without ever calling the callback, so a caller must not wait for it
        // there; a null or empty name array also does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // 申请权限
        if (permissionNames != null && permissionNames.length != 0) {
            // Only one PermissionFragment can be pending under this tag; a call made while one is
            // still attached is dropped and its callback never runs.
            final String tag = "fragmentTag";
            //只有 fragment 不存在时，才走下面的逻辑申请权限
            if (activity.getFragmentManager().findFragmentByTag(tag) == null) {
                Fragment permissionFragment = new PermissionFragment(iPermissionGrantCallback);
                Bundle bundle = new Bundle();
                bundle.putStringArray(PermissionFragment.REQUEST_PERMISSION_NAMES, permissionNames);
                permissionFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                fragmentTransaction.add(permissionFragment, tag);
                // The transaction commits asynchronously, and the fragment's onCreate then sends
                // the request.
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * 打开应用详情设置页，方便用户设置权限
     */
    public static void ShowAppDetailSettings(Activity activity) {
        // 注意 SDK 2.3以上，先简单支持下
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Opens this app's page through a package: URI; the app-details settings action exists
            // from API 9, so on older versions nothing happens.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the system's localized label for the permission, or the raw permission name when the
     * permission is unknown, its label cannot be loaded, or any other exception occurs.
     */
    public static String GetPermissionLabel(Activity activity, String permission) {
        String label =  permission;
        try {
            PackageManager packageManager = activity.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            label = activity.getString(permissionInfo.labelRes);
            if(label != null) return label;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return permission;
    }
}

/*
 * Acts as a launch screen that shows a splash image and, on Android 6.0 and later, takes the user
 * through runtime permissions before opening AndroidPlugin. onCreate either starts AndroidPlugin
 * at once or shows a dialog listing the app's dangerous permissions. Accepting that dialog checks
 * and requests them through PermissionUtils, and the system's answer comes back to
 * onRequestPermissionsResult. A SharedPreferences flag, stored when a request is sent, makes later
 * launches skip the dialog and go straight on. The flow ends either in StartMainActivity, which
 * replaces this screen, or in finishing the activity and exiting the process.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.tools.Utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class FakeMainActivity extends Activity {
	public static final String TAG = "FakeMainActivity";
	/**
	 * Maps a permission name to the text shown for it after a denial; a permission without an
	 * entry is shown by its system label, or by its raw name if the label cannot be loaded.
	 */
	private HashMap<String, String> permissionsHint;
	private LinearLayout layout;
	public FakeMainActivity() {
		permissionsHint = new HashMap<String, String>();
	}

    /**
     * PermissionUtils.requestPermissions calls this only when no permission is still missing, so
     * no system dialog appears and the CODE_MULTI_PERMISSION case moves on to AndroidPlugin
     * directly; when a request is sent instead, the answer arrives in onRequestPermissionsResult.
     */
    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_MULTI_PERMISSION:
                    StartMainActivity();
                    break;
            }
        }
    };

	/**
	 * Builds the view once and caches it in layout: a full-screen vertical layout on white holding
	 * the splash, decoded as ARGB_8888 from the app's assets. If the asset is missing or
	 * unreadable, the exception is only logged and the plain white layout is returned.
	 */
	private View GetContentView() {
		if (layout != null) {
			return layout;
		}
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParam);
		layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		// Load splash from bin/Data
		try {
			InputStream is = getAssets().open("bin/Data/splash.png");
			BitmapFactory.Options opt=new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap= BitmapFactory.decodeStream(is, null, opt);
			is.close();
			ImageView view = new ImageView(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setImageBitmap(bitmap);
			// FIT_XY stretches the image to the view's size without keeping its aspect ratio.
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(view);
		} catch (Exception e) {
			Log.v(TAG, "Exception while load splash:"+e.toString());
		}
		return layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(GetContentView());
		// Below Android 6.0 permissions are granted at install, so the dialog is skipped; from 6.0
		// on it shows only while the stored flag is still false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getPermissionDialogHasBeenShown()){
			ShowDangerousPermissionMessage();
		}else{
			StartMainActivity();
		}
	}

    /**
     * Lists the label of each dangerous permission the manifest requests under a localized
     * heading. The dialog cannot be cancelled, so the user must choose: the positive button goes
     * on to request the permissions, and the negative one finishes the activity and ends the
     * process.
     */
    private void ShowDangerousPermissionMessage(){
        String[] dangerousPermissions = PermissionUtils.getDangerousPermissions(this);
        StringBuilder message = new StringBuilder();
        message.append(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_TEXT")).append("\n");
        final PackageManager packageManager = getPackageManager();
        // Permissions the package manager does not know, or whose label is not in this app's
        // resources, are left out of the message.
        for (String permission : dangerousPermissions) {
            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                String label =  getString(permissionInfo.labelRes);
                message.append(label).append("\n");
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        String title =Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_TITLE");
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_ENTER_BUTTON"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                RequirePermission();
            }
        }).setNegativeButton(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_SETTING_BUTTON"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                System.exit(0);
            }
        }).setCancelable(false).show();
    }

    /**
     * Requests only when some dangerous permission is still missing; otherwise AndroidPlugin
     * starts at once. The flag is stored as soon as the request is sent, before the user answers,
     * so later launches skip the explanation dialog even if the user denies.
     */
    private void RequirePermission(){
        ArrayList<String> disabledPermissions = new ArrayList<String>();
        ArrayList<String> rationalePermissions = new ArrayList<String>();
        String[] dangerousPermissions = PermissionUtils.getDangerousPermissions(this);
        boolean hasAllowPermission = PermissionUtils.checkPermissions(this, dangerousPermissions , disabledPermissions, rationalePermissions);
        if(!hasAllowPermission) {
            PermissionUtils.requestPermissions(this, dangerousPermissions, mPermissionGrant);
            setPermissionDialogHasBeenShown(true);
        }else{
            StartMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the CODE_MULTI_PERMISSION request sent by PermissionUtils.requestPermissions is
        // handled; other codes are ignored.
        if (requestCode == PermissionUtils.CODE_MULTI_PERMISSION) {
            ArrayList<String> deniedPermission = new ArrayList<String>();
            // The arrays are paired by index, so permissions [CAMERA, RECORD_AUDIO] with
            // grantResults [0, -1] leave only RECORD_AUDIO in the denied list, since
            // PERMISSION_GRANTED is 0.
            if(permissions.length !=0 ) {
                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermission.add(permissions[i]);
                    }
                }
            }else{
                // An empty result, which the system delivers when the request is interrupted,
                // carries no answers, so the current state is checked again and every permission
                // still missing counts as denied.
                ArrayList<String> disabledPermissions = new ArrayList<String>();
                ArrayList<String> rationalePermissions = new ArrayList<String>();
                String[] dangerousPermissions = PermissionUtils.getDangerousPermissions(this);
                boolean hasAllowPermission = PermissionUtils.checkPermissions(this, dangerousPermissions , disabledPermissions, rationalePermissions);
                if(!hasAllowPermission) {
                    deniedPermission.addAll(disabledPermissions);
                    deniedPermission.addAll(rationalePermissions);
                }
            }

            if(deniedPermission.size() > 0){
                // A set makes permissions that share the same hint or label appear once; its
                // iteration order, and so the order of the lines, is not defined.
                HashSet<String> hintSet = new HashSet<String>();
                for (int i = 0; i < deniedPermission.size(); i++) {
                    String permission = deniedPermission.get(i);
                    if(permissionsHint.containsKey(permission)){
                        String hint = permissionsHint.get(permission);
                        hintSet.add(hint);
                    }else{
                        try {
                            final PackageManager packageManager = getPackageManager();
                            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                            String label =  getString(permissionInfo.labelRes);
                            // If the label lookup throws, the raw permission name is shown
                            // instead.
                            if(label != null){
                                permission = label;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        hintSet.add(permission);
                    }
                }
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_TEXT")).append("\n");
                for(String msg : hintSet){
                    messageBuilder.append(msg).append("\n");
                }

                ShowHint(this, Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_TITLE"), messageBuilder.toString());
            }else{
                StartMainActivity();
            }
        }
    }

    /**
     * finish takes this screen off the task, so going back from AndroidPlugin does not return to
     * the splash.
     */
    private  void StartMainActivity() {
        startActivity(new Intent(this, AndroidPlugin.class));
        finish();
    }
    /**
     * Shown after a denial and not cancelable. The positive button continues to AndroidPlugin
     * despite the denial; the negative one opens this app's page in system settings so the user
     * can grant permissions there, then finishes and exits the process.
     */
    private void ShowHint(final Activity activity, String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_ENTER_BUTTON"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        StartMainActivity();
                    }
                }).setNegativeButton(Utility.getString(this, "PERMISSIONS_NEEDED_CONFIRM_SETTING_BUTTON"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The app-details settings action exists from API 9; on older versions only the
                // exit happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                }

                finish();
                System.exit(0);
            }
        })
                .setCancelable(false).create().show();
    }

    /**
     * Reads the flag from the private preferences file "data"; it defaults to false, so a first
     * launch on 6.0 or later shows the dialog.
     */
    private boolean getPermissionDialogHasBeenShown(){
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        return preferences.getBoolean("permission_dialog_been_shown", false);
    }

    private void setPermissionDialogHasBeenShown(boolean hasBeenShown){
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("permission_dialog_been_shown", hasBeenShown);
        // commit writes synchronously, so the flag is stored before the system permission dialog
        // appears.
        editor.commit();
    }
}

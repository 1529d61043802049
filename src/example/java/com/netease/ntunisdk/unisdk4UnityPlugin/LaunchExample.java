package com.netease.ntunisdk.unisdk4UnityPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, run in Robolectric: it plays Android launching the app (and a user answering
 * the permission dialogs), then Unity calling AndroidPlugin.init(), and prints what each screen shows
 * and the messages Unity receives. Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    /** The manifest's platform permissions, each with the framework string that labels it. */
    private static final String[][] PLATFORM = {
            {"android.permission.CAMERA", "permlab_camera"},
            {"android.permission.RECORD_AUDIO", "permlab_recordAudio"},
            {"android.permission.READ_EXTERNAL_STORAGE", "permlab_sdcardRead"},
            {"android.permission.WRITE_EXTERNAL_STORAGE", "permlab_sdcardWrite"},
            {"android.permission.INTERNET", "permlab_createNetworkSockets"}};

    @Test
    public void launch() {
        // The device: its platform permissions, labelled as the framework labels them.
        for (String[] permission : PLATFORM) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission[0];
            info.protectionLevel = permission[0].endsWith("INTERNET")
                    ? PermissionInfo.PROTECTION_NORMAL : PermissionInfo.PROTECTION_DANGEROUS;
            info.labelRes = Resources.getSystem().getIdentifier(permission[1], "string", "android");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FakeMainActivity splash = Robolectric.buildActivity(FakeMainActivity.class, launcher).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        System.out.println("[screen] splash, splash image shown: " + (((ViewGroup) root).getChildAt(0) instanceof ImageView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print(dialog);

        // The user taps Enter, then allows the camera and microphone and denies storage.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            answers[i] = asked[i].contains("STORAGE") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (answers[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(splash.getApplication()).grantPermissions(asked[i]);
            }
        }
        System.out.println("[system] permission request: " + String.join(", ", asked));
        splash.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, asked, answers);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        print(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[screen] splash finishing: " + splash.isFinishing());

        // Android starts the main activity the splash asked for; Unity's script then calls init().
        Intent next = shadowOf(splash).getNextStartedActivity();
        AndroidPlugin main = Robolectric.buildActivity(AndroidPlugin.class, next).setup().get();
        System.out.println("[screen] " + main.getClass().getSimpleName() + " is Unity's activity: " + (UnityPlayer.currentActivity == main));
        AndroidPlugin.init();
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("[unity] " + item.msg);
        }
    }

    private static void print(AlertDialog dialog) {
        ShadowAlertDialog shown = shadowOf(dialog);
        System.out.println("[screen] dialog \"" + shown.getTitle() + "\"\n" + shown.getMessage()
                + "[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}

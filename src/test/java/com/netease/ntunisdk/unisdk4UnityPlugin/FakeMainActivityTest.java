/*
 * Robolectric tests for FakeMainActivity's launch flow, as the assertions expect it: a white
 * layout with an image, a dialog that lists the labels of the missing dangerous permissions, a
 * request on the positive button, a hint for denied permissions, and a negative button that exits
 * the process. Each test launches the activity, idles the main looper so posted dialogs show, and
 * then clicks buttons or feeds onRequestPermissionsResult. It then checks the next started intent,
 * whether the activity is finishing, and the "permission_dialog_been_shown" flag in the "data"
 * preferences. device() declares camera and record audio before every test, and allowExit undoes
 * exitThrows after it.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import static com.netease.ntunisdk.unisdk4UnityPlugin.PermissionUtilsTest.declarePlatformPermission;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class FakeMainActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * The codes onRequestPermissionsResult carries: 0 for granted and -1 for denied.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** Turns System.exit into a SecurityException, so that the test JVM goes on. */
    static void exitThrows() {
        // The empty checkPermission overrides let every other check pass, so only exiting is
        // blocked; without them the default checks could refuse ordinary work during the test.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Putting the status in the message lets a test assert "exit 0".
                throw new SecurityException("exit " + status);
            }
        });
    }

    @Before
    public void device() {
        // Built without setup(), so its onCreate never runs; it only reaches the package manager,
        // and the tests rely on activities launched later in the same test seeing these
        // declarations.
        FakeMainActivity any = Robolectric.buildActivity(FakeMainActivity.class).get();
        declarePlatformPermission(any, CAMERA, PermissionInfo.PROTECTION_DANGEROUS, "permlab_camera");
        declarePlatformPermission(any, AUDIO, PermissionInfo.PROTECTION_DANGEROUS, "permlab_recordAudio");
    }

    @After
    public void allowExit() {
        // Removes the manager so that nothing after this test has its exit turned into an
        // exception.
        System.setSecurityManager(null);
    }

    private static FakeMainActivity launch() {
        // setup() takes the activity through create, start and resume, so its startup code runs
        // and may post its dialog.
        return Robolectric.buildActivity(FakeMainActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // Dialogs posted to the main looper only show once it idles; getLatestAlertDialog gives
        // null if no dialog was shown since the last reset.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs any work the button's listener posted, so the assertions that follow see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertStartsPlugin(FakeMainActivity splash) {
        // getNextStartedActivity takes the intent off the queue, so once an earlier call has taken
        // the permission request intent, the plugin start is the next one.
        assertEquals(AndroidPlugin.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static boolean flagStored() {
        // Mode 0 is private, and a missing key reads as false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getBoolean("permission_dialog_been_shown", false);
    }

    @Test
    public void firstLaunchExplainsAsksThenGoesOnAndALaterLaunchSkipsTheDialog() {
        FakeMainActivity splash = launch();
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // Opaque white as ARGB.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) layout.getBackground()).getColor());
        assertTrue(layout.getChildAt(0) instanceof ImageView);

        AlertDialog dialog = dialog();
        // One label per line, each ending in a newline, taken from the framework strings that
        // device() named.
        assertEquals("The game needs these permissions to run:\ntake pictures and videos\nrecord audio\n", message(dialog));
        assertFalse(flagStored());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{CAMERA, AUDIO}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // The flag is stored once the request is made, not when the dialog shows.
        assertTrue(flagStored());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        splash.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[]{CAMERA, AUDIO}, new int[]{GRANTED, GRANTED});
        // Both permissions granted: the activity starts AndroidPlugin and finishes, and the
        // request intent was already taken off the queue by the check above.
        assertStartsPlugin(splash);

        // Clears the latest dialog, so a null below means the second launch showed none, rather
        // than the first dialog being found again.
        ShadowAlertDialog.reset();
        // The flag stays in the application's preferences, so this launch goes straight to the
        // plugin.
        FakeMainActivity later = launch();
        assertNull(dialog());
        assertStartsPlugin(later);
    }

    @Test
    public void aPermissionWithoutALabelIsLeftOutOfTheMessage() {
        FakeMainActivity any = Robolectric.buildActivity(FakeMainActivity.class).get();
        // getIdentifier gives 0 for a name that is not a framework string, so this permission has
        // no label, and the message is expected to stay as in the first test.
        declarePlatformPermission(any, Manifest.permission.READ_EXTERNAL_STORAGE, PermissionInfo.PROTECTION_DANGEROUS, "no_label");
        launch();
        assertEquals("The game needs these permissions to run:\ntake pictures and videos\nrecord audio\n", message(dialog()));
    }

    @Test
    public void everythingAlreadyGrantedGoesOnWithoutStoringTheFlag() {
        // With nothing missing, the positive button goes on at once, and the flag is expected to
        // stay unset because no request was made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, AUDIO);
        FakeMainActivity splash = launch();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertStartsPlugin(splash);
        assertFalse(flagStored());
    }

    @Test
    public void deniedPermissionsAreHintedOnceEachAndEnterStillGoesOn() {
        FakeMainActivity splash = launch();
        // The input holds a duplicate, a granted entry and a name the device does not know; the
        // hint should list camera once, show the unknown name as it stands, and leave out the
        // granted permission.
        splash.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION,
                new String[]{CAMERA, AUDIO, "x.UNKNOWN", CAMERA}, new int[]{DENIED, GRANTED, DENIED, DENIED});
        AlertDialog hint = dialog();
        String text = message(hint);
        assertTrue(text.startsWith("The game needs these permissions to run:\n"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
        // "a X b" split on X gives 2 pieces, which is one occurrence.
        assertEquals(1, text.split("take pictures and videos", -1).length - 1);
        assertTrue(text.contains("\nx.UNKNOWN\n"));
        assertFalse(text.contains("record audio"));
        click(hint, AlertDialog.BUTTON_POSITIVE);
        assertStartsPlugin(splash);
    }

    @Test
    public void anInterruptedRequestReadsThePermissionsAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        FakeMainActivity splash = launch();
        // Empty arrays are what Android delivers when the request is interrupted; audio was
        // granted beforehand, so a hint that lists only camera shows the state was read again.
        splash.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[0], new int[0]);
        String text = message(dialog());
        assertTrue(text.contains("take pictures and videos"));
        assertFalse(text.contains("record audio"));
    }

    @Test
    public void settingsExitTheProcess() {
        FakeMainActivity splash = launch();
        // From here on System.exit throws, and the manager stays in place until allowExit runs,
        // which covers the second launch as well.
        exitThrows();
        try {
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            fail("expected the process to exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        }
        assertTrue(splash.isFinishing());
        // On the first dialog, the negative button starts nothing before it exits.
        assertNull(shadowOf(splash).getNextStartedActivity());

        FakeMainActivity again = launch();
        // A denial brings up the hint dialog, whose negative button is expected to open the app's
        // settings before exiting.
        again.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[]{CAMERA}, new int[]{DENIED});
        try {
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            fail("expected the process to exit");
        } catch (SecurityException expected) {
            // The settings intent was queued before the exit threw, so it is still there to read.
            Intent settings = shadowOf(again).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        }
    }
}

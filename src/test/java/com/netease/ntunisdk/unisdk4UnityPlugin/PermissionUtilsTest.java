/*
 * Robolectric tests for PermissionUtils that cover several areas. The first is direct requests
 * that go through the activity and hand a request code back to a PermissionGrant when nothing is
 * missing. Others are checks that sort missing permissions by whether a rationale is due, and the
 * reading of dangerous permissions and their labels from the package manager. Requests routed
 * through a single fragment tagged "fragmentTag" are tested too, as is the app-details settings
 * intent. declarePlatformPermission is shared with FakeMainActivityTest to fill the device's
 * permission table. Each test gets a freshly set up activity and an empty grants list.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private Activity activity;
    private final List<Integer> grants = new ArrayList<>();
    /**
     * Records each request code handed back; a list equal to [8] means a single call with code 8.
     */
    private final PermissionUtils.PermissionGrant grant = grants::add;

    /** Plays the device: a permission in its table, with the framework string that labels it. */
    static void declarePlatformPermission(Activity activity, String name, int protectionLevel, String label) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.protectionLevel = protectionLevel;
        // getIdentifier gives 0 when the name is not a framework string, which leaves the
        // permission without a label.
        info.labelRes = Resources.getSystem().getIdentifier(label, "string", "android");
        // Adds the permission to the shadow package manager, where permission info lookups find
        // it.
        shadowOf(activity.getPackageManager()).addPermissionInfo(info);
    }

    @Before
    public void setUp() {
        // A created and resumed activity for each test; no permission is granted until a test
        // grants it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestAsksOnlyForWhatIsMissing() {
        // Camera is not granted yet, so a request goes out with code 7 and grant is not called.
        PermissionUtils.requestPermission(activity, CAMERA, 7, grant);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(grants.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionUtils.requestPermission(activity, CAMERA, 8, grant);
        // Once the permission is granted, no request is made and grant receives the caller's code.
        assertEquals(Arrays.asList(8), grants);

        PermissionUtils.requestPermissions(activity, new String[]{CAMERA, AUDIO}, grant);
        // Only the missing audio permission is requested, under the shared multi-permission code,
        // and grant stays uncalled while anything is missing.
        assertArrayEquals(new String[]{AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PermissionUtils.CODE_MULTI_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, grants.size());

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        PermissionUtils.requestPermissions(activity, new String[]{CAMERA, AUDIO}, grant);
        // With both granted, grant receives the multi-permission code.
        assertEquals(Arrays.asList(8, PermissionUtils.CODE_MULTI_PERMISSION), grants);
    }

    @Test
    public void checksSplitTheMissingByRationale() {
        // Only audio should show a rationale; camera reads as not needing one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        ArrayList<String> disabled = new ArrayList<>();
        ArrayList<String> rationale = new ArrayList<>();
        // Missing permissions are sorted, camera without a rationale into disabled and audio with
        // one into rationale, and the result is false while any permission is missing.
        assertFalse(PermissionUtils.checkPermissions(activity, new String[]{CAMERA, AUDIO}, disabled, rationale));
        assertEquals(Arrays.asList(CAMERA), disabled);
        assertEquals(Arrays.asList(AUDIO), rationale);
        // An empty array leaves nothing missing, so the result is true.
        assertTrue(PermissionUtils.checkPermissions(activity, new String[0], disabled, rationale));

        assertFalse(PermissionUtils.checkPermission(activity, CAMERA));
        assertFalse(PermissionUtils.HasUserAuthorizedPermission(activity, CAMERA));
        // A null activity gives false instead of throwing.
        assertFalse(PermissionUtils.HasUserAuthorizedPermission(null, CAMERA));
        assertTrue(PermissionUtils.ShouldShowRequestPermissionRationale(activity, AUDIO));
        assertFalse(PermissionUtils.ShouldShowRequestPermissionRationale(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionUtils.checkPermission(activity, CAMERA));
        assertTrue(PermissionUtils.HasUserAuthorizedPermission(activity, CAMERA));
    }

    @Test
    public void dangerousPermissionsComeFromTheManifestWithTheLevelMasked() {
        // Camera also carries the instant flag bit, but it still counts as dangerous because only
        // the base level is compared; the normal internet permission is left out.
        declarePlatformPermission(activity, CAMERA, PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT, "permlab_camera");
        declarePlatformPermission(activity, AUDIO, PermissionInfo.PROTECTION_DANGEROUS, "permlab_recordAudio");
        declarePlatformPermission(activity, Manifest.permission.INTERNET, PermissionInfo.PROTECTION_NORMAL, "permlab_createNetworkSockets");
        assertArrayEquals(new String[]{CAMERA, AUDIO}, PermissionUtils.getDangerousPermissions(activity));

        assertEquals("take pictures and videos", PermissionUtils.GetPermissionLabel(activity, CAMERA));
        // An unknown permission falls back to its own name as its label.
        assertEquals("no.such.PERMISSION", PermissionUtils.GetPermissionLabel(activity, "no.such.PERMISSION"));
    }

    @Test
    public void userRequestGoesThroughOneFragment() {
        final List<String> each = new ArrayList<>();
        final List<String> multi = new ArrayList<>();
        // Each per-permission result is logged as name=code, and the multi-permission result
        // records how many per-permission results came before it.
        PermissionUtils.IMultiPermissionGrantCallback callback = new PermissionUtils.IMultiPermissionGrantCallback() {
            @Override
            public void onPermissionGrantedResult(String permission, int result) {
                each.add(permission + "=" + result);
            }

            @Override
            public void onMultiPermissionGrantedResult(String[] permissions, int[] results) {
                multi.add(permissions.length + " after " + each.size());
            }
        };
        PermissionUtils.RequestUserPermission(activity, CAMERA, callback);
        // The fragment is added by a commit, which only takes effect once pending transactions
        // run.
        activity.getFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("fragmentTag");
        assertNotNull(fragment);
        // The fragment's request shows up as an intent started for result that carries the
        // permission names.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{CAMERA}, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        PermissionUtils.RequestUserPermissions(activity, new String[]{AUDIO}, callback);
        activity.getFragmentManager().executePendingTransactions();
        // While a request is pending, the second call reuses the same fragment.
        assertEquals("a second request adds no fragment", 1, activity.getFragmentManager().getFragments().size());

        // One result answers both requests, with -1 for denied and 0 for granted, in array order.
        // This gives "=-1" for camera and "=0" for audio, and the multi-permission callback comes
        // once after both per-permission calls, hence "2 after 2".
        fragment.onRequestPermissionsResult(PermissionFragment.REQUEST_CODE, new String[]{CAMERA, AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(Arrays.asList(CAMERA + "=-1", AUDIO + "=0"), each);
        assertEquals(Arrays.asList("2 after 2"), multi);
        // The fragment removes itself once the results are in.
        assertNull(activity.getFragmentManager().findFragmentByTag("fragmentTag"));
    }

    @Test
    public void aPendingRequestSurvivesARotation() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        PermissionUtils.RequestUserPermission(screen.get(), CAMERA, (permission, result) -> grants.add(result));
        screen.get().getFragmentManager().executePendingTransactions();
        // recreate destroys and rebuilds the activity, and the fragment manager brings the
        // fragment back under its tag.
        screen.recreate();
        Fragment fragment = screen.get().getFragmentManager().findFragmentByTag("fragmentTag");
        fragment.onRequestPermissionsResult(PermissionFragment.REQUEST_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.get().getFragmentManager().executePendingTransactions();
        // The restored fragment still handles the result and then removes itself.
        assertNull(screen.get().getFragmentManager().findFragmentByTag("fragmentTag"));
    }

    @Test
    public void appDetailSettingsOpenForThisPackage() {
        PermissionUtils.ShowAppDetailSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by this app's package name.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}

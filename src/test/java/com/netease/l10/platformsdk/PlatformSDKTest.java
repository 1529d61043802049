/*
 * Checks the PlatformSDK static helpers for the notch, CPU name, screen metrics, cutout,
 * content-provider reads, brightness and clipboard. The device is simulated through Robolectric
 * settings, system property overrides, package features and a test content provider. Calls that
 * change the window or the clipboard are checked only after the main looper is idled, because
 * their effect runs there.
 */
package com.netease.l10.platformsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {

    /** Plays a device's content provider: two rows under "name", or none for "/empty". */
    public static class RowsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Offers only a column called "name", which is the column the test asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
            // Any path except "/empty" returns "first" then "last", so the caller's choice of row
            // shows in its result.
            if (!uri.getPath().equals("/empty")) {
                cursor.addRow(new Object[]{"first"});
                cursor.addRow(new Object[]{"last"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity activity() {
        // Builds a fresh, fully set-up activity for each call, so window attributes changed in one
        // test are not shared with another.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void notchSwitchAndNotchByBrand() {
        Activity activity = activity();
        // Both settings are still unset, so the switch reads as closed.
        assertFalse(PlatformSDK.isHideNotchSwitchOpen(activity, "huawei"));
        // The switch is read from these two settings, and both are set before the brand checks
        // below.
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        Settings.Global.putInt(activity.getContentResolver(), "force_black", 1);
        assertTrue(PlatformSDK.isHideNotchSwitchOpen(activity, "huawei"));
        assertTrue(PlatformSDK.isHideNotchSwitchOpen(activity, "xiaomi"));
        assertFalse("brands are matched in lower case", PlatformSDK.isHideNotchSwitchOpen(activity, "HUAWEI"));
        // A null activity gives false instead of throwing.
        assertFalse(PlatformSDK.isHideNotchSwitchOpen(null, "huawei"));

        // A value of 1 marks a notch for the brand that reads this property; other brands ignore
        // it.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(PlatformSDK.hasNotchInScreen(activity, "xiaomi"));
        assertFalse(PlatformSDK.hasNotchInScreen(activity, "oppo"));
        assertFalse("no vendor class on this device", PlatformSDK.hasNotchInScreen(activity, "huawei"));

        // This brand needs both the package feature and the property: the feature reports the
        // notch and the property carries its bounds.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ShadowSystemProperties.override("com.oppo.feature.screen.heteromorphism", "[120,0:960,80]]");
        assertTrue(PlatformSDK.hasNotchInScreen(activity, "oppo"));
        // The bounds parse as left 120, top 0, right 960 and bottom 80. The size is therefore 960
        // − 120 = 840 wide and 80 − 0 = 80 high.
        assertArrayEquals(new int[]{840, 80}, PlatformSDK.getNotchSize(activity, "oppo"));
        ShadowSystemProperties.override("com.oppo.feature.screen.heteromorphism", "junk");
        // An unparsable property gives {0, 0}, and so does each of the cases below.
        assertArrayEquals(new int[]{0, 0}, PlatformSDK.getNotchSize(activity, "oppo"));
        assertArrayEquals(new int[]{0, 0}, PlatformSDK.getNotchSize(activity, "huawei"));
        assertArrayEquals(new int[]{0, 0}, PlatformSDK.getNotchSize(activity, "lenovo"));
        assertArrayEquals(new int[]{0, 0}, PlatformSDK.getNotchSize(null, "oppo"));
    }

    @Test
    public void cpuNameFallsBackThroughItsSources() throws Exception {
        boolean fileNamesIt = false;
        // Reads the host's cpuinfo to learn whether a hardware line carries a value after the
        // colon. That decides which branch of the fallback this run can test.
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            fileNamesIt |= line.toLowerCase().contains("hardware") && line.split(":\\s+", 2).length > 1;
        }
        String[] name = PlatformSDK.getCPUName();
        if (fileNamesIt) {
            assertEquals("/proc/cpuinfo", name[1]);
        } else {
            // Without such a line, the name falls back to Build.HARDWARE, paired with that source
            // name.
            assertArrayEquals(new String[]{android.os.Build.HARDWARE, "Build.HARDWARE"}, name);
            // Adding a key returns true the first time and false for a duplicate.
            assertTrue(PlatformSDK.addCPUIndentifyKey("ro.test.chip"));
            assertFalse(PlatformSDK.addCPUIndentifyKey("ro.test.chip"));
            ShadowSystemProperties.override("ro.test.chip", "chip-x");
            // An added key whose property has a value supplies the name and reports itself as the
            // source.
            assertArrayEquals(new String[]{"chip-x", "ro.test.chip"}, PlatformSDK.getCPUName());
            ShadowSystemProperties.override("ro.chipname", "chip-y");
            assertArrayEquals("built-in keys come first", new String[]{"chip-y", "ro.chipname"}, PlatformSDK.getCPUName());
            ShadowSystemProperties.override("ro.chipname", "");
        }
        // In the file branch the key was never added, so only that case allows false here; the
        // second removal finds nothing to remove.
        assertTrue(PlatformSDK.removeCPUIndentifyKey("ro.test.chip") || fileNamesIt);
        assertFalse(PlatformSDK.removeCPUIndentifyKey("ro.test.chip"));
        // The full info text begins with the file's first line.
        assertTrue(PlatformSDK.getCPUInfo().startsWith(Files.readAllLines(Paths.get("/proc/cpuinfo")).get(0)));
        ShadowSystemProperties.override("ro.test.other", "v");
        assertEquals("v", PlatformSDK.getSystemProperty("ro.test.other"));
    }

    @Test
    public void screenMetricsAndCutout() {
        Activity activity = activity();
        assertTrue(PlatformSDK.getStatusBarHeight(activity) > 0);
        // The default simulated display has no cutout, so both cutout arrays are empty.
        assertFalse(PlatformSDK.hasCutout(activity));
        assertEquals(0, PlatformSDK.getSafeInsets(activity).length);
        assertEquals(0, PlatformSDK.getBoundingRects(activity).length);
        assertFalse(PlatformSDK.hasCutout(null));
        // Created but not started or resumed, so its window has no insets yet.
        Activity detached = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse("no insets before the window is attached", PlatformSDK.hasCutout(detached));
        assertEquals(0, PlatformSDK.getSafeInsets(detached).length);
        assertEquals(0, PlatformSDK.getBoundingRects(detached).length);
    }

    @Test
    public void contentProviderColumnKeepsTheLastRow() {
        // Registers the provider under the authority that the URIs below use.
        Robolectric.buildContentProvider(RowsProvider.class).create("com.example.rows");
        Activity activity = activity();
        // With two rows, the last value wins; with no rows, the result is the empty string.
        assertEquals("last", PlatformSDK.GetDataFromContentProvider(activity, "content://com.example.rows/all", "name"));
        assertEquals("", PlatformSDK.GetDataFromContentProvider(activity, "content://com.example.rows/empty", "name"));
    }

    @Test
    public void brightnessIsClampedAndRestored() {
        Activity activity = activity();
        PlatformSDK.SetScreenBrightness(activity, 1.5f);
        // The brightness change runs on the main looper, so the attribute is read only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        // 1.5 is clamped to the upper bound of 1.0, and below -3 is clamped to the lower bound of
        // 0.01.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        PlatformSDK.SetScreenBrightness(activity, -3f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        PlatformSDK.RestoreScreenBrightness(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring writes -1, the window value that hands brightness back to the system setting.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void clipboardText() {
        Activity activity = activity();
        PlatformSDK.SetClipboardText(activity, "copied");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text lands as the first item of the primary clip.
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

/*
 * Exercises AndroidPlugin, the Unity activity, under Robolectric. It covers start-up, the
 * forwarding of lifecycle, result and memory events, and the image, video, gallery, scanner and
 * text-review helpers the game calls. Native start-up is taken over by the NativeStartUp shadow
 * and the media store by MediaProvider. Pickers and croppers are answered by handing results to
 * the activity through its shadow. What the plugin tells Unity is read from UnityPlayer's log tag
 * as "Object.Method(argument)" strings; other components are checked through their own tags.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import static com.netease.ntunisdk.unisdk4UnityPlugin.FakeMainActivityTest.exitThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.netease.l10.Boostrap;
import com.netease.push.utils.NotifyMessage;
import com.netease.tools.CommonUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidPluginTest.NativeStartUp.class)
public class AndroidPluginTest {
    private ActivityController<AndroidPlugin> controller;
    private AndroidPlugin plugin;

    /** Plays the game's native start-up: records the folders it is given, and Unity's activity then. */
    @Implements(Boostrap.class)
    public static class NativeStartUp {
        /**
         * Holds the files folder, the external files folder and Unity's current activity at the
         * moment of the call, separated by spaces.
         */
        static String calledWith;

        @Implementation
        protected static void InitNativeLibBeforeUnityPlay(String filesDir, String externalFilesDir) {
            // Reading currentActivity here shows whether the plugin had set it before native
            // start-up; start() nulls it first, so the reading reflects this launch.
            calledWith = filesDir + " " + externalFilesDir + " " + UnityPlayer.currentActivity;
        }
    }

    /** Plays the media store: every item's DATA column names the file given by the uri's last segment. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{Uri.decode(uri.getLastPathSegment())});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() {
        // Cleared so that the start-up test can show the plugin sets it itself.
        UnityPlayer.currentActivity = null;
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
        plugin = controller.get();
    }

    @After
    public void allowExit() {
        // Removes any JVM security manager a test installed, so it does not carry over to the next
        // test.
        System.setSecurityManager(null);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> unity() {
        return logs(UnityPlayer.TAG);
    }

    private static File image(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank ARGB bitmap of width by height pixels, compressed at quality 90 in
            // the given format.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private ShadowActivity.IntentForResult picked(Uri uri) {
        ShadowActivity.IntentForResult pick = shadowOf(plugin).getNextStartedActivityForResult();
        // Delivers RESULT_OK to the pending pick; with a null uri the data intent is null, and the
        // plugin must treat that as a failed pick. The request is returned so its code can be
        // checked.
        shadowOf(plugin).receiveResult(pick.intent, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        return pick;
    }

    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only, which fills in width, height and MIME type without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void startMakesUnitysActivityStartsPushAndFacebookAndInitRuns() {
        assertTrue(UnityPlayer.currentActivity == plugin);
        // Native start-up receives the files and external files folders, and runs while
        // currentActivity is still null.
        assertEquals("before the Unity player", plugin.getFilesDir() + " " + plugin.getExternalFilesDir(null) + " null", NativeStartUp.calledWith);
        assertTrue(logs("PushManager").containsAll(List.of("init", "service started", "sound true", "vibrate true", "repeat protect true")));
        // The window uses the short-edges cutout mode.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                plugin.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // Sharing is a plain ACTION_SEND addressed to FacebookPlugin.FACEBOOK_PACKAGE, with the
        // link as its text.
        plugin.shareToFacebook("https://game.example/share");
        Intent share = shadowOf(plugin).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(FacebookPlugin.FACEBOOK_PACKAGE, share.getPackage());
        assertEquals("https://game.example/share", share.getStringExtra(Intent.EXTRA_TEXT));

        // Calling init again after start-up must not throw.
        AndroidPlugin.init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lifecycleAndResultsAreHandedOn() {
        controller.pause().resume();
        assertTrue(logs("UniWebViewPlugin").containsAll(List.of("onPause", "onResume")));

        plugin.onRequestPermissionsResult(5, new String[]{"p"}, new int[]{0});
        assertTrue(logs("PushManager").contains("permission result 5"));

        // Delivers a NotifyMessage intent and an unrelated request code 7. Only the screen-record
        // result reaches CommonUtil, once, even when it is cancelled with null data.
        controller.newIntent(new NotifyMessage("t", "m", "e").putTo(new Intent()));
        shadowOf(plugin).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        shadowOf(plugin).callOnActivityResult(CommonUtil.ENUM_RESULT.eResult_ScreenRecord.ordinal(), Activity.RESULT_CANCELED, null);
        assertTrue(logs("UniWebViewPlugin").contains("onActivityResult 4 0"));
        assertEquals(1, logs("CommonUtil").stream().filter(m -> m.startsWith("screen record result")).count());

        // OnScreenSizeChange sends the real display size as height, then width, joined by a
        // semicolon; a 1080 by 2340 real size would send "(2340;1080)".
        controller.configurationChange(new Configuration(plugin.getResources().getConfiguration()));
        Point real = new Point();
        plugin.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertTrue(unity().contains("Main/UIManager.OnScreenSizeChange(" + real.y + ";" + real.x + ")"));
        assertTrue(logs("UniWebViewPlugin").contains("onConfigurationChanged"));

        // TRIM_MEMORY_RUNNING_LOW sends no warning, while RUNNING_CRITICAL and onLowMemory each
        // send one, two in all.
        plugin.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(unity().contains("Main.DidReceiveMemoryWarning()"));
        plugin.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        plugin.onLowMemory();
        assertEquals(2, unity().stream().filter(m -> m.equals("Main.DidReceiveMemoryWarning()")).count());

        // Destroying an activity that is not finishing must leave the process running.
        controller.pause().stop();
        controller.destroy(); // not finishing: the process stays
        // From here an exit is expected to surface as a SecurityException with message "exit 0".
        // This lets the test catch the finishing activity's destroy ending the process with status
        // 0.
        exitThrows();
        ActivityController<AndroidPlugin> finishing = Robolectric.buildActivity(AndroidPlugin.class).setup();
        finishing.get().finish();
        try {
            finishing.pause().stop().destroy();
            fail("expected the process to exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        }
    }

    @Test
    public void avatarIsPickedCroppedAndSaved() throws IOException {
        File dir = new File(plugin.getFilesDir(), "avatars");
        // This variant takes a target folder; the first message to Unity reports that the picker
        // opened.
        plugin.SettingAvaterFormMobileNew("Obj", "Fn", "me.png", dir.getPath());
        assertEquals("Obj.Fn(eResult_Picture)", unity().get(0));
        Uri picked = Uri.fromFile(image(new File(plugin.getFilesDir(), "pick.jpg"), 40, 30, Bitmap.CompressFormat.JPEG));
        assertEquals(CommonUtil.ENUM_RESULT.eResult_Picture.ordinal(), picked(picked).requestCode);

        // After the pick, the plugin asks a cropper for a 900-pixel output of the picked image and
        // names its own output file.
        ShadowActivity.IntentForResult crop = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(900, crop.intent.getIntExtra("outputX", 0));
        // Writes the cropped 900 by 900 JPEG where the crop intent asked, as a cropper would.
        File cropped = image(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 900, 900, Bitmap.CompressFormat.JPEG);
        shadowOf(plugin).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        assertEquals("Obj.Fn(eResult_Success)", unity().get(1));
        // The saved avatar is re-encoded as PNG at 900 pixels wide, and the cropper's output file
        // is deleted.
        File saved = new File(dir, "me.png");
        assertEquals("image/png", size(saved).outMimeType);
        assertEquals(900, size(saved).outWidth);
        assertFalse(cropped.exists());

        // Index 2 holds this call's picker message, so the failure of the cancelled pick lands at
        // index 3.
        plugin.SettingAvaterFormMobile("Obj", "Fn", "again.png");
        picked(null);
        assertEquals("Obj.Fn(eResult_Failed)", unity().get(3));
        // A null object name sends nothing and starts no picker, so the count stays at 4.
        plugin.SettingAvaterFormMobile(null, "Fn", "x.png");
        assertEquals(4, unity().size());
        assertNull(shadowOf(plugin).getNextStartedActivityForResult());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the media store's bitmap takes the size the test gives it
    public void wholeAvatarIsScaledToFit1024x768() throws IOException {
        // Each row gives the source width and height, then the expected saved width and height.
        // The image is scaled by the smaller of 1024/width and 768/height and is not enlarged:
        // 2048x1024 takes 0.5 to 1024x512, 800x1536 takes 768/1536 = 0.5 to 400x768, and 300x200
        // stays as it is.
        int[][] sizes = {{2048, 1024, 1024, 512}, {800, 1536, 400, 768}, {300, 200, 300, 200}};
        for (int[] s : sizes) {
            plugin.SettingTotalAvaterFormMobile("Obj", "Fn", "whole.png");
            Uri uri = Uri.parse("content://media/external/images/media/" + s[0]);
            // Tells Robolectric's bitmap decoder what size to report for this uri.
            ShadowBitmapFactory.provideWidthAndHeightHints(uri, s[0], s[1]);
            picked(uri);
            BitmapFactory.Options saved = size(new File(plugin.getExternalFilesDir(null), "whole.png"));
            assertEquals(s[2] + "x" + s[3], saved.outWidth + "x" + saved.outHeight);
        }
        // Only the first round's messages are checked here.
        assertEquals(List.of("Obj.Fn(eResult_Picture)", "Obj.Fn(eResult_Success)"), unity().subList(0, 2));
    }

    @Test
    public void videoIsCopiedIntoTheGivenFolder() throws IOException {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        File source = new File(plugin.getFilesDir(), "camera/clip.mp4");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        File dir = new File(plugin.getFilesDir(), "videos");

        plugin.GetVideoFromMobile("Obj", "Fn", "copy.mp4", dir.getPath());
        // The picked uri encodes the source path. The plugin reads the DATA column for it and
        // copies the 4-byte file into the given folder under the given name.
        assertEquals(CommonUtil.ENUM_RESULT.eResult_Video.ordinal(), picked(Uri.parse("content://media/video/" + Uri.encode(source.getPath()))).requestCode);
        assertEquals("Obj.Fn(eResult_Success)", unity().get(1));
        assertEquals(4, new File(dir, "copy.mp4").length());

        // A path that does not exist and a cancelled pick both report failure. Each call sends a
        // picker message first, so the results land at indices 1, 3 and 5.
        plugin.GetVideoFromMobile("Obj", "Fn", "none.mp4", dir.getPath());
        picked(Uri.parse("content://media/video/" + Uri.encode("/no/such.mp4")));
        assertEquals("Obj.Fn(eResult_Failed)", unity().get(3));
        plugin.GetVideoFromMobile("Obj", "Fn", "cancelled.mp4", dir.getPath());
        picked(null);
        assertEquals("a cancelled pick fails", "Obj.Fn(eResult_Failed)", unity().get(5));
    }

    @Test
    public void savedToDcimWithTheMimeTypeOfItsSuffix() throws IOException {
        File shot = image(new File(plugin.getFilesDir(), "shot.png"), 10, 10, Bitmap.CompressFormat.PNG);
        ShadowContentResolver resolver = shadowOf(plugin.getContentResolver());
        // The MIME type follows only the last suffix, ignoring case: "a.PNG" gives PNG, while
        // ".jpg", no suffix or ".gif" give JPEG, so "a.png.gif" is JPEG.
        String[][] cases = {{"a.PNG", "image/png"}, {"a.jpg", "image/jpeg"}, {"noSuffix", "image/jpeg"}, {"a.png.gif", "image/jpeg"}};
        for (int i = 0; i < cases.length; i++) {
            plugin.saveToDCIM(shot.getPath(), cases[i][0]);
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(i).getUri());
            assertEquals(cases[i][0], values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            assertEquals(cases[i][1], values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
            // Every row goes to the external images table under DCIM/QianNvPhoto, with the given
            // display name.
            assertEquals("DCIM/QianNvPhoto", values.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        }
        File text = new File(plugin.getFilesDir(), "note.png");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that does not decode as an image adds no row.
        plugin.saveToDCIM(text.getPath(), "note.png");
        assertEquals("no gallery row for an unreadable image", cases.length, resolver.getInsertStatements().size());
    }

    @Test
    public void scannerStartsWithItsFourExtras() {
        // The arguments map, in order, to the UI flag, the text, the symbol count and the
        // landscape flag.
        AndroidPlugin.launchScannerImpl(plugin, true, "code", 3, false);
        Intent scan = shadowOf(plugin).getNextStartedActivity();
        assertEquals("com.c4mprod.ezcodescanner.camera.CameraActivity", scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(AndroidPlugin.EXTRA_BOOLEAN_UI, false));
        assertEquals("code", scan.getStringExtra(AndroidPlugin.EXTRA_STRING_TXT));
        assertEquals(3, scan.getIntExtra(AndroidPlugin.EXTRA_INT_SYMBOLS, 0));
        assertFalse(scan.getBooleanExtra(AndroidPlugin.EXTRA_BOOLEAN_LANDSCAPE, true));
    }

    @Test
    public void textIsReviewed() throws Exception {
        plugin.enableEnvironmentLog();
        plugin.initEnvironmentSDK("app", "channel", "role");
        // A clean nickname passes unchanged. A rude word fails and is masked with one asterisk per
        // letter, so "SHIT" becomes "****".
        JSONObject fine = new JSONObject(plugin.reviewNickname("Ghost Hunter"));
        assertTrue(fine.getBoolean("pass"));
        assertEquals("Ghost Hunter", fine.getString("content"));
        JSONObject rude = new JSONObject(plugin.reviewWords("chat", "talk", "oh SHIT no"));
        assertFalse(rude.getBoolean("pass"));
        assertEquals("oh **** no", rude.getString("content"));
        // reviewWords takes the scene first and the type second, as its log line shows.
        assertTrue(logs("EnvManager").contains("reviewWords type talk, scene chat"));
    }
}

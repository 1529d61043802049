/*
 * Hosts the Unity game as its Android activity and passes lifecycle events, permission results,
 * new intents and activity results to the SdkU3d instance, push, web view, video player and screen
 * recorder helpers. It also exposes methods that Unity calls to pick pictures or videos, save
 * images, open the code scanner and run environment text review. A picker method stores the Unity
 * target object, callback name, file name and save directory in shared fields and starts a system
 * picker. onActivityResult reads those fields, writes the file and reports success or failure back
 * through UnitySendMessage. onCreate must run first, because it sets the static context and sdkU3d
 * that the other methods use.
 */
package com.netease.ntunisdk.unisdk4UnityPlugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.c4mprod.ezcodescanner.camera.CameraActivity;
import com.netease.environment.EnvManager;
import com.netease.l10.Boostrap;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkU3d;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushManager;
import com.netease.tools.CommonUtil;
import com.netease.tools.ScreenRecorderMgr;
import com.netease.tools.VideoPlayer;
import com.onevcat.uniwebview.UniWebViewPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidPlugin extends UnityPlayerActivity {

    /**
     * Intent extra keys that launchScannerImpl puts on the CameraActivity intent.
     */
    public static final String EXTRA_INT_SYMBOLS = "symbols_mask";
    public static final String EXTRA_BOOLEAN_UI = "show_ui";
    public static final String EXTRA_STRING_TXT = "default_text";
    public static final String EXTRA_BOOLEAN_LANDSCAPE = "force_landscape";
    /**
     * Stays null when the plugin class cannot be loaded by reflection in onCreate, so each use
     * checks for null.
     */
    IFacebookPlugin facebookPlugin;
    /**
     * Null if SdkU3d.getInst throws in onCreate; every lifecycle hook checks it before forwarding.
     */
    private GamerInterface sdkU3d;
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final String VIDEO_UNSPECIFIED = "video/*";
    private static final String TAG = "AndroidPlugin";
    /**
     * Output file name for both picture and video requests, set by the most recent picker call.
     */
    private String m_ImageFileName;
    /**
     * Set to this activity in onCreate and used to start the picker activities.
     */
    private Activity m_contextAct;
    /**
     * Unity object and method that receive picker results; only one request can be pending, so a
     * later call replaces the target.
     */
    private String m_UnityObjectName;
    private String m_UnityFuncName;
    /**
     * Path of the pending crop output; an empty string means no crop is waiting.
     */
    private String cropTempFile = "";
    /**
     * 1 means crop the picked image to a square, 2 means scale it to fit 1024x768 without
     * cropping.
     */
    private int m_SetPicType;
    /**
     * Target directory for saved pictures and videos; when empty, __SavePicture falls back to the
     * app's external files directory.
     */
    private String m_UnitySavePath = "";
    /**
     * Filled by setRealDeviceSizeInPixels and read by onSetScreenSize.
     */
    private int screenWidthPixels;
    private int screenHeightPixels;

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Push is notified before the SDK, so a push-related request still reaches PushManager
        // when the SDK call throws IllegalArgumentException.
        PushManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState){
        // Runs before super.onCreate, which creates the Unity player, so the native library gets
        // the internal and external files paths first.
        Boostrap.InitNativeLibBeforeUnityPlay(getApplication().getApplicationContext().getFilesDir().getPath(),
            getApplication().getApplicationContext().getExternalFilesDir(null).getPath());

        super.onCreate(savedInstanceState);
        m_contextAct = this;
        // The static context must be set here, because __SavePicture and saveToDCIM rely on it.
        context = getApplicationContext();

        try {

            Log.i(TAG, "init SdkU3d");
            // getInst declares the reflection exceptions caught below; any of them leaves sdkU3d
            // null.
            sdkU3d = SdkU3d.getInst();

            // The advert SDK is optional and only initialised when it is bundled
            try {
                // Invokes the static getInst through reflection so this class runs without the
                // advert classes; if the class is missing, the failure is only logged.
                Class.forName("com.netease.advertSdk.base.AdvertU3d").getMethod("getInst").invoke(null);
                Log.i(TAG, "AdvertSdk init success!");
            } catch (Exception e) {
                Log.i(TAG, "AdvertSdk init fail:" + e.toString());
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "before init channel SDK");
        System.out.print("AndroidPlugin OnCreate Executed");

        // The start, sound, vibration and repeat-protection settings are applied only after push
        // init reports success.
        PushManager.init(this, new PushManager.PushManagerCallback() {

            @Override
            public void onInitSuccess() {
                PushManager.startService();
                PushManager.enableSound(true);
                PushManager.enableVibrate(true);

                PushManager.enableRepeatProtect(true);
            }

            @Override
            public void onInitFailed(String errorMessage) {
                Log.e(TAG,"onInitFailed:"+errorMessage);
            }

        });

        Class<?> loadClass;
        try {
            // When the class is absent, the exception is swallowed and facebookPlugin stays null.
            loadClass = Class.forName("com.netease.ntunisdk.unisdk4UnityPlugin.FacebookPlugin");

            if (loadClass != null) {
                Method method = loadClass.getMethod("getInst");
                facebookPlugin = (IFacebookPlugin) method.invoke(null);
                facebookPlugin.onCreate(this, savedInstanceState);
            }
        } catch (Exception e) {
        }
        // On API 28 and later, lets the window draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnNewIntent(intent);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }

        // getFrom yields null when the intent carries no push message, and only then is the
        // handler skipped.
        NotifyMessage message = NotifyMessage.getFrom(intent);
        if (null != message) {
            onPushNotification(message);
        }
    }

    /**
     * Static entry point that runs SdkU3d.init on the UI thread of UnityPlayer.currentActivity, so
     * the Unity activity must already exist.
     */
    public static void init() {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                    SdkU3d.init();
                }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        try {
            if(sdkU3d!=null){
                sdkU3d.handleOnPause();
                // The video player is paused only when sdkU3d is non-null, because it is nested
                // inside that check; onResume mirrors this.
                VideoPlayer.OnPause();
            }
        } catch (IllegalArgumentException e) {
        	   e.printStackTrace();
        }

        UniWebViewPlugin.Instance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if(sdkU3d!=null){
                sdkU3d.handleOnResume();
                VideoPlayer.OnResume();
            }
        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }

        UniWebViewPlugin.Instance().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnStart();
        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnRestart();
        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnStop();

        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a real finish tears down the SDK singleton and ends the process; a destroy caused
        // by a configuration change does neither.
        boolean isFinishing = isFinishing();
        if (isFinishing) {
            Log.i(TAG, "application onDestroy");
            SdkU3d.destroyInst();
            // Ending the process discards static state such as context, so the next launch starts
            // fresh.
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnBackPressed();
        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Sends the same message as onTrimMemory, but onTrimMemory sends it only at the
        // RUNNING_CRITICAL level.
        UnityPlayer.UnitySendMessage("Main", "DidReceiveMemoryWarning", "");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            UnityPlayer.UnitySendMessage("Main", "DidReceiveMemoryWarning", "");
        }
    }

    /**
     * Starts from getMetrics, which may leave out system decorations, then replaces the values
     * with the full panel size when the reflective calls succeed. API 14 to 16 use getRawWidth and
     * getRawHeight, and API 17 and later use getRealSize. A failed reflective call leaves the
     * earlier values in place.
     */
    private void setRealDeviceSizeInPixels() {

    	Display display = getWindowManager().getDefaultDisplay();

    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	screenWidthPixels = metrics.widthPixels;
    	screenHeightPixels = metrics.heightPixels;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		try {
    			screenWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
    			screenHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
    		} catch (Exception ignored) {
    		}
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		try {
    			Point point = new Point();
    			Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
    			screenWidthPixels = point.x;
    			screenHeightPixels = point.y;
    		} catch (Exception ignored) {
    		}
    	}
    }

    private void onSetScreenSize(){
    	try {
            setRealDeviceSizeInPixels();
            int height = screenHeightPixels;
            int width = screenWidthPixels;

            if ( height>0 && width>0) {
                // The payload is height first, for example "2400;1080" on a 1080x2400 portrait
                // screen; nothing is sent when either size is zero.
                UnityPlayer.UnitySendMessage("Main/UIManager", "OnScreenSizeChange", height+";"+width);
            }
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

        // Screen size is reported to Unity before the SDK and web view see the new configuration.
        onSetScreenSize();

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnConfigurationChanged(newConfig);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }

        UniWebViewPlugin.Instance().onConfigurationChanged(newConfig);
    }

    /**
     * Every request code is first forwarded to facebookPlugin and the SDK, then checked against
     * the picker and crop codes. The web view receives each result that reaches the end, and the
     * screen recorder receives only eResult_ScreenRecord. Cancellation is detected from a null
     * intent rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            if(facebookPlugin != null){
                facebookPlugin.onActivityResult(requestCode, resultCode, intent);
            }
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }

        try {
            if(sdkU3d!=null)
                sdkU3d.handleOnActivityResult(requestCode, resultCode, intent);
        } catch (IllegalArgumentException e) {
        	  e.printStackTrace();
        }

        // Set when the picture or video picker returns no intent, which happens on cancel. Unity is then
        // told the request failed, and the method returns before the web view and screen recorder
        // forwarding below.
        boolean pickCancelled = false;
        if(requestCode == CommonUtil.ENUM_RESULT.eResult_Picture.ordinal())
        {
            if(intent == null){
                pickCancelled = true;
            } else {
                // When the picked URI is null, the method only logs it and sends nothing to Unity.
                Uri uri = intent.getData();
                if(uri != null){
                    try {
                        if(this.m_SetPicType == 1){
                            // Type 1 starts the crop activity, and its result comes back later
                            // under the eResult_Success request code.
                            __PictureScaleHandle(uri);
                        } else if(this.m_SetPicType == 2) {
                            Bitmap bm =
                                    MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            int w = bm.getWidth();
                            int h = bm.getHeight();
                            // Fits the image inside 1024x768 and never upscales it. For 2048x1024,
                            // wp is 2.0 and hp is 1.33, so the width is limited and the result is
                            // 1024x512. For 800x600, both ratios are about 0.78, no scale exceeds
                            // 1, and the size stays the same.
                            float wp = w / 1024f;
                            float hp = h / 768f;
                            float scale = 0.0f;
                            if(wp > hp){
                                scale = wp;
                                if (scale > 1.0f) {
                                    w = 1024;
                                    h = (int) (h / scale);
                                }
                            }
                            else{
                                scale = hp;
                                if (scale > 1.0f) {
                                    w = (int) (w / scale);
                                    h = 768;
                                }
                            }
                            Bitmap bitmap =
                                Bitmap.createScaledBitmap(bm, w, h, false);

                            if(bitmap!=null){
                                try {
                                    __SavePicture(bitmap);
                                    UnityPlayer.UnitySendMessage(m_UnityObjectName,
                                            m_UnityFuncName,
                                            CommonUtil.ENUM_RESULT.eResult_Success
                                            .toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UnityPlayer.UnitySendMessage(m_UnityObjectName,
                                            m_UnityFuncName,
                                            CommonUtil.ENUM_RESULT.eResult_Failed
                                            .toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                } else {
                    Log.v("zq_log", "picture uri is null!!");
                }

            }
        } else if(requestCode == CommonUtil.ENUM_RESULT.eResult_Video.ordinal() && intent == null){
            pickCancelled = true;
        } else if(requestCode == CommonUtil.ENUM_RESULT.eResult_Video.ordinal()){
            try {
                // If no path is found, the null reaches new File inside
                // saveVideoToInternalStorage, whose catch returns false, so Unity receives Failed.
                String sourcePath = getVideoPath(intent.getData());
                boolean isSuccess = saveVideoToInternalStorage(sourcePath);
                if(isSuccess){
                    UnityPlayer.UnitySendMessage(m_UnityObjectName,
                            m_UnityFuncName,
                            CommonUtil.ENUM_RESULT.eResult_Success
                                    .toString());
                }else{
                    UnityPlayer.UnitySendMessage(m_UnityObjectName,
                            m_UnityFuncName,
                            CommonUtil.ENUM_RESULT.eResult_Failed
                                    .toString());
                }
            } catch (Exception e) {
            }

        }
        if (pickCancelled) {
            UnityPlayer.UnitySendMessage(m_UnityObjectName, m_UnityFuncName,
                    CommonUtil.ENUM_RESULT.eResult_Failed.toString());
            // Returning here skips the crop handling and the web view and screen recorder
            // forwarding for cancelled picks.
            return;
        }
        if (requestCode == CommonUtil.ENUM_RESULT.eResult_Success.ordinal()) {

            // This return also skips the web view and screen recorder forwarding for this request
            // code.
            if (cropTempFile == "")
                return;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // When decoding yields null, the temp file and cropTempFile are left as they are
                // and Unity receives no message.
                Bitmap bitmap =
                        BitmapFactory.decodeFile(cropTempFile, options);
                if (bitmap != null) {
                    try {
                        __SavePicture(bitmap);
                        UnityPlayer.UnitySendMessage(m_UnityObjectName,
                                m_UnityFuncName,
                                CommonUtil.ENUM_RESULT.eResult_Success.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UnityPlayer.UnitySendMessage(m_UnityObjectName,
                                m_UnityFuncName,
                                CommonUtil.ENUM_RESULT.eResult_Failed.toString());
                    }

                    File file = new File(cropTempFile);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                    // Clearing the path marks that no crop is pending for the next eResult_Success
                    // result.
                    cropTempFile = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        UniWebViewPlugin.Instance().onActivityResult(requestCode, resultCode, intent);
        if(requestCode == CommonUtil.ENUM_RESULT.eResult_ScreenRecord.ordinal()) {
            ScreenRecorderMgr.Instance().onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Resolves a picked content URI to a file path through the DATA column of its first row. It
     * returns null when the query gives no cursor or anything throws.
     */
    public String getVideoPath(Uri uri){
        String[] projection = { MediaStore.Images.Media.DATA };

        try {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String thePath = cursor.getString(columnIndex);
                cursor.close();
                return thePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the source file to m_UnitySavePath/m_ImageFileName in 1 KB chunks and overwrites any
     * existing file. It creates the directory first, returns false when the source is missing or
     * any step throws, and returns true after the copy.
     */
    private boolean saveVideoToInternalStorage(String sourcePath) {
        try {
            File sourceFile = new File(sourcePath);
            File videoDir = new File(m_UnitySavePath+"/");
            File destFile = new File(videoDir, m_ImageFileName);

            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }

            if (sourceFile.exists()) {
                InputStream in = new FileInputStream(sourceFile);
                OutputStream out = new FileOutputStream(destFile, false);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }

                in.close();
                out.close();

                Log.v("zq", "Video file saved successfully.");
                return true;
            } else {
                Log.v("zq", "Video saving failed. Source file missing.");
                return false;
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 900x900. With return-data false, the
     * image arrives as a JPEG written to tempCrop.jpg in external storage, not as a bitmap extra.
     * The path is recorded so onActivityResult can load the file, save it and delete it.
     */
    private void __PictureScaleHandle(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 900);
        intent.putExtra("outputY", 900);

        intent.putExtra("scale", true);

        File tempFile = new File(Environment.getExternalStorageDirectory(), "tempCrop.jpg");

        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        cropTempFile = tempFile.getPath();
        startActivityForResult(intent, CommonUtil.ENUM_RESULT.eResult_Success.ordinal());
    }


    /**
     * Validates the three strings, records the callback target and file name, and opens the image
     * picker with crop mode 1. m_UnitySavePath is left unchanged, so a directory set by an earlier
     * call still applies.
     */
    public void SettingAvaterFormMobile(String strObjectName,
                                        String strFuncName, String strFileName) {

        if (strFileName == null || strObjectName == null || strFuncName == null) {
            CommonUtil.Log("at func [SettingAvaterFormMobile],some string is null!");
            CommonUtil.Log("strObjectName = " + strObjectName);
            CommonUtil.Log("strFuncName = " + strFuncName);
            CommonUtil.Log("strFileName = " + strFileName);
            return;
        }

        m_UnityObjectName = strObjectName;
        m_UnityFuncName = strFuncName;
        m_ImageFileName = strFileName;
        m_SetPicType = 1;

        CommonUtil.ENUM_RESULT requestCode = CommonUtil.ENUM_RESULT.eResult_Picture;


        Intent intent =
                new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_UNSPECIFIED);
        m_contextAct.startActivityForResult(intent, requestCode.ordinal());

        // Unity receives the request's enum string right away; the Success or Failed message
        // follows after the picker returns.
        UnityPlayer.UnitySendMessage(m_UnityObjectName, m_UnityFuncName,
                requestCode.toString());
    }

	/**
	 * Sets the save directory before delegating, so strAltFileDir overrides the default directory
	 * for this and later picture saves.
	 */
	public void SettingAvaterFormMobileNew(String strObjectName,
										   String strFuncName, String strFileName, String strAltFileDir) {
		m_UnitySavePath = strAltFileDir;
		SettingAvaterFormMobile(strObjectName, strFuncName, strFileName);
	}

    /**
     * Works like SettingAvaterFormMobile but selects mode 2, so the picked image is scaled to fit
     * 1024x768 and saved without cropping.
     */
    public void SettingTotalAvaterFormMobile(String strObjectName,
                                             String strFuncName, String strFileName) {

        if (strFileName == null || strObjectName == null || strFuncName == null) {
            CommonUtil.Log("at func [SettingAvaterFormMobile],some string is null!");
            CommonUtil.Log("strObjectName = " + strObjectName);
            CommonUtil.Log("strFuncName = " + strFuncName);
            CommonUtil.Log("strFileName = " + strFileName);
            return;
        }

        m_UnityObjectName = strObjectName;
        m_UnityFuncName = strFuncName;
        m_ImageFileName = strFileName;
        m_SetPicType = 2;

        CommonUtil.ENUM_RESULT requestCode = CommonUtil.ENUM_RESULT.eResult_Picture;


        Intent intent =
                new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_UNSPECIFIED);
        m_contextAct.startActivityForResult(intent, requestCode.ordinal());

        UnityPlayer.UnitySendMessage(m_UnityObjectName, m_UnityFuncName,
                requestCode.toString());
    }

    /**
     * The null check does not cover strAltFileDir, which is stored as the video target directory
     * whatever its value. m_SetPicType is not used on the video path.
     */
    public void GetVideoFromMobile(String strObjectName,
                                        String strFuncName, String strFileName, String strAltFileDir) {

        if (strFileName == null || strObjectName == null || strFuncName == null) {
            CommonUtil.Log("at func [GetVideoFromMobile],some string is null!");
            CommonUtil.Log("strObjectName = " + strObjectName);
            CommonUtil.Log("strFuncName = " + strFuncName);
            CommonUtil.Log("strFileName = " + strFileName);
            return;
        }

        m_UnityObjectName = strObjectName;
        m_UnityFuncName = strFuncName;
        m_ImageFileName = strFileName;
        m_UnitySavePath = strAltFileDir;

        CommonUtil.ENUM_RESULT requestCode = CommonUtil.ENUM_RESULT.eResult_Video;

        Intent intent =
                new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_UNSPECIFIED);
        m_contextAct.startActivityForResult(intent, requestCode.ordinal());

        UnityPlayer.UnitySendMessage(m_UnityObjectName, m_UnityFuncName,
                requestCode.toString());
    }

    public void SettingTotalAvaterFormMobileNew(String strObjectName,
                                                String strFuncName, String strFileName, String strAltFileDir) {
        m_UnitySavePath = strAltFileDir;
        SettingTotalAvaterFormMobile(strObjectName, strFuncName, strFileName);
    }

    static Context context;


    /**
     * Writes the bitmap as PNG to m_UnitySavePath, or to the app's external files directory when
     * that is empty. It creates the directory if needed. A FileNotFoundException on open is
     * rethrown so the caller reports Failed, while flush and close errors are only logged. The
     * quality value has no effect on PNG output.
     */
    @SuppressLint("SdCardPath")
    private void __SavePicture(Bitmap bitmap) throws IOException {
        FileOutputStream fOut = null;
        try {
            String saveDir;

            File file;
            if (!"".equals(m_UnitySavePath)) {
                saveDir = m_UnitySavePath;
                file = new File(saveDir);
            }
            else {
                file = context.getExternalFilesDir(null);
                saveDir = file.getPath();
            }

            if (file != null && file.exists() == false) {
                file.mkdirs();
            }
            fOut = new FileOutputStream(saveDir + "/" + m_ImageFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open, so the caller must close them.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while (true) {

            bytesRead = inputStream.read(buffer);
            if (bytesRead == -1)
                break;
            outputStream.write(buffer, 0, bytesRead);
        }
    }
    /**
     * Adds the image at imagePath to the shared media store under imageName, choosing PNG only for
     * a case-insensitive .png suffix. For example, "shot.PNG" is saved as PNG with image/png,
     * while "shot.jpg" or a name without a dot is saved as JPEG at quality 90. On API 29 and later
     * the row is placed in a fixed DCIM subfolder. A failed decode or insert returns without any
     * effect, and a write error deletes the inserted row.
     */
    @SuppressLint("NewApi")
    public void saveToDCIM(String imagePath, String imageName) {
        Bitmap b = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
        if (b == null) {
            return;
        }
        int suffixIdx = imageName.lastIndexOf(".");
        String suffixName = suffixIdx >= 0 ? imageName.substring(suffixIdx + 1).toLowerCase(Locale.ENGLISH) : "";
        boolean pngFlag = suffixIdx >= 0 && "png".equals(suffixName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, pngFlag ? "image/png" : "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/QianNvPhoto");
        }

        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            return;
        }

        OutputStream os = null;

        try {
            os = resolver.openOutputStream(uri);
            b.compress(pngFlag ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            e.printStackTrace();
            resolver.delete(uri, null, null);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the scanner with the four extras keyed by the constants above; startActivity delivers
     * no result to this activity's onActivityResult.
     */
    public static void launchScannerImpl(Activity activity, boolean showUi, String defVal, int symbolMask, boolean forceLongSide) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_BOOLEAN_UI, showUi);
        intent.putExtra(EXTRA_STRING_TXT, defVal);
        intent.putExtra(EXTRA_INT_SYMBOLS, symbolMask);
        intent.putExtra(EXTRA_BOOLEAN_LANDSCAPE, forceLongSide);
        activity.startActivity(intent);
    }

    public void shareToFacebook(String url)
    {
        if(facebookPlugin!= null)
        {
            facebookPlugin.shareToFacebook(url);
        }
    }
    /**
     * ntCCRegister always returns false, and the two service methods below have empty bodies.
     */
    public static boolean ntCCRegister(	String input,String roomid,String key,String prikey,String Code,String packageid) {
         return false;
     }
     public static void ntCCStartService(String appid,String uid,String roomid) {

    }
    public static void ntCCStopService() {
    }
    /**
     * onNewIntent calls this with each parsed push message, but the body is empty, so the message
     * has no further effect here.
     */
    private void onPushNotification(NotifyMessage message) {
  }

    public void enableEnvironmentLog() {
        EnvManager.enableLog(true);
    }

    public void initEnvironmentSDK(String appId, String channelId, String roleId) {


        // Passes this activity as the context for the environment SDK.
        EnvManager.initSDK(this, appId, channelId, roleId);
    }

    public String reviewNickname(String content) {
        return EnvManager.reviewNicknameV2(content);
    }

    public String reviewWords(String scene, String wordsType, String content) {
        // Argument order differs from this method's parameters: EnvManager takes wordsType and
        // content before scene.
        return EnvManager.reviewWordsV2(wordsType, content, scene);
    }
}

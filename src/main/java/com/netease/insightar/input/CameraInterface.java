/*
 * Base class and singleton factory for camera input to the native layer. getInstance builds
 * Camera1Interface below API 22 and Camera2Interface otherwise, and loads the native library once.
 * The class holds the state subclasses fill and the getters read: status, size, field of view,
 * orientation, format, frame count and start time. Subclasses call the base startCamera and
 * stopCamera first to reset counters. takePicture saves an RGBA buffer as JPEG on a background
 * thread and reports the result to native.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.netease.insightar.utils.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * AR相机底层接口
 *
 */
public class CameraInterface {

  /**
   * cameraWorkStatus holds one of these values. Camera1Interface moves it from OPENING to OPENNED,
   * or to CLOSED on any failure or stop.
   */
  public static int CAMERA_NOT_OPEND = 0;
  public static int CAMERA_OPENING = 1;
  public static int CAMERA_OPENNED = 2;
  public static int CAMERA_CLOSING = 3;
  public static int CAMERA_CLOSED = 4;

  protected int cameraWorkStatus = CameraInterface.CAMERA_NOT_OPEND;

  int mWidth;
  int mHeight;
  float mFovX;

  static String TAG;
  int cameraFacing = FACING_BACK;
  int cameraOrientation = 3;
  int imageFormat; //imagePixelFormat
  boolean isAutoFocusMode = false;
  int allCount = 0;

  double firstImageTime = 0.0;
  double firstImageSysTime = 0.0;
  // current image index
  int countImage = 0;

  // (sec.) start time
  private double startTime;
  static final int FACING_FRONT = 0;
  static final int FACING_BACK = 1;
  static final int IMAGE_FORMAT_YUV_420_888_F = 56;

  protected native void onCameraOpenedNative(float fov,int w, int h, int fromat,int cameraOrientation);
  protected native void onCameraChangedNative(float fov,int w, int h, int fromat,int cameraOrientation);
  protected native void onCameraDisconnectedNative();

  protected native void onCameraErrorNative(int err);

  protected native void onFrameDataNative(byte[] buffer, double timesec);

  protected native void onPictureTakedNative(boolean success, String filename);

  private static CameraInterface mInstance;

  /**
   * 获取Camera interface 实例
   */
  public static CameraInterface getInstance() {
    // The implementation is fixed by the first call and reused for every later call.
    if (mInstance == null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        mInstance = new Camera1Interface();
      } else {
        // use camera2 api
        mInstance = new Camera2Interface();
        Log.i(TAG, "-ar- new Camera2Interface() ");
      }
      //load native SDK

      if (!DeviceUtil.libraryLoaded) {
        // Runs only when DeviceUtil reports the library unloaded, so native callbacks can bind
        // before the first start.
        DeviceUtil.LoadSharedLibrary();
      }
    }
    return mInstance;
  }

  /**
   * Stores the requested size, which subclasses may replace with the size actually chosen. It
   * always returns 0.
   */
  public int startCamera(Context context, int width, int height, boolean isFacingFront) {
    mWidth = width;
    mHeight = height;

    // reset
    firstImageTime = 0.0;
    countImage = 0;
    allCount = 0;

    long now = System.currentTimeMillis();
    startTime = 1.0 * now / 1000;
    this.cameraFacing = isFacingFront ? FACING_FRONT : FACING_BACK;
    return 0;
  }

  public void setCameraAutoFocus(boolean isNow) {
    if (isNow) {
      openAutoFocus();
    } else {
      cancleAutoFocus();
    }
  }

  public int stopCamera() {
    firstImageTime = 0.0;
    countImage = 0;
    return 1;
  }

  /**
   * Frames counted since startCamera divided by elapsed seconds: 300 frames after 10 s gives 30.
   * With zero frames and zero elapsed time the result is NaN.
   */
  public float getCameraFPS() {
    long systemtime = System.currentTimeMillis();
    // Seconds since the epoch need double precision; a float steps by 128 s there.
    double temp = systemtime / 1000.0;
    double time = temp - startTime;
    float fps = (float) (allCount / time);
    return fps;
  }


  public float getFOVX() {
    return mFovX;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  /**
   * 获取Camera interface 输出的图像格式
   */
  public int getImagePixelFormat() {
    return imageFormat;
  }

  public int getCameraOrientation() {
    return cameraOrientation;
  }

  /**
   * @return 相机工作状态：CAMERA_NOT_OPEND、CAMERA_OPENING、CAMERA_OPENNED、
   * CAMERA_CLOSING 或 CAMERA_CLOSED
   */
  public int isCameraWorking() {
    return this.cameraWorkStatus;
  }

  /**
   * buffer must hold width*height*4 bytes for ARGB_8888. The bitmap is filled on the caller's
   * thread, and only compression and writing run on the new thread. Native receives true with the
   * path, or false with an empty string.
   */
  public void takePicture(final String path, byte[] buffer, final int width, final int height) {
    final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
    new Thread(new Runnable() {
      @Override
      public void run() {
        try (FileOutputStream out = new FileOutputStream(new File(path))) {

          bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
          out.close();
          onPictureTakedNative(true, path);
        } catch (Exception e) {
          e.printStackTrace();
          onPictureTakedNative(false, "");
        }
      }
    }).start();
  }

  // Auto focus
  protected void openAutoFocus() {
  }

  protected void cancleAutoFocus() {
  }


  /**
   * Defaults return 0 or do nothing unless a subclass overrides them.
   */
  public float getExposureDuration() {
    return 0.0f;
  }

  public float getCameraAperture() {
    return 0.0f;
  }

  public float getISO() {
    return 0.0f;
  }

  public void lockAE() {

  }
}

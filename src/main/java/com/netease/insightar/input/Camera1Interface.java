/*
 * Feeds camera frames to the native layer through the legacy android.hardware.Camera API.
 * startCamera checks the permission on the caller's thread, then posts the real open to a
 * dedicated HandlerThread. That task opens the camera, selects NV21 and a preview size, corrects
 * the horizontal field of view, reports the open to native, and starts preview into an off-screen
 * SurfaceTexture with one reusable buffer. Frames then reach onPreviewFrame, which forwards each
 * one with a timestamp in seconds. stopCamera and lockAE post to the same handler, so they run
 * after any pending open, in the order they were posted.
 */
package com.netease.insightar.input;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.InsightLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * CameraInterface Camera1
 */
class Camera1Interface extends CameraInterface implements Camera.PreviewCallback {


  /**
   * Opened and released only inside runnables on mCameraHandler. Preview callbacks are delivered
   * on the looper of the thread that opened the camera, so frames arrive on that thread too.
   */
  private Camera mCamera;
  private Camera.Parameters mCameraParams;
  private SurfaceTexture cameraTexture;

  /**
   * The single NV21 buffer used for every frame; it is sized in the open task after the final
   * preview size is known.
   */
  private byte[] previewBuffer = null;

  /**
   * Created on the first start and kept afterwards, so every later start, stop and lockAE shares
   * one serial queue.
   */
  private Handler mCameraHandler = null;
  private HandlerThread mCameraHandlerThread = null;


  Camera1Interface() {
    TAG = this.getClass().getSimpleName();
    if (cameraTexture == null) {
      cameraTexture = new SurfaceTexture(10);
    }
    cameraWorkStatus = CAMERA_NOT_OPEND;
  }


  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Wall-clock time in seconds with millisecond fraction, e.g. 12345 ms becomes 12.345.
    double time = System.currentTimeMillis();
    time /= 1000.0;
    // Re-queue the single preview buffer once native has read it. With
    // setPreviewCallbackWithBuffer, frames are delivered only while a buffer is queued, so without
    // this the callbacks stop after the first frame.
    onFrameDataNative(data, time);
    mCamera.addCallbackBuffer(previewBuffer);
    allCount += 1;
  }

  @Override
  public int startCamera(Context context, int width, int height, boolean isFacingFront) {
    // super resets the frame counters, records the start time, and stores the requested size and
    // facing. A nonzero result is returned unchanged.
    int r = super.startCamera(context, width, height, isFacingFront);
    if (r != 0) {
      return r;
    }

    cameraWorkStatus = CAMERA_OPENING;
    if (isFacingFront) {
      cameraOrientation = 4;
    } else {
      cameraOrientation = 3;
    }

    // A denial returns 2 synchronously and is also reported to native, before any thread is
    // created.
    if (!DeviceUtil.isPermissionGranted(context, Manifest.permission.CAMERA)) {
      InsightLog.e(TAG, "PERMMISION ERR");
      cameraWorkStatus = CAMERA_CLOSED;
      onCameraErrorNative(2); // send permission error
      return 2;
    }

    if (mCameraHandler == null) {
      mCameraHandlerThread = new HandlerThread("CameraHandlerThread");
      mCameraHandlerThread.start();
      mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
    }

    // The open is asynchronous, so 0 only means the open was queued. The outcome reaches native
    // later through onCameraOpenedNative or onCameraErrorNative.
    mCameraHandler.post(new Runnable() {
      @Override
      public void run() {
        int id;
        if (cameraFacing == FACING_BACK) {
          id = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
          id = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        try {
          mCamera = Camera.open(id);
        } catch (Exception e) {
          InsightLog.e(TAG, "ERR_CAMERA_OPEN_FAIL :\n" + e.getMessage());
          cameraWorkStatus = CAMERA_CLOSED;
          onCameraErrorNative(1);
          return;
        }

        if (mCamera == null) {
          InsightLog.e(TAG, "ERR_CAMERA_OPEN_FAIL null");
          cameraWorkStatus = CAMERA_CLOSED;
          onCameraErrorNative(4);
          return;
        }

        try {
          // Reads the Camera object's private mHasPermission field by reflection. If it reads
          // false, the open is abandoned with error 2.
          Field field = mCamera.getClass().getDeclaredField("mHasPermission");
          field.setAccessible(true);
          boolean hasp = (boolean) field.get(mCamera);
          if (!hasp) {
            InsightLog.e(TAG, "ERR_CAMERA_OPEN_FAIL:no permission");
            onCameraErrorNative(2);
            cameraWorkStatus = CAMERA_CLOSED;
            return;
          }
        } catch (Exception e) {

        }

        try {
          mCameraParams = mCamera.getParameters();
        } catch (Exception e) {
          InsightLog.e(TAG, "ERR_CAMERA_OPEN_FAIL getParameters");
          cameraWorkStatus = CAMERA_CLOSED;
          onCameraErrorNative(4);
          mCamera.release();
          mCamera = null;
          return;
        }



        if(mCameraParams == null){
          cameraWorkStatus = CAMERA_CLOSED;
          onCameraErrorNative(4);
          mCamera.release();
          mCamera = null;
          return;
        }

        //解析相机支持的格式，获取最合适的格式
        //default Y420SP
        mCameraParams.setPreviewFormat(ImageFormat.NV21);
        imageFormat = ImageFormat.NV21;
        List<Camera.Size> previewSizes = mCameraParams.getSupportedPreviewSizes();
        // The largest supported area is used below as the aspect ratio of the full frame for the
        // field-of-view correction.
        Camera.Size maxsize = previewSizes.get(0);
        int maxpreview = 1;
        for (Camera.Size size : previewSizes) {
          if (size.width * size.height > maxpreview) {
            maxpreview = size.width * size.height;
            maxsize = size;
          }
        }

        // mWidth still holds the requested width here. If no size passes the filter, 640x480 is
        // requested instead.
        Camera.Size size = getPropPreviewSize(previewSizes, mWidth);
        if (size == null) {
          mWidth = 640;
          mHeight = 480;
        } else {
          mWidth = size.width;
          mHeight = size.height;
        }

        mCameraParams.setPreviewSize(mWidth, mHeight);

          // openAutoFocus sees mCamera and mCameraParams already set, so it may apply
          // continuous-video focus with its own setParameters call first.
          openAutoFocus();

        mCameraParams.setRecordingHint(true);

        mCamera.setParameters(mCameraParams);

        // Reads back so the reported size and view angles are the ones the camera holds after
        // setParameters.
        mCameraParams = mCamera.getParameters();
        mWidth = mCameraParams.getPreviewSize().width;
        mHeight = mCameraParams.getPreviewSize().height;
        mFovX = mCameraParams.getHorizontalViewAngle();
        float fovY = mCameraParams.getVerticalViewAngle();
        // When the preview is narrower than the full frame, fovX shrinks. For example, full
        // 4000x3000 (1.333) with 640x480 (1.333) gives equal ratios and no change. With 1280x720
        // (1.778), imgRatio is larger, so only fovY is scaled: 45° becomes 2*atan(tan 22.5° *
        // 0.75) ≈ 34.5°, and fovY is only logged.
        double imgRatio = (double) mWidth / mHeight;
        double cameraRatio = (double) maxsize.width / maxsize.height;
        double tan1 = Math.tan(Math.toRadians(mFovX * 0.5));
        double tan2 = Math.tan(Math.toRadians(fovY * 0.5));
        if (imgRatio < cameraRatio) {
          mFovX = (float) Math.toDegrees(Math.atan(tan1 * imgRatio / cameraRatio)) * 2;
        } else if (imgRatio > cameraRatio) {
          fovY = (float) Math.toDegrees(Math.atan(tan2 * cameraRatio / imgRatio)) * 2;
        }
        Log.i(TAG, "--camera onOpened: width:" + mWidth + ",height:" + mHeight + "\n fovX:" + mFovX + ",fovY" + fovY + ",format:" + imageFormat);
        cameraWorkStatus = CAMERA_OPENNED;
        // Native learns the size and format before preview starts, so this precedes the first
        // onFrameDataNative.
        onCameraOpenedNative(getFOVX(),getWidth(),getHeight(),getImagePixelFormat(),getCameraOrientation());

        // NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*3/2 = 1382400 bytes.
        previewBuffer = new byte[mWidth * mHeight * 3 / 2];
        mCamera.addCallbackBuffer(previewBuffer);
        try {
          mCamera.setPreviewTexture(cameraTexture);
        } catch (IOException e) {
          InsightLog.i(TAG, "--camera setPreviewTexture failed");
        }
        // In buffered mode frames are written into previewBuffer instead of fresh arrays.
        mCamera.setPreviewCallbackWithBuffer(Camera1Interface.this);
        mCamera.startPreview();
      }
    });

    return 0;
  }

  @Override
  public void openAutoFocus() {
    if (mCamera == null) {
      return;
    }
    if (mCameraParams == null) {
      mCameraParams = mCamera.getParameters();
    }
    // The flag is set even when continuous-video focus is unsupported, so a later call does
    // nothing until cancleAutoFocus clears it.
    if (isAutoFocusMode) {
      return;
    }

    //支持自动对焦
    if (mCameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      mCamera.setParameters(mCameraParams);
    }
    isAutoFocusMode = true;
  }

  @Override
  public void cancleAutoFocus() {
    if (mCamera == null) {
      return;
    }
    if (mCameraParams == null) {
      mCameraParams = mCamera.getParameters();
    }
    if (!isAutoFocusMode) {
      return;
    }

    // Tries manual first, then fixed, and otherwise sets macro without checking support.
    List<String> modes = mCameraParams.getSupportedFocusModes();
    if (modes.contains("manual")) {
      mCameraParams.setFocusMode("manual");
    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
      mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
    } else {
      mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
    }
    mCamera.setParameters(mCameraParams);
    isAutoFocusMode = false;
  }

  @Override
  public int stopCamera() {
    // Returns 1 at once; the release happens later on the camera thread.
    super.stopCamera();
    // The open may still be queued, so the camera is checked on the camera thread after it.
    if (mCameraHandler == null) {
      return 1;
    }
    mCameraHandler.post(new Runnable() {
      @Override
      public void run() {
        // Null when the open failed or never ran, so there is nothing to release.
        if (mCamera == null) {
          return;
        }
        try {
          mCamera.stopPreview();
          mCamera.setPreviewCallback(null);
          mCamera.addCallbackBuffer(null);
          mCamera.setPreviewTexture(null);
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Status becomes closed before native is told of the disconnect.
        mCamera.release();
        mCamera = null;
        Log.i(TAG, "--camera onClosed");
        cameraWorkStatus = CAMERA_CLOSED;
        onCameraDisconnectedNative();
      }
    });

    return 1;
  }

  @Override
  public float getCameraAperture() {
    return 0;
  }

  @Override
  public float getISO() {
    return 0;
  }


  @Override
  public float getExposureDuration() {
    //Camera1 not support exposure option
    return 0;
  }


  @Override
  public void lockAE() {
    if (mCameraHandler == null) {
      InsightLog.w(TAG, "-ar- lockAE() Failed : Camera Handler is null");
      return;
    }
    mCameraHandler.post(new Runnable() {
      @Override
      public void run() {
        boolean b;
        try {
          // Uses the cached parameters. When the lock is already on, setParameters is skipped.
          // Failures in either step are logged, not thrown.
          b = mCameraParams.getAutoExposureLock();
        } catch (Exception e) {
          InsightLog.w(TAG, "-ar- lockAE() Failed : getAutoExposureLock() error ");
          b = false;
        }
        if (b) {
          return;
        }
        try {
          mCameraParams.setAutoExposureLock(true);
          mCamera.setParameters(mCameraParams);
          // Refreshes the cache so later reads see the lock the camera applied.
          mCameraParams = mCamera.getParameters();
        } catch (Exception e) {
          e.printStackTrace();
          InsightLog.w(TAG, "-ar- lockAE() Failed");
        }
      }
    });
  }


  private class CompareSizesByArea implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
      // Areas are multiplied as long to avoid int overflow, and signum maps the difference to -1,
      // 0 or 1.
      return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
    }
  }

  /**
   * Keeps sizes whose sides are multiples of 16, whose height lies between 480 and destWidth, and
   * whose width is exactly 16:9 or 4:3 of the height, then returns the largest by area or null.
   * For example, with destWidth 1280, 1280x720 and 640x480 pass, 1920x1080 fails because 1080 is
   * not a multiple of 16, and 1280x720 is returned.
   */
  private Camera.Size getPropPreviewSize(List<Camera.Size> sizes, int destWidth) {
    List<Camera.Size> preferSize = new ArrayList<>();
    for (Camera.Size size : sizes) {
      if ((size.height % 16 + size.width % 16) == 0 && size.height <= destWidth && size.height >= 480) {
        int size16 = (int) (size.height * (16.0F / 9.0F));
        int size43 = (int) (size.height * (4.0F / 3.0F));
        if (size.width == size16 || size.width == size43) {
          preferSize.add(size);
        }
      }
    }

    if (preferSize.isEmpty()) {
      return null;
    }

    return Collections.max(preferSize, new CompareSizesByArea());

  }
}

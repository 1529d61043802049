/*
 * Drives one camera through the Android Camera2 API and passes every YUV preview frame to native
 * callbacks. startCamera checks a flag and the camera permission, then picks a camera and preview
 * size in setUpCameraOutputs, starts a dedicated handler thread and requests the device. Device,
 * session and frame callbacks then run on that thread: onOpened creates the ImageReader and the
 * capture session, onConfigured starts the repeating request, and onImageAvailable packs each
 * frame into a byte array for onFrameDataNative. A one-permit semaphore orders opening and
 * closing: it is held from the open request until onOpened, and from stopCamera until the device's
 * onClosed. cameraWorkStatus, inherited from CameraInterface, tracks the lifecycle and lets late
 * callbacks see that a close is in progress.
 */
package com.netease.insightar.input;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.InsightLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 相机接口Camera2
 */
class Camera2Interface extends CameraInterface {

    /** 相机运行校验任务 */
    private TimerTask checkCameraRunningTask;
    /** 相机相关 */
    private CameraDevice mCameraDevice;
    /** 会话相关 */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Set only in onConfigured and cleared when the session closes; the focus methods and
     * stopCameraPreviewSession do nothing while it is null.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Request built in onConfigured; the aperture, exposure and ISO getters read their values from
     * it, and the focus methods build separate requests without replacing it.
     */
    private CaptureRequest previewRequest;
    /** 当前使用的摄像头 */
    private String mCameraID;
    /** 线程相关 */
    private HandlerThread mHandlerThread;
    /**
     * Handler on the "Camera2" thread; device, session, capture and image callbacks all run on it
     * one after another.
     */
    private Handler mPreviewHandler;
    /** 预览上传Buffer */
    private ByteBuffer mPreviewDataBuffer;
    /**
     * Frame array of 2 × width × height bytes handed to onFrameDataNative; the same array is
     * reused for every frame.
     */
    private byte[] mPreviewByteBuffer;
    /** 预览ImageReader */
    private ImageReader mImageReader;

    /** 相机开关锁 */
    private Semaphore mCameraOpenCloseLock = null;

    Camera2Interface() {
        TAG = this.getClass().getSimpleName();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int startCamera(Context context, int width, int height, boolean renderOutputEnable) {
        super.startCamera(context, width, height, renderOutputEnable);
        // If the flag checked here is false, error 13 goes to native and nothing is opened.
        if(!DeviceUtil.isA){
            onCameraErrorNative(13);
            InsightLog.e(TAG, "-ar- ERROR_AppKey_SECRET_ERROR");
            return 13;
        }
        cameraWorkStatus = CAMERA_OPENING;

        // Without the camera permission the state goes back to closed and code 2 is returned
        // before any thread or lock exists.
        if(!DeviceUtil.isPermissionGranted(context, Manifest.permission.CAMERA)){
            InsightLog.e(TAG, "-ar- ERR_CAMERA_PERMISION");
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraErrorNative(2);
            return 2;
        }

        mCaptureSession = null;
        // A fresh one-permit lock per start; a null lock tells stopCamera that nothing was
        // started.
        mCameraOpenCloseLock = new Semaphore(1);

        // Assumed interleaved YUV_420_888 until the first frame shows the real chroma layout in
        // onImageAvailable.
        imageFormat = ImageFormat.YUV_420_888;
        initLooper();
        // Fills mCameraID, mWidth, mHeight, mFovX and cameraOrientation; a failure returns 4 or 1,
        // which is passed back to the caller, while native is told 4 either way.
        int settingRet = setUpCameraOutputs(context);
        if(settingRet != 0){
            destroyLooper();
            mCameraOpenCloseLock = null;
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraErrorNative(4);
            return settingRet;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The permit taken here is given back in onOpened, or in onError or onDisconnected if
            // opening fails; if it can't be had within 2.5 s, code 3 is returned.
            if(!mCameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)){
                cameraWorkStatus = CAMERA_CLOSED;
                onCameraErrorNative(3);
                return 3;
            }

            // Only starts opening: the outcome arrives on mDeviceStateCallback on the handler
            // thread, so a 0 return means the request was made, not that frames will come.
            manager.openCamera(mCameraID, mDeviceStateCallback, mPreviewHandler);
        } catch (SecurityException e){
            e.printStackTrace();
            InsightLog.e(TAG, "-ar- camera open Error1:\n" + Log.getStackTraceString(e));
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraErrorNative(2);
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
                mCameraOpenCloseLock = null;
            }
            destroyLooper();
            return 2;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            InsightLog.e(TAG, "-ar- camera open Error2:\n" + Log.getStackTraceString(e));
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraErrorNative(4);
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
                mCameraOpenCloseLock = null;
            }
            destroyLooper();
            return 4;
        } catch (Exception e){
            e.printStackTrace();
            InsightLog.e(TAG, "-ar- camera open Error:\n" + Log.getStackTraceString(e));
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraErrorNative(1);
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
            }
            mCameraOpenCloseLock = null;
            destroyLooper();
            return 1;
        }

        return 0;
    }

    /**
     * 切换为自动聚焦模式
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void openAutoFocus(){
        // Switches only when not already in auto mode and a session is running: the repeating
        // request is stopped, the builder's AF mode changed and the rebuilt request restarted.
        // isAutoFocusMode changes only if all of these calls succeed.
        if(!isAutoFocusMode && mPreviewRequestBuilder != null && mCaptureSession != null){
            try {
                mCaptureSession.stopRepeating();
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                //发送请求
                CaptureRequest request = mPreviewRequestBuilder.build();
                mCaptureSession.setRepeatingRequest(request, mSessionCaptureCallback, mPreviewHandler);
                isAutoFocusMode = true;
            } catch (Exception e){
                e.printStackTrace();
                InsightLog.e(TAG, "-ar- camera openAutoFocus Error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 手动聚焦，使用固定的聚焦距离
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void cancleAutoFocus(){
        if(isAutoFocusMode && mPreviewRequestBuilder != null && mCaptureSession != null){
            try {
                mCaptureSession.stopRepeating();
                // Camera2 applies LENS_FOCUS_DISTANCE only while the AF mode is off, so both are
                // set on the same builder before it is rebuilt.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_OFF);
                mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 1.4f);
                //发送请求
                CaptureRequest request = mPreviewRequestBuilder.build();
                mCaptureSession.setRepeatingRequest(request, mSessionCaptureCallback, mPreviewHandler);
                isAutoFocusMode = false;
            } catch (Exception e){
                e.printStackTrace();
                InsightLog.e(TAG, "-ar- camera cancleAutoFocus Error:" + Log.getStackTraceString(e));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int stopCamera() {
        super.stopCamera();
        // A null lock means startCamera never got past its checks, or the device has already
        // closed, so there is nothing to stop.
        if(mCameraOpenCloseLock == null){
            return 0;
        }

        // The session is stopped first; its own onClosed callback later clears mCaptureSession and
        // the request builder.
        stopCameraPreviewSession();

        try {
            // Blocks until a pending open has released the permit in onOpened. With a device, the
            // permit stays held and is given back by onClosed once the close completes; without
            // one it is returned right away.
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                cameraWorkStatus = CAMERA_CLOSING;
                mCameraDevice.close();
            } else{
                mCameraOpenCloseLock.release();
            }
        } catch (Exception e){
            e.printStackTrace();
            InsightLog.e(TAG, "-ar- camera insight_ar_close Error." + Log.getStackTraceString(e));
        }

        // Returns 1 whenever a lock existed, whatever happened while closing; the finished close
        // is reported through onCameraDisconnectedNative.
        return 1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public float getCameraAperture(){
        // Each of these getters returns -1 when no request has been built yet and 0 when reading
        // fails, for example when the key was never set and unboxing its null value throws.
        if(previewRequest != null){
            try {
                return previewRequest.get(CaptureRequest.LENS_APERTURE);
            } catch (Exception e){
                return 0f;
            }
        }
        return -1f;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public float getExposureDuration(){
        if(previewRequest != null){
            try {
                // The exposure time in nanoseconds is multiplied by 1e-8, so 20,000,000 gives 0.2.
                return previewRequest.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 1e-8f;
            } catch (Exception e){
                return 0f;
            }
        }
        return -1f;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public float getISO(){
        if(previewRequest != null){
            try{
                return previewRequest.get(CaptureRequest.SENSOR_SENSITIVITY);
            } catch (Exception e){
                return 0f;
            }
        }

        return -1f;
    }

    @Override
    public void lockAE(){
        super.lockAE();
    }

    /************************************************************************************************************
     * Private
     ************************************************************************************************************/

    /**
     * 根据具体的camera设备cameraFacing, 获取对应的CameraId，并设置摄像头参数
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int setUpCameraOutputs(Context context){
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIdList;
        try {
            cameraIdList = manager.getCameraIdList();
        } catch (Exception e){
            e.printStackTrace();
            InsightLog.e(TAG, "-ar- camera getCameraIdList Error:" + Log.getStackTraceString(e));
            return 4;
        }

        // Takes the first camera that matches the wanted facing and has a stream configuration
        // map; its settings are computed and the return ends the loop, so later cameras are never
        // examined.
        for (String cameraId : cameraIdList) {
            CameraCharacteristics characteristics;
            try {
                characteristics = manager.getCameraCharacteristics(cameraId);
            } catch (Exception e){
                e.printStackTrace();
                InsightLog.e(TAG, "-ar- camera get Camera Characteristics Error:" + Log.getStackTraceString(e));
                return 1;
            }

            // 摄像头朝向未知(null)时也可使用
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera with unknown facing passes either test. When the back camera is wanted only
            // front cameras are skipped; otherwise every camera that isn't front-facing, external
            // ones included, is skipped.
            if(cameraFacing == CameraCharacteristics.LENS_FACING_BACK){
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) continue;
            } else{
                if(facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) continue;
            }

            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap == null) {
                continue;
            }

            // Maps the sensor rotation to a code: 0 gives 1, 90 gives 3, 180 gives 2, 270 gives 4;
            // any other angle leaves cameraOrientation as it was.
            int ori = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (ori == 0){
                cameraOrientation = 1;
            } else if (ori == 90){
                cameraOrientation = 3;
            } else if (ori == 180){
                cameraOrientation = 2;
            } else if (ori == 270){
                cameraOrientation = 4;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            Display disp = wm.getDefaultDisplay();
            disp.getSize(point);

            // The requested width and height go in; if no YUV size passes getPropPreviewSize, the
            // preview falls back to 640 x 480.
            Size preferSize = getPropPreviewSize(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), mWidth, mHeight);
            if(preferSize == null){
                mWidth = 640;
                mHeight = 480;
            } else{
                mWidth = preferSize.getWidth();
                mHeight = preferSize.getHeight();
            }
            double aspectRatio = (double)mWidth/(double)mHeight;

            float focalLength[] = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF phySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // When the sensor is wider than the image, only the part of its width the image uses
            // counts: a 6.4 x 3.6 sensor (aspect 1.78) with a 4:3 image gives 6.4 × 1.33 / 1.78 =
            // 4.8. A narrower sensor keeps its full width.
            double sensorAspect = (double)phySize.getWidth()/(double)phySize.getHeight();
            double sensorWidth = phySize.getWidth();
            if(sensorAspect - aspectRatio > 0){
                sensorWidth = sensorWidth * aspectRatio / sensorAspect;
            }

            // Horizontal field of view from 2·atan(w / 2f) with the first listed focal length; w =
            // 4.8 and f = 4.0 give 2·atan(0.6) ≈ 61.9 degrees.
            mFovX = (float)(Math.toDegrees(Math.atan(sensorWidth/(focalLength[0] * 2))) * 2 );

            InsightLog.i(TAG, "-ar- camera params:" + mWidth + "," + mHeight + " | "+ mFovX + "," + ori+","+imageFormat);

            mCameraID = cameraId;
            return 0;
        }

        // Reached when no camera matched the facing or none had a configuration map.
        return 1;
    }

    /**
     *  开始创建相机会话
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createCameraPreviewSession(){
        // Runs from onOpened. If the device is gone the state becomes not-opened; if stopCamera
        // has already begun closing, no session is made.
        if(mCameraDevice == null){
            cameraWorkStatus = CAMERA_NOT_OPEND;
            return;
        }
        if(cameraWorkStatus == CAMERA_CLOSING || cameraWorkStatus == CAMERA_CLOSED){
            return;
        }

        try {
            //设置相机模式
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (Exception e){
            e.printStackTrace();
            cameraWorkStatus = CAMERA_CLOSED;
            InsightLog.e(TAG, "-ar- camera createCaptureRequest Error:" + Log.getStackTraceString(e));
            return;
        }

        // The ImageReader surface is the only session output and the only request target; a
        // request target must be one of the session's surfaces, so the two have to match.
        List<Surface> surfaces = Collections.singletonList(mImageReader.getSurface());
        //创建请求
        mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

        //创建会话
        try{
            // Asynchronous: success shows up in onConfigured, which starts the repeating request.
            mCameraDevice.createCaptureSession(surfaces, mCaptureSessionStateCallback, mPreviewHandler);
        } catch (Exception e){
            e.printStackTrace();
            cameraWorkStatus = CAMERA_CLOSED;
            InsightLog.e(TAG, "-ar- camera createCaptureSession Error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 停止相机会话
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopCameraPreviewSession(){
        if(mCaptureSession != null){
            try {
                // Aborts queued captures, stops the repeating request and closes the session. On
                // success mCaptureSession is cleared later by the session's onClosed; if the
                // session was already closed, the IllegalStateException path clears it here.
                mCaptureSession.abortCaptures();
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                InsightLog.e(TAG, "-ar- camera capture destroy repeat session error:" + Log.getStackTraceString(e));
            } catch (IllegalStateException e) {
                e.printStackTrace();
                InsightLog.e(TAG, "-ar- camera capture destroy repeat session error:" + Log.getStackTraceString(e));
                mCaptureSession = null;
            }
        }
    }

    private void initLooper(){
        // A second start replaces the old thread instead of leaving it running.
        if(mHandlerThread != null){
            destroyLooper();
        }
        mHandlerThread = new HandlerThread("Camera2");
        mHandlerThread.start();
        mPreviewHandler = new Handler(mHandlerThread.getLooper());
    }

    private void destroyLooper(){
        if(mHandlerThread != null){
            // quit drops messages still queued, such as a pending gc post; the fields are nulled
            // so later code sees no handler.
            mHandlerThread.quit();
        }
        mPreviewHandler = null;
        mHandlerThread  = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initImageReader(){
        // Holds up to seven images for the frame listener, which closes each image after copying
        // it.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, imageFormat, 3 + 4);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListner, mPreviewHandler);

        if(imageFormat == ImageFormat.YUV_420_888){
            // Sized at 2 bytes per pixel, the layout the copy loops in onImageAvailable produce:
            // 640 x 480 gives 614,400 bytes.
            mPreviewByteBuffer = new byte[mWidth * mHeight * 2];
            mPreviewDataBuffer = ByteBuffer.allocate(mPreviewByteBuffer.length);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void destroyImageReader(){
        if(mImageReader != null){
            // The listener is removed before closing so no frame callback reaches a closed reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }

        if(mPreviewDataBuffer != null){
            mPreviewDataBuffer.clear();
            mPreviewDataBuffer = null;
        }
    }

    /**
     * 获取合适的尺寸，要求：高不大于给定的width且不小于480，宽和高都能被16整除，且ratio与16:9或者4:3相等；
     * 取其中面积最大者，没有合适尺寸时返回null
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size getPropPreviewSize(Size[] choices, int width, int height){
        List<Size> bigEnough = new ArrayList<>();
        for (Size size : choices) {
            // The summed remainders are zero only when both sides divide by 16; 1920 x 1080 fails
            // because 1080 leaves 8.
            if((size.getWidth()%16 + size.getHeight()%16) != 0){//宽/高度 不能被16整除
                continue;
            }
            // The height must lie between 480 and the width argument, inclusive.
            if (size.getHeight() > width || size.getHeight() < 480) {
                continue;
            }

            // The width must equal the height times 16/9 or 4/3, truncated: a height of 720 gives
            // 1280 or 960, so 1280 x 720 and 960 x 720 both pass.
            int w = (int)(size.getHeight() * (16f/9f));
            int h = (int)(size.getHeight() * (4f/3f));
            if (size.getWidth() != w && size.getWidth() != h) {
                continue;
            }

            bigEnough.add(size);
        }

        if(bigEnough.isEmpty()){
            return null;
        }

        // Largest area wins: with width 1280 and sizes 640 x 480, 1280 x 720 and 1280 x 960, the
        // result is 1280 x 960 (1,228,800 pixels).
        return Collections.max(bigEnough, new CompareSizesByArea());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class CompareSizesByArea implements Comparator<Size> {

        /**
         * Returns the sign of the area difference, so Collections.max picks the size with the most
         * pixels.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /************************************************************************************************************
     * Camera Callback
     ************************************************************************************************************/

    /**
     * camera 状态回调监听
     */
    @SuppressLint("NewApi")
    private CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.i(TAG, "-ar- camera onOpened:" + camera);
            // The watchdog, image reader and native open event come before the session, so the
            // reader surface exists when createCameraPreviewSession uses it.
            mCameraDevice = camera;
            if(checkCameraRunningTask != null){
                checkCameraRunningTask.cancel();
            }
            // Watchdog: 2.5 s after opening, if no frame callback has raised allCount and the
            // session has reached the opened state, error 3 goes to native. An older task is
            // cancelled first.
            checkCameraRunningTask = new TimerTask() {
                @Override
                public void run() {
                    if(allCount == 0 && cameraWorkStatus == CAMERA_OPENNED)
                        onCameraErrorNative(3);
                }
            };
            new Timer().schedule(checkCameraRunningTask, 2500L); // 2500ms 校验没有结果回调认为相机无法正常工作
            initImageReader();
            //回调相机开启事件
            onCameraOpenedNative(getFOVX(), getWidth(), getHeight(), getImagePixelFormat(), getCameraOrientation());
            createCameraPreviewSession();
            // Gives back the permit taken in startCamera, so a waiting stopCamera can now close
            // the device.
            if(mCameraOpenCloseLock != null) mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.e(TAG, "-ar- CameraInterface.State onDisconnected");
            // Frees the reader and the watchdog, closes the device and returns the lock; the
            // handler thread keeps running.
            destroyImageReader();
            if(checkCameraRunningTask != null){
                checkCameraRunningTask.cancel();
                checkCameraRunningTask = null;
            }

            //In case camera device is disconnected, close it and release mCameraOpenCloseLock.
            camera.close();
            mCameraDevice = null;
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
                mCameraOpenCloseLock = null;
            }
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraDisconnectedNative();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "-ar- CameraInterface.State onError:" + error);
            destroyImageReader();
            if(camera != null){
                camera.close();
            }
            mCameraDevice = null;
            // Unlike onDisconnected, the handler thread is stopped here as well, so a later start
            // builds a new one.
            destroyLooper();
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
                mCameraOpenCloseLock = null;
            }
            cameraWorkStatus = CAMERA_CLOSED;

            int errCode;
            // A busy or disabled camera gives 4, a device or service fault gives 1, any other code
            // gives 5; the state is already closed when native hears of it.
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    errCode = 4;
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    errCode = 1;
                    break;
                default:
                    errCode = 5;
            }

            onCameraErrorNative(errCode);
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera){
            Log.i(TAG, "-ar- CameraDevice.State onClosed");
            destroyImageReader();
            // Normal end of stopCamera: releases the permit it kept and drops the lock, so a
            // further stopCamera returns at once.
            if(mCameraOpenCloseLock != null){
                mCameraOpenCloseLock.release();
                mCameraOpenCloseLock = null;
            }
            mCameraDevice = null;
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraDisconnectedNative();
        }
    };

    /**
     * 会话状态回调监听
     */
    @SuppressLint("NewApi")
    private CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback(){
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            InsightLog.i(TAG, "--CaptureSession.State onConfigured");
            // The device may have been lost, or a close started, while the session was being
            // configured; in those cases the session is not used.
            if (null == mCameraDevice) {
                cameraWorkStatus = CAMERA_NOT_OPEND;
                return;
            }
            if(cameraWorkStatus == CAMERA_CLOSING || cameraWorkStatus == CAMERA_CLOSED){
                return;
            }

            mCaptureSession = cameraCaptureSession;
            try {
                // Continuous-video autofocus is the initial mode, matching isAutoFocusMode set
                // below.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                previewRequest = mPreviewRequestBuilder.build();
                cameraCaptureSession.setRepeatingRequest(previewRequest, mSessionCaptureCallback, mPreviewHandler);
                // The state becomes opened only once frames are requested; the watchdog started in
                // onOpened checks for this state.
                cameraWorkStatus = CAMERA_OPENNED;
                isAutoFocusMode = true;
            } catch (Exception e){
                e.printStackTrace();
                cameraWorkStatus = CAMERA_CLOSED;
                InsightLog.e(TAG, "--camera setRepeatingRequest Error:" + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            InsightLog.e(TAG, "--CaptureSession.State onConfigureFailed");
            // When not closing, detaches the frame listener, removes the reader from the builder
            // and marks the camera closed; no native callback is sent on this path.
            if (cameraWorkStatus != CAMERA_CLOSING && cameraWorkStatus != CAMERA_CLOSED) {
                if (mPreviewRequestBuilder != null) {
                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
                    }
                    mPreviewRequestBuilder = null;
                }
                cameraWorkStatus = CAMERA_CLOSED;
            }
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session){
            InsightLog.i(TAG, "--CaptureSession.State onClosed");
            // Same cleanup as a failed configuration, plus clearing the session and telling native
            // the camera is disconnected; this runs after stopCameraPreviewSession closes the
            // session.
            if (mPreviewRequestBuilder != null) {
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
                }
                mPreviewRequestBuilder = null;
            }
            mCaptureSession  = null;
            cameraWorkStatus = CAMERA_CLOSED;
            onCameraDisconnectedNative();
        }
    };

    /**
     * 相机捕获回调，目前只输出日志
     */
    @SuppressLint("NewApi")
    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback(){
        // Per-frame capture events are ignored; only failures, lost buffers and sequence ends are
        // logged.
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            InsightLog.i(TAG, "--CaptureSession.Capture onCaptureFailed");
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onCaptureBufferLost(@NonNull CameraCaptureSession session,
                                 @NonNull CaptureRequest request,
                                 @NonNull Surface target,
                                 long frameNumber){
            InsightLog.e(TAG, "--CaptureSession.Capture onCaptureBufferLost");
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId){
            InsightLog.e(TAG, "--CaptureSession.Capture onCaptureSequenceAborted");
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            InsightLog.i(TAG, "--CaptureSession.Capture onCaptureSequenceCompleted");
        }
    };

    /**
     * ImageReader输出回调
     */
    @SuppressLint("NewApi")
    private ImageReader.OnImageAvailableListener mOnImageAvailableListner = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Counted before any check, so the watchdog and the gc interval see every callback,
            // including ones whose frame is skipped.
            allCount++;

            // The buffers are null before initImageReader and after destroyImageReader; no image
            // is acquired then.
            if (mPreviewDataBuffer == null || mPreviewByteBuffer == null) {
                return;
            }

            // acquireNextImage can return null when no image is waiting.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }

            //YUV_420_888
            int imgFormat = image.getFormat();
            Image.Plane[] yuvPlanes = image.getPlanes();
            // Pixel count of the luma plane; 640 x 480 gives 307,200.
            int dataSize = image.getWidth() * image.getHeight();

            if (imgFormat == ImageFormat.YUV_420_888) {
                // Y,U,V in plane 0,1,2
                ByteBuffer buffer;
                // A chroma pixel stride of 1 means separate U and V planes and selects the planar
                // format code; a stride of 2 keeps YUV_420_888 for interleaved chroma.
                if(yuvPlanes[1].getPixelStride() == 1){
                    // U/V planes are not interleaved
                    imgFormat = IMAGE_FORMAT_YUV_420_888_F;
                }
                // A layout that differs from the last one seen is reported to native before the
                // frame is sent.
                if(imgFormat != imageFormat){
                    imageFormat = imgFormat;
                    onCameraChangedNative(getFOVX(), getWidth(), getHeight(), getImagePixelFormat(), getCameraOrientation());
                }

                if (imgFormat == ImageFormat.YUV_420_888) {
                    mPreviewDataBuffer.clear();

                    // Each plane is appended and the position then moved to a fixed offset, so
                    // plane buffer sizes don't shift the layout. With stride 2 at 640 x 480 the
                    // offsets run 307,200, 460,800 and 614,400; flip sets the limit to 614,400,
                    // exactly the array length that get fills.
                    for (int i = 0, offset = 0; i < 3; i++) {//0~2
                        buffer = yuvPlanes[i].getBuffer();
                        mPreviewDataBuffer.put(buffer);

                        if(i == 0){
                            offset += dataSize;
                        } else if(i == 1 || i == 2){
                            //Note:ByteBuffer.position must not exceed the limit;
                            offset += (dataSize * yuvPlanes[i].getPixelStride()/4);
                        }
                        mPreviewDataBuffer.position(offset);
                    }
                    mPreviewDataBuffer.flip();
                    mPreviewDataBuffer.get(mPreviewByteBuffer);
                } else {
                    mPreviewDataBuffer.clear();

                    for (int i = 0, offset = 0; i < 3; i++) {//0~2
                        buffer = yuvPlanes[i].getBuffer();
                        mPreviewDataBuffer.put(buffer);
                        // Planar layout: Y, then each chroma plane in a slot of half the luma
                        // size. At 640 x 480 the slots start at 0, 307,200 and 460,800 and the
                        // limit ends at 614,400, so the same array is filled.
                        offset += (i == 0 ? dataSize : dataSize/2);
                        mPreviewDataBuffer.position(offset);
                    }
                    mPreviewDataBuffer.flip();
                    mPreviewDataBuffer.get(mPreviewByteBuffer);
                }

                mPreviewDataBuffer.rewind();

                double timestamp; // Seconds
                // The first frame pairs the wall clock with its sensor timestamp, both in seconds.
                if(countImage <= 0){
                    firstImageSysTime   = System.currentTimeMillis()/1000.0;
                    firstImageTime =  image.getTimestamp()/1000000000.0;
                    countImage++;
                }

                if(countImage > 0){
                    // Later frames add the sensor time elapsed since that frame to the first wall
                    // time: a first wall time of 1000.0 s at sensor time 50.0 s and a frame at
                    // 50.033 s give 1000.033 s. The first frame itself gets exactly the wall time.
                    timestamp = firstImageSysTime + image.getTimestamp()/1000000000.0 - firstImageTime;
                    onFrameDataNative(mPreviewByteBuffer, timestamp);
                }
            }
            // Closing each acquired image returns its slot to the reader, which holds at most
            // seven.
            image.close();

            // Every 600th callback, a garbage collection request is queued on the handler thread
            // and runs after the current callback finishes.
            if(allCount%600 == 0){
                mPreviewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InsightLog.d(TAG, "gc when imgCount % 600 == 0");
                            Runtime.getRuntime().gc();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
}

/*
 * Java side of a native AR engine whose library is loaded when the class initializes. Static
 * checks report whether a device can run it, and instance methods pass init, reset, stop,
 * per-frame updates and hit tests to JNI methods. The native layer calls back into the private on*
 * methods below. Tracking results are copied into one reused result and handed to each registered
 * OnInsightARCallback, while face, gesture and recognition results are kept as strings for the
 * getters to poll. Listeners are added by iarInit or registerInsightARListener and all are dropped
 * by iarStop, so a session started again after a stop must pass its callback again.
 */
package com.netease.insightar.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.utils.InsightLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InsightARSession {

    private static final String TAG = InsightARSession.class.getSimpleName();

    /**
     * Each callback appears at most once, because both add paths check contains first; callbacks
     * are notified in the order they were added.
     */
    private ArrayList<OnInsightARCallback> listARStatusListeners = new ArrayList<>();

    /**
     * A single result object is reused for every frame: onARUpdate overwrites it in place, so a
     * listener that keeps the reference sees later frames' values.
     */
    private InsightARResult mInsightResult = new InsightARResult();

    private String mFaceARJsonStr;

    private String mGestureResultJsonStr;

    private String mRecognizedResult;

    static {
        // Every native method below binds against this library, so if the library cannot be
        // loaded, the class cannot be used at all.
        System.loadLibrary("AREngine");
    }

    /**
     * Returns the first check that fails, as an AREnginesAvailability value: an OS older than
     * Lollipop, then no sensor service or a missing motion sensor, then a CPU ABI that is not ARM;
     * if all pass, Available.
     */
    public static int checkInsightAvty(Context context) {

        // 1. Check Android version;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return AREnginesAvailability.Device_OS_NotSupport.getValue();
        }

        // 2. Check Sensor;
        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        String sensorNameTable  = "";

        if (sensorMgr != null) {
            Sensor accelerationSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            Sensor gyroscopeSensor    = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            Sensor gravitySensor      = sensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY);
            // Only the first missing sensor is named, tested in the order linear acceleration,
            // gyroscope, gravity; with both the gyroscope and gravity sensors absent, the log says
            // only Gyroscope.
            if (accelerationSensor == null) {
                sensorNameTable += "Acceleration";
            } else if (gyroscopeSensor == null) {
                sensorNameTable += "Gyroscope";
            } else if (gravitySensor == null) {
                sensorNameTable += "Gravity";
            }
        } else {
            InsightLog.e(TAG, "Could not get SensorManager");
            return AREnginesAvailability.Device_NO_IMU.getValue();
        }

        if (!sensorNameTable.isEmpty()) {
            InsightLog.e(TAG, "Could not get " + sensorNameTable);
            return AREnginesAvailability.Device_NO_IMU.getValue();
        }

        // 3. Check CPU Arch
        String cpuArch = Build.CPU_ABI + " " + Build.CPU_ABI2;

        // Because this matches substrings of both ABIs joined together, a device whose primary or
        // secondary ABI is ARM passes, for example "x86 armeabi-v7a".
        if (!cpuArch.contains("armeabi-v7a") && !cpuArch.contains("arm64-v8a")) {
            InsightLog.e(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
            return AREnginesAvailability.Device_Arch_NotSupport.getValue();
        }

        return AREnginesAvailability.Available.getValue();
    }

    /**
     * Function: checkHWARAvty
     * <br/>
     * Description: Check engine availability <br/>
     * 
     * @return return engine AREnginesAvailability
     */
    private static int checkHWARAvty(Context context) {

        // 1. Check Android version above 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return AREnginesAvailability.Device_OS_NotSupport.getValue();
        }

        // 2. Check Hw AREnginesApk
        try {
            // The vendor class is reached by reflection, so this code compiles and loads without
            // that SDK; a missing class or method ends in the catch blocks as JVM_Error.
            Class<?> cls = Class.forName("com.huawei.hiar.AREnginesApk");
            Method method  = cls.getMethod("checkAvailability", Context.class);
            Object object = method.invoke(null, context);
            Method enumMothod = object.getClass().getMethod("ordinal");
            // The returned enum is read by its ordinal, so the mapping below depends on the order
            // of that enum's constants, not on their names.
            int enumID = (int) enumMothod.invoke(object);

            // Any ordinal not listed, such as 1 or 8, falls through to Unknown_Error.
            if (enumID == 0) {
                return AREnginesAvailability.Unknown_Error.getValue();
            } else if (enumID == 2) {
                return AREnginesAvailability.Check_Timeout.getValue();
            } else if (enumID == 3 || enumID == 4) {
                return AREnginesAvailability.Device_OS_NotSupport.getValue();
            } else if (enumID == 5) {
                return AREnginesAvailability.AREngine_NotInstalled.getValue();
            } else if (enumID == 6) {
                return AREnginesAvailability.AREngine_Too_Old.getValue();
            } else if (enumID == 7) {
                return AREnginesAvailability.Available.getValue();
            } else {
                return AREnginesAvailability.Unknown_Error.getValue();
            }

        } catch (Exception ex) {
            return AREnginesAvailability.JVM_Error.getValue();
        } catch (Error errorEx) {
            return AREnginesAvailability.JVM_Error.getValue();
        }
    }

    /**
     * engineType is passed through unchanged; its values are interpreted only by the native side.
     */
    public static int iarCheckAvailability(Context context, int engineType) {
        return iarCheckAvailabilityNative(context, engineType);
    }

    public static int iarSupport(Context context) {
        return iarSupportNative(context);
    }

    public static int iarGetVersion() {
        return iarGetVersionNative();
    }

    public void iarRegister(String packageName, String overdueDate) {
        iarRegisterNative(packageName, overdueDate);
    }

    public void iarInit(Context context, String configPath, OnInsightARCallback iarCallback) {

        InsightLog.i(TAG, "-ar- iarInit configPath:" + mInsightResult);

        // Only state is cleared; the other result fields keep the previous session's values until
        // the next onARUpdate overwrites them.
        mInsightResult.state = 0;

        // A null callback is skipped, and calling iarInit again with the same callback does not
        // register it twice.
        if (iarCallback != null && !listARStatusListeners.contains(iarCallback)) {
            listARStatusListeners.add(iarCallback);
        }

        iarInitNative(context, configPath, false);
    }

    public void iarReset(String configPath) {
        InsightLog.i(TAG, "-ar- iarReset:" + configPath);
        iarResetNative(configPath);
    }

    public void iarStop() {
        InsightLog.i(TAG, "-ar- iarStop");
        // The native side is stopped before the listeners are cleared, so any callback arriving
        // after this finds an empty list.
        iarStopNative();

        if (listARStatusListeners != null) {
            listARStatusListeners.clear();
        }
    }

    public void iarUpdateOnGLThread() {
        iarUpdateOnGLThreadNative();
    }

    public int iarUpdateBackgroundTexture() {
        return iarUpdateVideotextureNative();
    }

    public InsightARAnchorData iarGetLastHitTest(float x, float y) {
        return iarGetLastHitTestNative(x, y);
    }

    public int iarGetCurrentAREngineType() {
        return iarGetCurrentAREngineNative();
    }

    /**
     * Returns the buffer object the native layer last handed over, because InsightARResult.copyTo
     * assigns that reference instead of copying it.
     */
    public InsightARCameraBuffer iarGetVideoTextureHandles() {
        if (mInsightResult == null) {
            return null;
        } else {
            return mInsightResult.videoBuffer;
        }
    }

    /**
     * This getter and the two below return the latest string from the matching native callback, or
     * null if none has arrived; the values survive iarStop.
     */
    public String getGestureResult() {
        return mGestureResultJsonStr;
    }

    public String getFaceResult() {
        return mFaceARJsonStr;
    }

    public String getRecognizedResult() {
        return mRecognizedResult;
    }

    /**
     * Function: unregiseterInsightARListener <br/>
     * Description: unregister event listener.<br/>
     * 
     * @param iarCallback
     */
    @Deprecated
    public void unregiseterInsightARListener(OnInsightARCallback iarCallback) {

        if (listARStatusListeners == null) {
            return;
        }

        // remove uses equals, the same comparison contains used to find the callback.
        if (listARStatusListeners.contains(iarCallback)) {
            listARStatusListeners.remove(iarCallback);
        }
    }

    /**
     * Function: RegisterInsightARListener <br/>
     * Description: Regist listener <br/>
     * 
     * @param iarCallback The pass in class object must implement OnInsightARCallback
     */
    @Deprecated
    public void registerInsightARListener(OnInsightARCallback iarCallback) {
        if (iarCallback == null) {
            return;
        }

        if (!listARStatusListeners.contains(iarCallback)) {
            listARStatusListeners.add(iarCallback);
        }
    }

    // ================ private JNI method ==========================
    private static native float iarCheckPerformanceNative();
    
    private static native int iarGetVersionNative();

    /**
     * The only caller, iarInit, always passes false for isUseCustomCamera.
     */
    private native void iarInitNative(Context context, String configPath, boolean isUseCustomCamera);

    private native void iarResetNative(String configPath);

    private native void iarStopNative();

    private native void iarUpdateOnGLThreadNative();

    private native int iarUpdateVideotextureNative();

    private native int iarGetCurrentAREngineNative();

    private native InsightARAnchorData iarGetLastHitTestNative(float ratioX, float ratioY);

    private native InsightARLightEstimate getLightEstimateNative();

    // Register natvie function
    private native void iarRegisterNative(String packageName, String overdueDate);

    private static native int iarCheckAvailabilityNative(Context context, int engineType);

    private static native int iarSupportNative(Context context);

    // ====================================================================

    // ============== private JNI Callback method ======================
    // 以下函数由native层回调，名称与签名必须跟native层一致。

    /**
     * Function: onARUpdate<br/>
     * Description: 对应C++层的onARUpdate<br/>
     * 
     * @param result C++传过来的参数 <br/>
     */
    @SuppressWarnings("unused")
    private void onARUpdate(InsightARResult result) {
        if (result == null) {
            return;
        }

        // The pose and camera parameters are copied by value into the session's result, but the
        // video buffer reference is shared with the native-supplied object.
        result.copyTo(mInsightResult);

        // Listeners run synchronously on the calling thread, in the order they were added, and all
        // of them receive the same reused result object.
        for (OnInsightARCallback listener : listARStatusListeners) {
            listener.onTracking(mInsightResult);
        }
    }

    /**
     * Function: onARFaceDetected<br/>
     * Description: 对应C++层的onARFaceDetected <br/>
     * 
     * @param jsonString C++传过来的参数 <br/>
     */
    @SuppressWarnings("unused")
    private void onARFaceDetected(String jsonString) {
        if (jsonString == null) {
            return;
        }

        // copyValueOf(toCharArray()) stores a new String with the same characters, so the cached
        // value is not the instance passed in from native code; a null string leaves the previous
        // value in place.
        mFaceARJsonStr =  String.copyValueOf(jsonString.toCharArray());
    }

    @SuppressWarnings("unused")
    private void onARBodyDetected(String jsonString) {

    }

    @SuppressWarnings("unused")
    private void onARObjectClassified(String jsonObject) {

    }

    @SuppressWarnings("unused")
    private void onARGestureDetected(String jsonString) {
        if (jsonString == null) {
            return;
        }

        mGestureResultJsonStr = String.copyValueOf(jsonString.toCharArray());
    }

    /**
     * Function: onARError <br/>
     * Description: error callback.<br/>
     * 
     * @param errorCode error code
     */
    @SuppressWarnings("unused")
    private void onARError(int errorCode) {
        for (OnInsightARCallback listener : listARStatusListeners) {
            // The message is looked up from the code through InsightARError for each listener, so
            // every listener receives the same code and text.
            listener.onARError(errorCode, InsightARError.getErrorMessage(errorCode));
        }
    }

    @SuppressWarnings("unused")
    private void onARAnchorAdded(InsightARAnchorData anchorData) {
        // A null anchor is ignored, so listeners are never called with null; the updated and
        // removed callbacks below follow the same rule.
        if (anchorData == null) {
            return;
        }

        for (OnInsightARCallback listener : listARStatusListeners) {
            listener.onAnchorAdded(anchorData);
        }
    }

    @SuppressWarnings("unused")
    private void onARAnchorUpdated(InsightARAnchorData anchorData) {
        if (anchorData == null) {
            return;
        }

        for (OnInsightARCallback listener : listARStatusListeners) {
            listener.onAnchorUpdated(anchorData);
        }
    }

    @SuppressWarnings("unused")
    private void onARAnchorRemoved(InsightARAnchorData anchorData) {
        if (anchorData == null) {
            return;
        }

        for (OnInsightARCallback listener : listARStatusListeners) {
            listener.onAnchorRemoved(anchorData);
        }
    }

    @SuppressWarnings("unused")
    private void onProductRecognized(String result) {
        // Unlike the face and gesture results, this one is stored as passed, so a null from native
        // code clears the previous value.
        mRecognizedResult = result;
    }
    // =====================================================
}

/*
 * Streams linear acceleration, gyroscope and gravity readings from Android's SensorManager into
 * native code, each stamped with a wall-clock time in seconds. getInstance hands out one shared
 * object whose constructor loads the native library if needed. start looks up the three sensors,
 * starts a dedicated handler thread and registers one listener for all of them, and reports any
 * failure through onSensorErrorNative with the codes documented there. The listener runs on that
 * thread and forwards samples with onIMUDataNative while the state is started. stop ends the
 * thread and unregisters; start does nothing further when already started, and stop does nothing
 * when already stopped.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.InsightLog;

public class IMUInterface {
    /**
     * Created lazily under the class lock in getInstance and never cleared, so every caller shares
     * one recording state.
     */
    private static IMUInterface mImuInterface;
    private SensorManager mSm = null;

    // Recording state
    private int mState = STATE_STOPPED;
    /**
     * mState gates three things: the listener drops events while stopped, start returns 0 early
     * when already started, and stop returns early when already stopped.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;
    private static final String TAG = IMUInterface.class.getSimpleName();
    /**
     * Per-sensor calibration slots indexed 0 for acceleration, 1 for gyroscope and 3 for gravity;
     * slot 2 is only reset. Each count climbs 0, 1, 2 over the first two events of its sensor and
     * then stays at 2.
     */
    private int[] countSensorData = new int[4];
    /**
     * Event-clock seconds of the second event per sensor, subtracted from later event times to get
     * elapsed time.
     */
    private double[] firstSensorTime = new double[4];
    /**
     * Wall-clock seconds taken at the first event per sensor, used as the base that elapsed event
     * time is added to.
     */
    private double[] firstSensorSysTime = new double[4];
    /**
     * Type codes sent to native code; they are not the array slots, since gravity reports 2 but
     * calibrates in slot 3.
     */
    private static final int TYPE_ACCE = 0;
    private static final int TYPE_GYRO = 1;
    private static final int TYPE_GRAV = 2;

    private Sensor acceSensor;
    private Sensor gyroSensor;
    private Sensor gravSensor;

    private HandlerThread mHandlerThread;
    private Handler mPreviewHandler;

    /**
     * Scratch buffers reused on every event, so native code receives the same array each time with
     * its values overwritten by the next sample.
     */
    private double[] tempacce = new double[3];
    private double[] tempgyro = new double[3];
    private double[] temprota = new double[4];
    private double[] tempgrav = new double[3];

    /**
     * Registered for all three sensors and called on the IMU handler thread, so the counters and
     * buffers are only touched from that thread while recording.
     */
    private SensorEventListener mSensorEventListner = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mState == STATE_STOPPED) {
                return;
            }
            // event.timestamp is in nanoseconds; for example 50,700,000,000 ns becomes 50.7 s.
            double time = event.timestamp / 1000000000.0;
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                tempacce[0] = event.values[0];
                tempacce[1] = event.values[1];
                tempacce[2] = event.values[2];
                // First event stores the wall clock (say 1000.0 s) and is not forwarded; the
                // second stores its event time (say 50.2 s) and is sent as 1000.0 + 50.2 - 50.2 =
                // 1000.0; a later event at 50.7 s is sent as 1000.5.
                if (countSensorData[0] == 0) {
                    firstSensorSysTime[0] = System.currentTimeMillis() / 1000.0;  // 记录第一次系统的时间戳
                    countSensorData[0]++;
                } else if (countSensorData[0] == 1) {
                    firstSensorTime[0] = event.timestamp / 1000000000.0;  // 记录第一次event时间戳
                    countSensorData[0]++;
                }
                if (countSensorData[0] > 1) {
                    onIMUDataNative(TYPE_ACCE, tempacce, firstSensorSysTime[0] + time - firstSensorTime[0]);  // 将event时间戳转换为系统时间戳
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                tempgyro[0] = event.values[0];
                tempgyro[1] = event.values[1];
                tempgyro[2] = event.values[2];
                if (countSensorData[1] == 0) {
                    firstSensorSysTime[1] = System.currentTimeMillis() / 1000.0;
                    countSensorData[1]++;
                } else if (countSensorData[1] == 1) {
                    firstSensorTime[1] = event.timestamp / 1000000000.0;
                    countSensorData[1]++;
                }
                if (countSensorData[1] > 1) {
                    onIMUDataNative(TYPE_GYRO, tempgyro, firstSensorSysTime[1] + time - firstSensorTime[1]);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                tempgrav[0] = event.values[0];
                tempgrav[1] = event.values[1];
                tempgrav[2] = event.values[2];
                if (countSensorData[3] == 0) {
                    firstSensorSysTime[3] = System.currentTimeMillis() / 1000.0;
                    countSensorData[3]++;
                } else if (countSensorData[3] == 1) {
                    firstSensorTime[3] = event.timestamp / 1000000000.0;
                    countSensorData[3]++;
                }
                if (countSensorData[3] > 1) {
                    onIMUDataNative(TYPE_GRAV, tempgrav, firstSensorSysTime[3] + time - firstSensorTime[3]);
                }
            }
        }

        // Accuracy changes are ignored; samples are forwarded whatever their accuracy.
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Loads the native library before any native method on this class can be called.
     */
    private IMUInterface() {
        if (!DeviceUtil.libraryLoaded) {
            DeviceUtil.LoadSharedLibrary();
        }
        mState = STATE_STOPPED;
    }

    public static synchronized IMUInterface getInstance() {
        if (mImuInterface == null) {
            mImuInterface = new IMUInterface();
        }
        return mImuInterface;
    }

    /**
     * Returns 0 on success or when already started, otherwise an error code that is also sent to
     * native code. The support flag is checked before the state, so 13 is returned even while
     * recording.
     */
    public int start(Context context) {
        if (!DeviceUtil.sensorSupported) {
            onSensorErrorNative(13);
            return 13;
        }

        int ret = 0;
        Log.i(TAG, "-ar- " + "start imu");
        if (mState == STATE_STARTED) {
            return ret;
        }

        // Looked up again on each start; stop later unregisters through this same manager.
        mSm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSm == null) {
            InsightLog.e(TAG, "Cannot access SensorManager");
            mState = STATE_STOPPED;
            ret = 6;
            onSensorErrorNative(ret);
            return ret;
        }

        acceSensor = mSm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroSensor = mSm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravSensor = mSm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // The thread starts before the sensor checks, so each failing branch below calls
        // destroyLooper to end it again.
        initLooper();   // init handler for sensor event.

        // Register sensors
        if (acceSensor == null) {
            InsightLog.e(TAG, "No acce Sensor");
            ret = 7;
            destroyLooper();
            onSensorErrorNative(ret);
            return ret;
        } else if (gyroSensor == null) {
            InsightLog.e(TAG, "No gyro Sensor");
            ret = 8;
            destroyLooper();
            onSensorErrorNative(ret);
            return ret;
        } else if (gravSensor == null) {
            InsightLog.e(TAG, "No grav Sensor");
            ret = 9;
            destroyLooper();
            onSensorErrorNative(ret);
            return ret;
        } else {
            // Resetting the counts makes every start recalibrate the wall-clock offset from fresh
            // events.
            countSensorData[0] = 0;  // acce
            countSensorData[1] = 0;  // gyro
            countSensorData[2] = 0;  // unused
            countSensorData[3] =  0;  // grav
            firstSensorTime[0] = 0.0;
            firstSensorTime[1] = 0.0;
            firstSensorTime[2] = 0.0;
            firstSensorTime[3] = 0.0;
            firstSensorSysTime[0] = 0.0;
            firstSensorSysTime[1] = 0.0;
            firstSensorSysTime[2] = 0.0;
            firstSensorSysTime[3] = 0.0;

            if (acceSensor != null) {
                // Passing mPreviewHandler delivers callbacks on the IMU thread instead of the
                // caller's thread.
                mSm.registerListener(mSensorEventListner, acceSensor, SensorManager.SENSOR_DELAY_FASTEST, mPreviewHandler);
            }
            if (gyroSensor != null) {
                mSm.registerListener(mSensorEventListner, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST, mPreviewHandler);
            }
            if (gravSensor != null) {
                mSm.registerListener(mSensorEventListner, gravSensor, SensorManager.SENSOR_DELAY_FASTEST, mPreviewHandler);
            }
            // Native code is told before mState flips, and any sample arriving in between is
            // dropped by the listener's state check.
            onSensorStartedNative();
            mState = STATE_STARTED;
            return ret;
        }
    }

    public void stop() {
        if (mState == STATE_STOPPED) {
            return;
        }
        destroyLooper();

        if (acceSensor != null) {
            mSm.unregisterListener(mSensorEventListner, acceSensor);
        }
        if (gyroSensor != null) {
            mSm.unregisterListener(mSensorEventListner, gyroSensor);
        }
        if (gravSensor != null) {
            mSm.unregisterListener(mSensorEventListner, gravSensor);
        }
        mState = STATE_STOPPED;
    }

    /**
     * Ends any thread left from before, so only one IMU thread is kept. getLooper waits until the
     * new thread's looper exists, so the Handler is never built on a null looper.
     */
    private void initLooper() {
        if (mHandlerThread != null) {
            destroyLooper();
        }
        mHandlerThread = new HandlerThread("IMU");
        mHandlerThread.start();
        mPreviewHandler = new Handler(mHandlerThread.getLooper());

    }

    /**
     * Expects mHandlerThread to be non-null. Every caller reaches here only after initLooper has
     * run. quit() discards messages still pending.
     */
    private void destroyLooper() {
        mHandlerThread.quit();
        mPreviewHandler = null;
        mHandlerThread = null;
    }

    /**
     *
     * @param errorCode
     *          6: cannot access SensorManager,
     *          7: no linear acceleration sensor,
     *          8: no gyroscope,
     *          9: no gravity sensor,
     *          13: sensors not supported
     */
    private native void onSensorErrorNative(int errorCode);

    /**
     *
     * @param type
     *          0: linear acceleration,  1: gyroscope,  2: gravity
     * @param sensor
     *          x,y,z
     * @param timeStamp
     */
    private native void onIMUDataNative(int type, double[] sensor, double timeStamp);

    /**
     * Called once per successful start, after all three listeners are registered.
     */
    private native void onSensorStartedNative();


}

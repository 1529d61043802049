/*
 * Robolectric tests in which the shadow classes below stand in for every native method and turn
 * each call into a text line in the shared engine list. The tests drive InsightARSession,
 * CameraInterface, IMUInterface, ARLooper, FileUtil and InsightARResult through public calls, or
 * reach the session's engine callbacks by reflection, and then compare the recorded lines. setUp
 * empties the list and sets DeviceUtil.sensorSupported to false, so IMUInterface.start refuses
 * with 13 until a test sets it. Camera and picture work happens on other threads, so tests poll
 * with waitForEngine before asserting.
 */
package com.netease.insightar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.insightar.ar.AREnginesAvailability;
import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.ar.InsightARSession;
import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.input.CameraInterface;
import com.netease.insightar.input.IMUInterface;
import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The Java half of the AR engine, with the native half played by shadows that record its calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InsightARTest.Engine.class, InsightARTest.EngineCamera.class, InsightARTest.EngineLooper.class})
public class InsightARTest {
    // Synchronized because camera, sensor and picture calls add lines from worker threads while
    // tests read the list.
    static final List<String> engine = Collections.synchronizedList(new ArrayList<>());

    @Implements(IMUInterface.class)
    public static class Engine {
        @Implementation
        protected void onSensorErrorNative(int code) {
            engine.add("sensor error " + code);
        }

        @Implementation
        protected void onIMUDataNative(int type, double[] sensor, double timeStamp) {
            // The line holds the type, the first value and, after @, the mapped time that
            // sensorsNeedTheHostThenEachSensorAndMapTheirTime parses.
            engine.add("imu " + type + " " + sensor[0] + " @" + timeStamp);
        }
    }

    @Implements(CameraInterface.class)
    public static class EngineCamera {
        @Implementation
        protected void onCameraErrorNative(int code) {
            engine.add("camera error " + code);
        }

        @Implementation
        protected void onPictureTakedNative(boolean success, String file) {
            engine.add("picture " + success + " " + file);
        }

        @Implementation
        protected void onCameraOpenedNative(float fov, int w, int h, int format, int orientation) {
            engine.add("opened " + w + "x" + h);
        }

        @Implementation
        protected void onCameraDisconnectedNative() {
            engine.add("disconnected");
        }

        /** Notes how many buffers the camera has queued while the engine reads a frame. */
        @Implementation
        protected void onFrameDataNative(byte[] buffer, double time) {
            // Read at each frame, so "frame 1" means one buffer was queued when the engine got the
            // frame.
            Camera device = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
            engine.add("frame " + shadowOf(device).getAddedCallbackBuffers().size());
        }
    }

    @Implements(ARLooper.class)
    public static class EngineLooper {
        @Implementation
        protected void onARLooperUpdate() {
            // One line per looper tick, so the count of update lines is the number of ticks.
            engine.add("update");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    // addSensor registers sensors on this manager, which IMUInterface and checkInsightAvty then
    // find.
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() {
        engine.clear();
        // The flag is static, so it is set again before each test.
        DeviceUtil.sensorSupported = false;
    }

    private void addSensor(int type) {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }

    private static void waitForEngine(int calls) throws InterruptedException {
        // Polls at most 100 times with 20 ms sleeps, about two seconds, and returns without
        // failing, leaving a shortfall to the caller's asserts.
        for (int i = 0; i < 100 && engine.size() < calls; i++) Thread.sleep(20);
    }

    private static void engineCalls(InsightARSession session, String name, Class<?> type, Object arg) throws Exception {
        // The engine callbacks are private to the session, so they are found by name together with
        // their exact parameter type, such as int.class.
        Method method = InsightARSession.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(session, arg);
    }

    @Test
    public void availabilityChecksSensorsBeforeTheArchitecture() {
        // Both ABIs are set to ones that are not arm64-v8a, so only the sensors decide whether the
        // architecture check is reached.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        // With no sensors at all, the sensor result wins even though the architecture would fail
        // too.
        assertEquals(AREnginesAvailability.Device_NO_IMU.getValue(), InsightARSession.checkInsightAvty(context));
        addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        addSensor(Sensor.TYPE_GYROSCOPE);
        // Two of the three required sensors still give Device_NO_IMU.
        assertEquals(AREnginesAvailability.Device_NO_IMU.getValue(), InsightARSession.checkInsightAvty(context));
        addSensor(Sensor.TYPE_GRAVITY);
        // With gravity added, all sensors are present and the architecture check decides.
        assertEquals(AREnginesAvailability.Device_Arch_NotSupport.getValue(), InsightARSession.checkInsightAvty(context));
        // A matching second ABI is enough to pass.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "arm64-v8a");
        assertEquals(AREnginesAvailability.Available.getValue(), InsightARSession.checkInsightAvty(context));
    }

    @Test
    public void sessionHandsTheEnginesCallbacksToItsListeners() throws Exception {
        final List<String> heard = new ArrayList<>();
        final List<InsightARResult> results = new ArrayList<>();
        OnInsightARCallback listener = new OnInsightARCallback() {
            @Override public void onTracking(InsightARResult result) { results.add(result); }
            @Override public void onARError(int code, String message) { heard.add(code + ": " + message); }
            @Override public void onAnchorAdded(InsightARAnchorData a) { heard.add("added " + a.anchorId); }
            @Override public void onAnchorUpdated(InsightARAnchorData a) { heard.add("updated " + a.anchorId); }
            @Override public void onAnchorRemoved(InsightARAnchorData a) { heard.add("removed " + a.anchorId); }
        };
        InsightARSession session = new InsightARSession();
        // Calling iarInit twice and then registering the same listener still delivers each
        // callback once, as heard shows.
        session.iarInit(context, "config", listener);
        session.iarInit(context, "config", listener);
        session.registerInsightARListener(listener);

        InsightARResult update = new InsightARResult();
        update.state = 3;
        update.camera.center_u3d[2] = 1.5f;
        // onARUpdate hands the result to onTracking with its state and camera values unchanged.
        engineCalls(session, "onARUpdate", InsightARResult.class, update);
        // Error 2 reaches the listener with the message "no camera permission".
        engineCalls(session, "onARError", int.class, 2);
        InsightARAnchorData anchor = new InsightARAnchorData();
        anchor.anchorId = "plane-1";
        engineCalls(session, "onARAnchorAdded", InsightARAnchorData.class, anchor);
        engineCalls(session, "onARAnchorUpdated", InsightARAnchorData.class, anchor);
        engineCalls(session, "onARAnchorRemoved", InsightARAnchorData.class, anchor);
        assertEquals("the callback is added once", List.of("2: no camera permission", "added plane-1", "updated plane-1", "removed plane-1"), heard);
        assertEquals(1, results.size());
        assertEquals(3, results.get(0).state);
        assertEquals(1.5f, results.get(0).camera.center_u3d[2], 0f);
        // The session's video texture handles are the very object held as the update's
        // videoBuffer.
        assertSame("the buffer is shared with the engine's result", update.videoBuffer, session.iarGetVideoTextureHandles());

        engineCalls(session, "onARFaceDetected", String.class, "{\"face\":1}");
        // A null face or gesture result leaves the earlier string in place, while a null product
        // result clears it.
        engineCalls(session, "onARFaceDetected", String.class, null);
        engineCalls(session, "onARGestureDetected", String.class, "{\"hand\":2}");
        engineCalls(session, "onARGestureDetected", String.class, null);
        engineCalls(session, "onProductRecognized", String.class, "cup");
        assertEquals("{\"face\":1}", session.getFaceResult());
        assertEquals("{\"hand\":2}", session.getGestureResult());
        assertEquals("cup", session.getRecognizedResult());
        engineCalls(session, "onProductRecognized", String.class, null);
        assertNull(session.getRecognizedResult());

        // After unregistering, error 13 reaches no one; after iarStop, error 7 reaches no one even
        // with the listener registered again, so heard stays at four.
        session.unregiseterInsightARListener(listener);
        engineCalls(session, "onARError", int.class, 13);
        session.registerInsightARListener(listener);
        session.iarStop();
        engineCalls(session, "onARError", int.class, 7);
        assertEquals(4, heard.size());
    }

    // Native graphics mode gives BitmapFactory real decoding, which the check on the written
    // picture needs.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraIsRefusedWithoutTheLicenceAndTakesPictures() throws Exception {
        CameraInterface camera = CameraInterface.getInstance();
        // At the default SDK level getInstance picks Camera2Interface.
        assertEquals("Camera2Interface", camera.getClass().getSimpleName());
        // Without camera permission, startCamera returns 13, reports camera error 13 to the engine
        // and leaves the camera not opened.
        assertEquals(13, camera.startCamera(context, 1280, 720, false));
        assertEquals(List.of("camera error 13"), engine);
        assertEquals(CameraInterface.CAMERA_NOT_OPEND, camera.isCameraWorking());
        // Stopping a camera that never opened still returns 0.
        assertEquals(0, camera.stopCamera());
        // Two seconds on the main looper with no frames leave the measured rate at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("no frames in two seconds", 0f, camera.getCameraFPS(), 0f);

        File picture = new File(context.getFilesDir(), "shot.jpg");
        // takePicture gets a 192-byte buffer for a 4 by 3 image, writes the file on another thread
        // and reports success with the path.
        camera.takePicture(picture.getPath(), new byte[4 * 4 * 3 * 4], 4, 3);
        // Waits up to two seconds for the picture line, which comes after the camera error line.
        for (int i = 0; i < 100 && engine.size() < 2; i++) Thread.sleep(20);
        assertEquals("picture true " + picture.getPath(), engine.get(1));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Decoding only the bounds reads the file's type without loading its pixels; the file must
        // be a JPEG.
        BitmapFactory.decodeFile(picture.getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);
    }

    @Test
    public void oldDevicesOpenCamera1AndHandItsFramesToTheEngine() throws Exception {
        // SDK 21 makes getInstance pick Camera1Interface, and clearing the cached instance forces
        // a new pick; finally restores both.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        ReflectionHelpers.setStaticField(CameraInterface.class, "mInstance", null);
        try {
            // A fixed wall clock lets the frame rate be computed over a known one-second step.
            SystemClock.setCurrentTimeMillis(1_765_000_000_000L);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Camera lens = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK); // the device reports its view angles
            lens.getParameters().set("horizontal-view-angle", "60");
            lens.getParameters().set("vertical-view-angle", "45");
            lens.release();
            CameraInterface camera = CameraInterface.getInstance();
            assertEquals("Camera1Interface", camera.getClass().getSimpleName());
            // startCamera returns 0 at once and opens the camera on its own thread, so the opened
            // line is awaited.
            assertEquals(0, camera.startCamera(context, 1280, 720, false));
            waitForEngine(1);
            Camera device = ReflectionHelpers.getField(camera, "mCamera");
            // Each buffer is 640×480×3/2 = 460800 bytes, the size of one 4:2:0 frame at the
            // resolution that was opened.
            for (int i = 0; i < 30; i++) shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            // The camera reports 640x480 although 1280x720 was asked for.
            assertEquals("opened 640x480", engine.get(0));
            assertEquals("the buffer is queued again after the engine has read it", "frame 1", engine.get(1));
            SystemClock.setCurrentTimeMillis(1_765_000_001_000L);
            // 30 frames counted over the one-second step give 30 fps.
            assertEquals(30f, camera.getCameraFPS(), 0.01f);
            camera.stopCamera();
            waitForEngine(32);
            assertEquals("disconnected", engine.get(31));

            engine.clear();
            Semaphore busy = new Semaphore(0);
            ((Handler) ReflectionHelpers.getField(camera, "mCameraHandler")).post(busy::acquireUninterruptibly);
            camera.startCamera(context, 1280, 720, false);
            camera.stopCamera();
            busy.release();
            waitForEngine(2);
            // The queued open still runs and reports, and the stop queued after it then closes the
            // camera.
            assertEquals("a stop before the open has run still closes the camera", List.of("opened 640x480", "disconnected"), engine);
        } finally {
            // Restores SDK level 35 and clears the Camera1 instance so later tests pick again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            ReflectionHelpers.setStaticField(CameraInterface.class, "mInstance", null);
        }
    }

    @Test
    public void sensorsNeedTheHostThenEachSensorAndMapTheirTime() {
        IMUInterface imu = IMUInterface.getInstance();
        // start checks host support first and returns 13, then each sensor in turn: without linear
        // acceleration 7, without gyroscope 8, without gravity 9.
        assertEquals(13, imu.start(context));
        DeviceUtil.sensorSupported = true;
        assertEquals(7, imu.start(context));
        addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        assertEquals(8, imu.start(context));
        addSensor(Sensor.TYPE_GYROSCOPE);
        assertEquals(9, imu.start(context));
        addSensor(Sensor.TYPE_GRAVITY);
        // With all three sensors present, start returns 0 and registers one listener.
        assertEquals(0, imu.start(context));
        // Each refusal is also reported to the engine as a sensor error with the same code.
        assertEquals(List.of("sensor error 13", "sensor error 7", "sensor error 8", "sensor error 9"), engine);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        ShadowSensorManager device = shadowOf(sensors);
        // The first event is tied to this wall time.
        long now = ShadowSystem.currentTimeMillis();
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Timestamps are in nanoseconds: 50 s, 50.25 s and 50.5 s.
        device.sendSensorEventToListeners(event(gravity, 50_000_000_000L, 9.8f));
        device.sendSensorEventToListeners(event(gravity, 50_250_000_000L, 9.7f));
        device.sendSensorEventToListeners(event(gravity, 50_500_000_000L, 9.6f));
        // Four error lines plus two imu lines make six, because the first gravity event only ties
        // the times together.
        assertEquals("the first event anchors the time and is not sent", 6, engine.size());
        double second = Double.parseDouble(engine.get(4).substring(engine.get(4).indexOf('@') + 1));
        double third = Double.parseDouble(engine.get(5).substring(engine.get(5).indexOf('@') + 1));
        // The engine gets type 2 for gravity, and 9.7f widened to double prints as
        // 9.699999809265137.
        assertTrue(engine.get(4).startsWith("imu 2 9.699999809265137 @"));
        // The second event is sent with the wall time in seconds at which the first came, and the
        // third 0.25 s after it, matching the 250 ms gap between their timestamps.
        assertEquals("the second event is sent at the time the first came", now / 1000.0, second, 1e-6);
        assertEquals(0.25, third - second, 1e-6);

        imu.stop();
        // stop unregisters the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private static android.hardware.SensorEvent event(Sensor sensor, long timestamp, float value) {
        // Only x carries the value; y and z are 0.
        return SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(timestamp).setValues(new float[]{value, 0, 0}).build();
    }

    @Test
    public void looperUpdatesEvery30msUntilStopped() {
        ARLooper looper = new ARLooper();
        looper.startRepeating();
        // A second start while running adds no second chain of updates.
        looper.startRepeating();
        // At one update every 30 ms, 90 ms gives three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        assertEquals("a second start adds no chain", 3, engine.size());
        looper.stopRepeating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The update already queued when stopping still runs once, and nothing follows it.
        assertEquals("the queued update still runs", 4, engine.size());
        looper.startRepeating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        // After a restart it repeats again: three more in 90 ms, seven in all.
        assertEquals("it repeats again after a restart", 7, engine.size());
    }

    @Test
    public void assetsAreCopiedWithoutTheSystemsMediaFoldersAndJpgSuffixes() throws Exception {
        File dir = context.getExternalFilesDir(null);
        // Copies the ar asset folder into the external files directory; config.json keeps its
        // name, while skin.jpg is written as skin without the suffix.
        assertTrue(FileUtil.copyAssetsToApplicationDir(context, "ar"));
        assertEquals("scene", new String(Files.readAllBytes(new File(dir, "ar/config.json").toPath())));
        assertEquals("tex", new String(Files.readAllBytes(new File(dir, "ar/skin").toPath())));
        assertFalse(new File(dir, "ar/skin.jpg").exists());
        assertTrue(FileUtil.copyAssetsToApplicationDir(context, "images")); // the framework's own
        assertTrue(FileUtil.copyAssetsToApplicationDir(context, "webkit"));
        // The framework's asset folders report success, but nothing is written for them.
        assertFalse(new File(dir, "images").exists());
        assertFalse(new File(dir, "webkit").exists());
    }

    @Test
    public void resultPoseAndParamResetAndCopy() {
        InsightARResult result = new InsightARResult();
        result.sceneType = 2;
        result.timestamp = 4.5;
        result.camera.quaternion_opengl[3] = 0.5f;
        result.camera.center_opengl[1] = 2f;
        result.param.width = 640;
        result.param.fov[1] = 60f;
        result.param.focalLength[0] = 3f;
        result.param.projectionMatrix[15] = 1f;
        result.param.orientation = 2;
        InsightARResult copy = new InsightARResult();
        // copyTo copies the scene type, time, camera pose and param fields, and shares the video
        // buffer instead of copying it.
        result.copyTo(copy);
        assertEquals(2, copy.sceneType);
        assertEquals(4.5, copy.timestamp, 0);
        assertEquals(0.5f, copy.camera.quaternion_opengl[3], 0f);
        assertEquals(2f, copy.camera.center_opengl[1], 0f);
        assertEquals(640, copy.param.width);
        assertEquals(60f, copy.param.fov[1], 0f);
        assertEquals(3f, copy.param.focalLength[0], 0f);
        assertEquals(1f, copy.param.projectionMatrix[15], 0f);
        assertEquals(2, copy.param.orientation);
        assertSame(result.videoBuffer, copy.videoBuffer);

        result.videoBuffer.textureY = 7;
        // reset sets both quaternions to the identity (0, 0, 0, 1), centres, width, fov and
        // timestamp to zero, orientation to 3, and texture Y in the video buffer back to 0.
        result.reset();
        assertArrayEquals(new float[]{0, 0, 0, 1}, result.camera.quaternion_opengl, 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1}, result.camera.quaternion_u3d, 0f);
        assertArrayEquals(new float[]{0, 0, 0}, result.camera.center_opengl, 0f);
        assertEquals(0, result.param.width);
        assertEquals(0f, result.param.fov[1], 0f);
        assertEquals(3, result.param.orientation);
        assertEquals(0, result.videoBuffer.textureY);
        assertEquals(0.0, result.timestamp, 0);
    }
}

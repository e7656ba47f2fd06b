/*
 * Robolectric tests of the three verification controllers, with this class as their view. NV21
 * frames of a face, a moved face or no card are handed in through onPreviewFrame, and each view
 * callback appends a short entry to log, so assertions read the order of events. Callbacks go
 * through a main-looper handler, so feed repeatedly hands a frame, sleeps 40 ms and idles the
 * looper until a condition holds, failing after 10 s. given builds a VerificationController over
 * detectors that the test initializes itself.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.FaceCaptureViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf2;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartValidator;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.face.testsupport.Nv21Frames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

/** The three controllers on preview frames as an app hands them; this test is their view. */
@RunWith(RobolectricTestRunner.class)
public class ViewControllerTest
        implements ViewUpdateEventHandlerIf, FaceCaptureViewUpdateEventHandlerIf, ViewUpdateEventHandlerIf2 {
    private static final int W = 320;
    private static final int H = 240;
    /**
     * Frames are built once for the class; every test feeds the same arrays.
     */
    private static final byte[] FACE = Nv21Frames.face(W, H);
    private static final byte[] MOVED = Nv21Frames.movedFace(W, H);
    private static final AccessInfo ACCESS = new AccessInfo("id", "secret");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks posted here run only when the test idles the main looper, which feed does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> log = new ArrayList<>();
    /**
     * The last image handed to the view by a prestart or liveness success.
     */
    private byte[] jpeg;
    /**
     * Wraps the front camera and is passed with every frame.
     */
    private CameraManager.CameraProxy camera;

    /** Cameras 0 (back, orientation 90) and 1 (front, 270); 1 is in use. */
    @Before
    public void openFrontCamera() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, CameraInfo.CAMERA_FACING_FRONT, 270);
        // The front camera's preview is set to 320x240 so that it matches the frames' size.
        Camera front = Camera.open(1);
        Camera.Parameters p = front.getParameters();
        p.setPreviewSize(W, H);
        front.setParameters(p);
        camera = new CameraManager.CameraProxy(front);
    }

    @Test
    public void verificationControllerRunsPrestartThenLiveness() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL);
        VerificationController c = new VerificationController(ACCESS, this, null, config, activity, handler, 0);
        // Waits only for the controller's init to report; no frames are handed yet.
        feed(null, () -> log.contains("initSucc"));
        c.nextVerificationStep();
        feed(c, () -> log.contains("prestartSuccess"), FACE);
        // The prestart image must decode as a bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        c.enterLivenessDetection();
        assertEquals(VerificationController.STEP_LIVENESS, c.getCurrentStep());

        // Waits for the first action change, entry action0:0, before moving on.
        feed(c, () -> log.contains("action0:0"), FACE);
        c.nextAction();
        // Face and moved face alternate until the liveness check succeeds.
        feed(c, () -> log.contains("livenessSuccess"), FACE, MOVED);
        // Three action changes with indexes 0, 1 and 2 in order, each logged with the lastResult
        // it reported.
        assertEquals(Arrays.asList("action0:0", "action1:3", "action2:2"), only("action"));
        assertTrue(only("frame").size() >= 3);
        c.uninit();
    }

    @Test
    public void faceCaptureControllerFinishesOnPrestartSuccess() throws Exception {
        FaceCaptureController c =
                new FaceCaptureController(ACCESS, this, (ImageProcessParameter) null, activity, handler);
        feed(null, () -> log.contains("initSucc"));
        c.nextVerificationStep();
        feed(c, () -> log.contains("prestartSuccess"), FACE);
        // One prestart frame is enough: the log holds exactly these three entries.
        assertEquals(Arrays.asList("initSucc", "prestartFrame", "prestartSuccess"), log);
        // For face capture the prestart success itself ends the session.
        assertEquals(FaceCaptureController.STEP_FINISH, c.getCurrentStep());
        c.uninit();
    }

    @Test
    public void verificationWithPrestartControllerGoesFromPrestartToLivenessSuccess() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_1_ACTION_ALL_PASS);
        VerificationWithPrestartController c = new VerificationWithPrestartController(ACCESS, this,
                new ImageProcessParameter(false, 0.9F, 0.0F, 90), config, activity, handler);
        feed(null, () -> log.contains("initSucc"));
        c.nextVerificationStep();
        // No-card frames until the view has seen status 1 at least twice.
        feed(c, () -> only("status1").size() >= 2, Nv21Frames.noCard(W, H));
        feed(c, () -> log.contains("prestartSuccess"), FACE);
        // The entry just before prestartSuccess is status 2.
        assertEquals("status2", log.get(log.size() - 2));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // This controller is in the liveness step right after the prestart success, without a call
        // to enterLivenessDetection.
        assertEquals(VerificationWithPrestartController.STEP_LIVENESS, c.getCurrentStep());

        // Cleared so the check below proves that the liveness success handed over a new image.
        jpeg = null;
        feed(c, () -> log.contains("livenessSuccess"), FACE, MOVED);
        // The liveness actions start only after the prestart success.
        assertTrue(log.indexOf("action0:0") > log.indexOf("prestartSuccess"));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        c.uninit();
    }

    @Test
    public void theFirstNineFramesAreDropped() throws Exception {
        VerificationController c = given(Integer.MAX_VALUE);
        c.nextVerificationStep();
        // Nine frames, then 300 ms and an idle with nothing logged, show that none of them reached
        // a detector.
        for (int i = 0; i < 9; i++) {
            c.onPreviewFrame(FACE, camera, 0);
        }
        Thread.sleep(300);
        feed(null, () -> true);
        assertTrue(log.isEmpty());
        // The tenth frame is the first one handled, and it leads to a prestart success.
        c.onPreviewFrame(FACE, camera, 0);
        feed(null, () -> log.contains("prestartSuccess"));
        c.uninit();
    }

    /** The rotation is the first front camera's, else (several cameras, none front) the last one's. */
    @Test
    public void rotationComesFromTheCameraAndTheDisplay() throws Exception {
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        ShadowCamera.clearCameraInfo();
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 0);
        addCamera(1, CameraInfo.CAMERA_FACING_BACK, 90);
        // No front camera here: camera 1, the last one, at orientation 90, with the display at 270
        // must give 180.
        display.setRotation(Surface.ROTATION_270);
        assertEquals(180, firstFrameRotation());

        addCamera(2, CameraInfo.CAMERA_FACING_FRONT, 270);
        display.setRotation(Surface.ROTATION_0);
        // front last: 90 is the rotation the shared config starts with
        assertEquals(90, firstFrameRotation());
    }

    @Test
    public void stepsGoForwardOnlyAndLivenessWaitsForPrestartSuccess() throws Exception {
        VerificationController c = given(Integer.MAX_VALUE);
        // Entering liveness before the prestart step and before prestart success is ignored, while
        // nextVerificationStep moves to the prestart step.
        c.enterLivenessDetection();
        c.nextVerificationStep();
        c.enterLivenessDetection();
        assertEquals(VerificationController.STEP_PRESTART, c.getCurrentStep());

        feed(c, () -> log.contains("prestartSuccess"), FACE);
        c.enterLivenessDetection();
        assertEquals(VerificationController.STEP_LIVENESS, c.getCurrentStep());
        feed(c, () -> log.contains("livenessSuccess"), FACE, MOVED);
        // After the liveness success two more steps end at STEP_FINISH.
        c.nextVerificationStep();
        c.nextVerificationStep();
        assertEquals(VerificationController.STEP_FINISH, c.getCurrentStep());
        c.uninit();
    }

    @Test
    public void aPrestartFailureReachesTheView() throws Exception {
        // A 300 ms prestart timeout with no-card frames ends in failure 4, and the controller
        // stays in the prestart step.
        VerificationController c = given(300);
        c.nextVerificationStep();
        feed(c, () -> log.contains("prestartFail4"), Nv21Frames.noCard(W, H));
        assertEquals(VerificationController.STEP_PRESTART, c.getCurrentStep());
        c.uninit();
    }

    @Test
    public void aFailedInitGivesOnlyOnInitializeFail() throws Exception {
        LivenessDetectorConfig refused = new LivenessDetectorConfig();
        // Asking for more passes than actions makes the detector's init fail.
        refused.minPass = refused.totalActions + 1;
        VerificationController c = new VerificationController(ACCESS, this, null, refused, activity, handler, 0);
        // Waits for the first entry, then 300 ms more and an idle, so that any later callback
        // would show up in the log.
        feed(null, () -> !log.isEmpty());
        Thread.sleep(300);
        feed(null, () -> true);
        assertEquals(Arrays.asList("initFail"), log);
        // nextAction and uninit after a failed init must not throw.
        c.nextAction();
        c.uninit();

        // A folder where the model zip is to be copied makes the face capture init fail.
        File blocked = new File(ApplicationParameters.MODEL_ZIP_PATH);
        // Any old file is removed first so that mkdir succeeds and leaves a folder at the zip's
        // path.
        blocked.delete();
        assertTrue(blocked.mkdir());
        try {
            FaceCaptureController f = new FaceCaptureController(ACCESS, this, (ImageProcessParameter) null, activity, handler);
            feed(null, () -> log.size() > 1);
            Thread.sleep(300);
            feed(null, () -> true);
            // The first initFail comes from the controller above, the second from face capture.
            assertEquals(Arrays.asList("initFail", "initFail"), log);
            f.uninit();
        } finally {
            // Removed even if the assertions fail, so later model copies are not blocked.
            blocked.delete();
        }
    }

    @Test
    public void uninitWhileTheInitThreadRunsCrashesNothing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread, including the controllers' init threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Each controller is released right after construction, while its init thread may
            // still be running.
            new VerificationWithPrestartController(ACCESS, this, new ImageProcessParameter(false, 0.9F, 0.0F, 90),
                    new LivenessDetectorConfig(), activity, handler).uninit();
            new VerificationController(ACCESS, this, null, null, activity, handler, 0).uninit();
            new FaceCaptureController(ACCESS, this, (ImageProcessParameter) null, activity, handler).uninit();
            // Waits up to 10 s for every init thread, so late crashes or callbacks happen before
            // the checks.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("InitControllerThread")) {
                    t.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        feed(null, () -> true);
        // No thread crashed, and no callback reached the view after uninit.
        assertEquals(Arrays.asList(), crashes);
        assertTrue(log.isEmpty());
    }

    /** A VerificationController on detectors the test made and initialized (first constructor). */
    private VerificationController given(int prestartTimeoutMs) throws Exception {
        PrestartValidator validator = new PrestartValidator();
        LivenessDetector detector = new LivenessDetector();
        // The controller is made first because both detectors need it as their listener.
        VerificationController c = new VerificationController(ACCESS, this, validator, detector, activity, handler);
        LivenessDetectorConfig capture = new LivenessDetectorConfig();
        capture.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
        // The capture config's timeout becomes the prestart timeout; Integer.MAX_VALUE means it
        // never runs out during a test.
        capture.timeoutMs = prestartTimeoutMs;
        validator.init(activity, handler, c, null, capture);
        detector.init(activity, handler, c, null, null, 0);
        return c;
    }

    /** The rotation a new controller writes into the shared config on its first (dropped) frame. */
    private int firstFrameRotation() throws Exception {
        VerificationController c = given(Integer.MAX_VALUE);
        // Set to -1 first so the value read back is the one the new controller wrote.
        FrameData.sImageConfigForVerify.setPreRotationDegree(-1);
        c.onPreviewFrame(FACE, camera, 0);
        c.uninit();
        return FrameData.sImageConfigForVerify.getPreRotationDegree();
    }

    private static void addCamera(int id, int facing, int orientation) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs posted callbacks, handing c (if any) the frames in turn, every 40 ms until done; 10 s at most. */
    private void feed(CameraManager.CameraPreviewDataCallback c, BooleanSupplier done, byte[]... frames)
            throws Exception {
        // The 10 s limit is measured from the start of this call.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no callback in time", System.currentTimeMillis() < end);
            if (c != null) {
                // Frames are handed in turn: with FACE and MOVED, even rounds get FACE and odd
                // rounds get MOVED.
                c.onPreviewFrame(frames[i % frames.length], camera, 0);
            }
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers callbacks posted while the condition was being met.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> only(String prefix) {
        return log.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    @Override
    public void onInitializeSucc() {
        log.add("initSucc");
    }

    @Override
    public void onInitializeFail(Throwable cause) {
        log.add("initFail");
    }

    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeout) {
        log.add("prestartFrame");
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames frames) {
        // Delegates to the byte[] form, so both listener interfaces log the same prestartSuccess
        // entry and set jpeg.
        onPrestartSuccess(frames.frame);
    }

    @Override
    public void onPrestartSuccess(byte[] image) {
        jpeg = image;
        log.add("prestartSuccess");
    }

    @Override
    public void onPrestartFail(int result) {
        log.add("prestartFail" + result);
    }

    @Override
    public void onStatusDetected(int status) {
        log.add("status" + status);
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames frames) {
        jpeg = frames.frame;
        log.add("livenessSuccess");
    }

    @Override
    public void onLivenessFail(int failReason, LivenessDetectionFrames frames) {
        log.add("livenessFail" + failReason);
    }

    @Override
    public void onActionChanged(int lastType, int lastResult, int newType, int index) {
        // Entries read action<index>:<lastResult>, the form the action checks above compare
        // against.
        log.add("action" + index + ":" + lastResult);
    }

    @Override
    public void onFrameDetected(int type, int actionState, int sessionState, int remainingTimeout) {
        log.add("frame");
    }
}

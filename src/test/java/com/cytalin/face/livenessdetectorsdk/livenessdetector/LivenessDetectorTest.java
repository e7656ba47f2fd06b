/*
 * Drives LivenessDetector end to end on synthetic NV21 frames, with a Recorder listener that
 * captures every callback. Each test calls init and pushes frames through feed. When movement is
 * wanted, feed alternates a still face and a moved face, and it idles the main looper so posted
 * callbacks run. The test then checks what the Recorder saw. tearDown turns debug mode off and
 * calls uninit, ignoring the exception that comes when the test already ended the detector. The
 * workers helper takes a snapshot of threads named LivenessDetectorWorker, so tests can check that
 * uninit leaves no new worker behind.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.testsupport.Nv21Frames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectorTest {
    /**
     * Every frame uses this size unless a test swaps width and height.
     */
    private static final int W = 320;
    private static final int H = 240;
    /**
     * FACE and MOVED are built once at W by H. feed alternates them to simulate head movement, and
     * FACE.length is the size expected for a saved processed frame.
     */
    private static final byte[] FACE = Nv21Frames.face(W, H);
    private static final byte[] MOVED = Nv21Frames.movedFace(W, H);

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity,
     * main-looper handler, detector and recorder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LivenessDetector detector = new LivenessDetector();
    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() throws Exception {
        detector.setDebugMode(false);
        try {
            detector.uninit();
        } catch (Exception alreadyUninitialized) {
            // the test ended it itself
        }
    }

    @Test
    public void detectsLivenessFromMovementAndRestartsWithFrameIdsFromZero() throws Exception {
        // These are the worker threads that exist before init. At the end, every worker must be
        // one of these, so this detector leaves none running.
        Set<Thread> workersBefore = workers();
        // With debug mode on, processed frames are expected under STORAGE_PATH/frames_processed,
        // as checked below. No model file is expected at MODEL_PATH.
        detector.setDebugMode(true);
        detector.init(activity, handler, recorder, null, new LivenessDetectorConfig(), 0);
        assertFalse(new File(ApplicationParameters.MODEL_PATH).exists());

        // Alternating still and moved frames should pass all three actions. The callbacks report
        // indices 0, 1 and 2 with types head up, head shake and mouth open in that order, and at
        // least six frame callbacks arrive.
        feed(true, () -> recorder.success != null);
        assertEquals(Arrays.asList(0, 1, 2), recorder.actionIndices);
        assertEquals(Arrays.asList(FacialActionType.HEAD_UP, FacialActionType.HEAD_SHAKE_SIDE_TO_SIDE,
                FacialActionType.MOUTH_OPEN), recorder.actionTypes);
        assertTrue(recorder.framesDetected >= 6);
        LivenessDetectionFrames frames = recorder.success;
        // The success payloads are UTF-8 JSON. The compact package holds one JPEG, the full
        // package holds three, and the package under pack_parameter holds one.
        assertEquals(1, jpegList(frames.verificationPackage, "images").length());
        assertEquals(3, jpegList(frames.verificationPackageFull, "images").length());
        assertEquals(1, jpegList(frames.verificationPackageWithFanpaiFull, "pack_parameter").length());
        assertNotNull(BitmapFactory.decodeByteArray(frames.frame, 0, frames.frame.length));

        File processed = new File(ApplicationParameters.STORAGE_PATH, "frames_processed");
        // Frame 0 is saved raw, so its file length equals the length of the NV21 buffer that was
        // fed.
        assertEquals(FACE.length, new File(processed, "0.nv21").length());
        // The saved frames are deleted so that a new 0.nv21 after restartSession can only come
        // from frame numbering starting again at zero.
        for (File saved : processed.listFiles()) {
            assertTrue(saved.delete());
        }
        // success is cleared before the restart so that feed waits for the second session's
        // result, not the first one's.
        recorder.success = null;
        detector.restartSession();
        feed(true, () -> recorder.success != null);
        assertTrue(new File(processed, "0.nv21").exists());
        // The second session's indices are appended after the first session's and start again at
        // 0.
        assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), recorder.actionIndices);

        detector.uninit();
        // After uninit, doDetection throws, and the worker check confirms that no thread made by
        // this detector is still alive.
        assertThrows(Exception.class, () -> detector.doDetection(FACE, W, H));
        assertTrue(workersBefore.containsAll(workers()));
    }

    @Test
    public void nextActionFailsTheCurrentActionAndEndsWhenTooManyFailed() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        // With the default three actions, minPass 2 and maxFail 1 allow one failed action, and a
        // second failure ends the session.
        config.minPass = 2;
        config.maxFail = 1;
        detector.init(activity, handler, recorder, null, config, 0);
        feed(false, () -> recorder.actionIndices.size() == 1);
        // nextAction fails the current action, so the next onActionChanged reports 3 as the
        // previous result.
        detector.nextAction();
        feed(false, () -> recorder.actionIndices.size() == 2);
        assertEquals(Integer.valueOf(3), recorder.previousResults.get(1));
        // A second forced failure goes past maxFail 1, and the session ends with fail code 3.
        detector.nextAction();
        feed(false, () -> recorder.failCode != null);
        assertEquals(Integer.valueOf(3), recorder.failCode);
    }

    @Test
    public void actionWithoutMovementTimesOut() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        // Still frames never complete an action, so with a 300 ms limit the session ends with fail
        // code 4.
        config.timeoutMs = 300;
        detector.init(activity, handler, recorder, null, config, 0);
        feed(false, () -> recorder.failCode != null);
        assertEquals(Integer.valueOf(4), recorder.failCode);
    }

    @Test
    public void doDetectionAndInitRejectMisuse() throws Exception {
        // doDetection before any init throws, and so does a second init without an uninit in
        // between.
        assertThrows(Exception.class, () -> detector.doDetection(FACE, W, H));
        // init accepts a null config.
        detector.init(activity, handler, recorder, null, null, 0);
        assertThrows(Exception.class,
                () -> detector.init(activity, handler, recorder, null, null, 0));
        assertTrue(detector.doDetection(FACE, W, H));
        // An empty buffer is rejected with NullPointerException. A frame whose width and height
        // differ from the earlier frame's is rejected with IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> detector.doDetection(new byte[0], W, H));
        assertThrows(IllegalArgumentException.class,
                () -> detector.doDetection(Nv21Frames.face(H, W), H, W));

        // 重新初始化后可以使用另一种尺寸
        detector.uninit();
        detector.init(activity, handler, recorder, null, null, 0);
        assertTrue(detector.doDetection(Nv21Frames.face(H, W), H, W));
    }

    @Test
    public void uninitWaitsForAWorkerThatIsSlowToStop() throws Exception {
        Set<Thread> workersBefore = workers();
        // posting is released when the worker first posts to the handler, which proves the worker
        // is inside that post when uninit is called.
        CountDownLatch posting = new CountDownLatch(1);
        // Holds the worker for a second in its first post, as a slow frame would, whatever the interrupt.
        Handler slow = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posting.countDown();
                boolean interrupted = false;
                for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                // The interrupt flag is set again so the worker can still see it once the post
                // returns.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        detector.init(activity, slow, recorder, null, null, 0);
        detector.doDetection(FACE, W, H);
        assertTrue(posting.await(10, TimeUnit.SECONDS));
        // uninit must wait out the held post, and afterwards no new worker thread may remain.
        detector.uninit();
        assertTrue(workersBefore.containsAll(workers()));
    }

    @Test
    public void initFailsWhenTheSessionRefusesTheConfig() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        // A minPass one above totalActions is refused by the session manager. init then throws,
        // and the detector stays uninitialized, as the doDetection check shows.
        config.minPass = config.totalActions + 1;
        Exception refused = assertThrows(Exception.class,
                () -> detector.init(activity, handler, recorder, null, config, 0));
        assertTrue(refused.getMessage().startsWith("Can't initialize session manager"));
        assertThrows(Exception.class, () -> detector.doDetection(FACE, W, H));
    }

    /** Feeds a frame every 40 ms (alternately still and moved when movement) until done; 30 s at most. */
    private void feed(boolean movement, BooleanSupplier done) throws Exception {
        // The 30 s deadline turns a missing callback into an assertion failure instead of a test
        // that hangs.
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no callback in time", System.currentTimeMillis() < end);
            // When movement is on, odd iterations send MOVED, so the frames go FACE, MOVED, FACE,
            // MOVED and so on.
            detector.doDetection(movement && i % 2 == 1 ? MOVED : FACE, W, H);
            Thread.sleep(40);
            // Idling the main looper runs the callbacks the worker posted to handler, and these
            // update the Recorder before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Threads are matched by name alone, so any LivenessDetectorWorker in the process is counted.
     */
    private static Set<Thread> workers() {
        Set<Thread> workers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LivenessDetectorWorker")) {
                workers.add(thread);
            }
        }
        return workers;
    }

    /**
     * Parses a verification package as UTF-8 JSON and returns the jpeg_list array under the given
     * key.
     */
    private static JSONArray jpegList(byte[] verificationPackage, String key) throws Exception {
        return new JSONObject(new String(verificationPackage, StandardCharsets.UTF_8))
                .getJSONObject(key).getJSONArray("jpeg_list");
    }

    /**
     * Keeps every action change, the count of frame callbacks, and the last success payload or
     * fail code. Its fields are checked after feed idles the main looper.
     */
    private static class Recorder implements LivenessStatusListenerIf {
        final List<Integer> previousResults = new ArrayList<>();
        final List<Integer> actionTypes = new ArrayList<>();
        final List<Integer> actionIndices = new ArrayList<>();
        int framesDetected;
        LivenessDetectionFrames success;
        Integer failCode;

        @Override
        public void onLivenessSuccess(LivenessDetectionFrames frames) {
            success = frames;
        }

        @Override
        public void onLivenessFail(int errorCode, LivenessDetectionFrames frames) {
            failCode = errorCode;
        }

        @Override
        public void onActionChanged(int previousType, int previousResult, int type, int index) {
            // Each action change appends to all three lists at once, so the same position in each
            // list describes the same change.
            previousResults.add(previousResult);
            actionTypes.add(type);
            actionIndices.add(index);
        }

        @Override
        public void onFrameDetected(int type, int result, int sessionState, int remainingMs) {
            framesDetected++;
        }
    }
}

/*
 * Runs PrestartValidator with the face capture config and an anonymous listener that counts frame
 * callbacks and keeps the success payload. noCard frames produce frame callbacks but no success,
 * and face frames bring a success whose frame BitmapFactory can decode. After success, doDetection
 * turns frames away until uninit and a new init start another round. That round must accept frames
 * and succeed again.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.face.testsupport.Nv21Frames;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrestartValidatorTest {
    private static final int W = 320;
    private static final int H = 240;

    private final PrestartValidator validator = new PrestartValidator();
    /**
     * The listener sets these when feed idles the main looper, and feed's done condition reads
     * them.
     */
    private int framesDetected;
    private LivenessDetectionFrames success;

    @Test
    public void succeedsOnTheFirstUsableFrameThenTakesNoMoreFramesUntilInitAgain() throws Exception {
        LivenessDetectorConfig config = new LivenessDetectorConfig();
        config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());
        PrestartEventListenerIf listener = new PrestartEventListenerIf() {
            @Override
            public void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeout) {
                framesDetected++;
            }

            @Override
            public void onPrestartSuccess(LivenessDetectionFrames frames) {
                success = frames;
            }

            @Override
            public void onPrestartFail(int result) {
            }
        };
        validator.init(activity, handler, listener, null, config);

        // Two or more frame callbacks on noCard frames show that detection is running while
        // success stays null.
        feed(Nv21Frames.noCard(W, H), () -> framesDetected >= 2);
        assertNull(success);
        feed(Nv21Frames.face(W, H), () -> success != null);
        // The success frame is encoded image data that BitmapFactory can decode.
        assertNotNull(BitmapFactory.decodeByteArray(success.frame, 0, success.frame.length));
        // Once success is reported, doDetection returns false instead of taking the frame.
        assertFalse(validator.doDetection(Nv21Frames.face(W, H), W, H));
        validator.uninit();

        // success is cleared so the second feed waits for a new success, not the first round's.
        success = null;
        validator.init(activity, handler, listener, null, config);
        // After uninit and init, the validator takes frames again.
        assertTrue(validator.doDetection(Nv21Frames.face(W, H), W, H));
        feed(Nv21Frames.face(W, H), () -> success != null);
        validator.uninit();
    }

    /** Feeds the frame every 40 ms until done; 30 s at most. */
    private void feed(byte[] frame, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The same frame is sent on every pass; nothing alternates as it does in the detector
        // test.
        while (!done.getAsBoolean()) {
            assertTrue("no callback in time", System.currentTimeMillis() < end);
            validator.doDetection(frame, W, H);
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

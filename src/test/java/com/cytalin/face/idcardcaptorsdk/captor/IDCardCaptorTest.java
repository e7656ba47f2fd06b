/*
 * Robolectric tests of the ID card captor. Frames go into doDetection on the test thread, and
 * results and captured images arrive through a listener whose callbacks run on a separate handler
 * thread. The callbacks fill blocking queues that the test polls with timeouts. With SAVE_IMAGE
 * on, the test reads a frame's file in frames_processed as "taken into the buffer" and in
 * frames_dropped as "dropped", and so learns what the worker accepted. Other tests cover the
 * argument checks of doDetection and a second init without uninit.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import com.cytalin.face.idcardcaptorsdk.captor.configs.ApplicationParameters;
import com.cytalin.face.testsupport.Nv21Frames;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardCaptorTest {
    private static final int W = 640;
    private static final int H = 480;
    private static final String[] SAVE_FOLDERS = {"frames_processed", "frames_dropped"};

    /**
     * Result codes in arrival order, filled on the events thread and polled by the test thread.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<CapturedIDCardImage> captured = new LinkedBlockingQueue<>();
    private final IDCardCaptureEventHandlerIf listener = new IDCardCaptureEventHandlerIf() {
        @Override
        public void onFrameResult(int resultCode) {
            results.add(resultCode);
        }

        @Override
        public void onIDCardCaptured(CapturedIDCardImage image) {
            captured.add(image);
        }
    };
    private final IDCardCaptor captor = new IDCardCaptor();
    private Activity activity;
    private HandlerThread events;
    private Handler handler;
    private int fed;  // 已送入的帧数，即下一帧的 frameId

    @Before
    public void setUp() {
        new File(ApplicationParameters.STORAGE_PATH).mkdirs();
        for (String folder : SAVE_FOLDERS) {
            // Each test instance counts frame ids from 0 again, so files left by an earlier test
            // would make savedAsProcessed answer at once for a reused id.
            File[] old = new File(ApplicationParameters.STORAGE_PATH, folder).listFiles();
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        events = new HandlerThread("events");
        events.start();
        // Callbacks run on their own looper thread, so they are delivered while the test thread
        // blocks in poll or sleeps.
        handler = new Handler(events.getLooper());
    }

    @After
    public void tearDown() {
        // SAVE_IMAGE is static and would otherwise stay on for later tests.
        ApplicationParameters.SAVE_IMAGE = false;
        // Runs even when a test failed midway, so the captor's worker is stopped before the next
        // test.
        captor.uninit();
        events.quit();
    }

    private void feed(byte[] nv21) throws Exception {
        captor.doDetection(nv21, W, H);
        fed++;
    }

    /** Waits until the save pool (one thread, in order) wrote frame id; true when it entered the buffer. */
    private boolean savedAsProcessed(int id) throws InterruptedException {
        // Checks every 5 ms for up to 5 s; the processed folder is checked first, so a frame found
        // there counts as accepted.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (new File(ApplicationParameters.STORAGE_PATH, "frames_processed/" + id + ".nv21").exists()) return true;
            if (new File(ApplicationParameters.STORAGE_PATH, "frames_dropped/" + id + ".nv21").exists()) return false;
        }
        throw new AssertionError("frame " + id + " was not saved");
    }

    private static int grey(int pixel) {
        return Color.green(pixel);  // 准备好的图像是灰度图
    }

    @Test
    public void capturesACardFromFramesThenIgnoresLaterFrames() throws Exception {
        ApplicationParameters.SAVE_IMAGE = true;
        captor.init(activity, handler, listener, IDCardCaptor.CARD_TYPE_FRONT);
        byte[] noCard = Nv21Frames.noCard(W, H);
        byte[] card = Nv21Frames.card(W, H);

        // 连续送入：第一帧进入缓冲区，工作线程来不及处理的帧被丢弃；两种都被保存
        for (int i = 0; i < 20; i++) feed(noCard);
        // The first feedback for no-card frames must be a nonzero code.
        Integer code = results.poll(5, SECONDS);
        assertNotNull(code);
        assertNotEquals(0, code.intValue());
        // Saves happen on one thread in order, so once the last of the 20 frames is written the
        // other 19 are too, and the folder listing below is complete.
        savedAsProcessed(fed - 1);
        for (String folder : SAVE_FOLDERS) {
            assertTrue(folder, new File(ApplicationParameters.STORAGE_PATH, folder).list().length > 0);
        }

        CapturedIDCardImage image = null;
        // At most 250 frames with a 20 ms wait each, so the capture gets about 5 s.
        for (int i = 0; image == null && i < 250; i++) {
            feed(card);
            image = captured.poll(20, MILLISECONDS);
        }
        assertNotNull(image);
        Bitmap prepared = BitmapFactory.decodeByteArray(image.idcardImageData, 0, image.idcardImageData.length);
        // The captured JPEG decodes to exactly the configured crop size.
        assertEquals(ApplicationParameters.FACE_IMAGE_CROP_WIDTH, prepared.getWidth());
        assertEquals(ApplicationParameters.FACE_IMAGE_CROP_HEIGHT, prepared.getHeight());
        assertTrue(grey(prepared.getPixel(20, 200)) > 245);  // 左侧白边
        // At x 150 the pixel at y 200 must be at least 21 grey levels brighter than the one at y
        // 20.
        assertTrue(grey(prepared.getPixel(150, 200)) > grey(prepared.getPixel(150, 20)) + 20);

        // 捕获之后的帧仍被取走但不再反馈：第二个进入缓冲区的帧说明第一个已处理完
        results.clear();
        // Keeps feeding until two frames have been saved as processed; the fed < 500 check bounds
        // the loop if the worker never takes one.
        for (int accepted = 0; accepted < 2; ) {
            assertTrue(fed < 500);
            feed(noCard);
            if (savedAsProcessed(fed - 1)) accepted++;
        }
        // The handler runs posted work in order, so once this runnable has run, every callback
        // posted before it has been delivered, and empty queues then prove there was no feedback.
        CountDownLatch flushed = new CountDownLatch(1);
        handler.post(flushed::countDown);
        assertTrue(flushed.await(5, SECONDS));
        assertTrue(results.isEmpty());
        assertEquals(0, captured.size());

        captor.uninit();
        // After uninit the worker thread, found by its TAG name, must end within 2 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (IDCardCaptorWorker.TAG.equals(t.getName())) {
                t.join(2000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void doDetectionRejectsFramesBeforeInitEmptyOrOfAnotherSize() throws Exception {
        byte[] frame = Nv21Frames.noCard(W, H);
        // Before init the exception must be exactly Exception, not a subclass.
        assertEquals(Exception.class, assertThrows(Exception.class, () -> captor.doDetection(frame, W, H)).getClass());

        captor.init(activity, handler, listener, IDCardCaptor.CARD_TYPE_FRONT);
        // 空数据在记录尺寸之后才被拒绝，所以第一帧即使为空也确定了尺寸
        assertThrows(NullPointerException.class, () -> captor.doDetection(new byte[0], W, H));
        // Width and height swapped do not match the 640x480 recorded from the first call.
        assertThrows(IllegalArgumentException.class, () -> captor.doDetection(frame, H, W));

        // 重新初始化后可以使用另一种尺寸
        captor.uninit();
        captor.init(activity, handler, listener, IDCardCaptor.CARD_TYPE_FRONT);
        // A 480x640 frame is accepted once a new init has cleared the recorded size.
        captor.doDetection(Nv21Frames.noCard(H, W), H, W);
    }

    @Test
    public void initTwiceWithoutUninitThrows() throws Exception {
        captor.init(activity, handler, listener, IDCardCaptor.CARD_TYPE_BACK);
        Exception second = assertThrows(Exception.class,
                () -> captor.init(activity, handler, listener, IDCardCaptor.CARD_TYPE_BACK));
        // A second init without uninit must also throw exactly Exception.
        assertEquals(Exception.class, second.getClass());
    }
}

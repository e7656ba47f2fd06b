package com.cytalin.face.livenessdetectorsdk.utilities.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionUtilTest {

    /**
     * Android's face detector is native code that Robolectric does not run; this shadow finds the
     * one face a test places, given as fractions of the bitmap and an eye distance in pixels.
     */
    @Implements(FaceDetector.class)
    public static class FaceShadow {
        private static float[] face;
        private int width;
        private int height;

        public static void place(float midXFraction, float midYFraction, float eyesDistance) {
            face = new float[] {midXFraction, midYFraction, eyesDistance};
        }

        public static void none() {
            face = null;
        }

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            return face == null ? 0 : 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face found, int index) {
            ReflectionHelpers.setField(found, "mMidPointX", face[0] * width);
            ReflectionHelpers.setField(found, "mMidPointY", face[1] * height);
            ReflectionHelpers.setField(found, "mEyesDist", face[2]);
        }
    }

    @After
    public void tearDown() {
        FaceShadow.none();
    }

    private static Bitmap white(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void detectAndroidBoxesTheFaceTwoAndAHalfEyeDistancesSquareShiftedDown() {
        Bitmap bitmap = white(400, 200, Bitmap.Config.RGB_565);
        assertTrue(FaceDetectionUtil.DetectAndroid(bitmap).isEmpty());

        FaceShadow.place(0.25f, 0.5f, 40);
        List<DetectedRect> found = FaceDetectionUtil.DetectAndroid(bitmap);
        assertEquals(1, found.size());
        assertEquals(new Rect(50, 70, 150, 170), found.get(0).rect);
    }

    @Test
    public void drawRectsStrokesEachRectInTheNextColour() {
        Bitmap bitmap = white(200, 200, Bitmap.Config.ARGB_8888);
        FaceDetectionUtil.DrawRectsOnBitmap(bitmap,
                Arrays.asList(new Rect(20, 20, 80, 80), new Rect(110, 110, 180, 180)));
        assertEquals(Color.BLUE, bitmap.getPixel(20, 50));
        assertEquals(Color.CYAN, bitmap.getPixel(180, 140));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(95, 95));
    }

    @Test
    public void drawRectWithColourStrokesTheRectAndLeavesTheBitmapForNoRect() {
        Bitmap bitmap = white(100, 100, Bitmap.Config.ARGB_8888);
        FaceDetectionUtil.DrawRectOnBitmapWithColor(bitmap, null, Color.RED);
        assertEquals(Color.WHITE, bitmap.getPixel(10, 50));

        FaceDetectionUtil.DrawRectOnBitmapWithColor(bitmap, new Rect(10, 10, 90, 90), Color.RED);
        assertEquals(Color.RED, bitmap.getPixel(10, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 14));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(97, 50));
    }

    @Test
    public void drawAndSaveSavesADrawnCopyAndLeavesTheBitmap() throws IOException {
        File storage = new File(ApplicationParameters.STORAGE_PATH);
        storage.mkdirs();
        List<File> before = Arrays.asList(storage.listFiles());
        Bitmap bitmap = white(100, 100, Bitmap.Config.ARGB_8888);

        FaceDetectionUtil.DrawAndSave(bitmap, new Rect(10, 10, 90, 90), Color.GREEN);

        assertEquals(Color.WHITE, bitmap.getPixel(10, 50));
        List<File> saved = new ArrayList<File>(Arrays.asList(storage.listFiles()));
        saved.removeAll(before);
        assertEquals(1, saved.size());
        byte[] file = Files.readAllBytes(saved.get(0).toPath());
        Bitmap copy = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertNear(Color.GREEN, copy.getPixel(10, 50));
        assertNear(Color.WHITE, copy.getPixel(50, 50));
    }
}

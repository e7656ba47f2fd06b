/*
 * Robolectric tests of the image helpers. They cover JPEG encoding from ARGB ints and from ARGB
 * bytes, turning RGB_565 camera data into bitmaps with rotation and front-camera mirroring,
 * rotating and cropping bitmaps, scaling a JPEG up to a width, and reading pixels and grey values.
 * Decoded JPEG colours are compared within a per-channel tolerance, since JPEG is lossy.
 */
package com.cytalin.face.idcardcaptorsdk.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    private static final int ORANGE = Color.rgb(255, 128, 0);

    /**
     * Each of red, green and blue must differ by less than 8; on failure the message shows the
     * actual colour in hex.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void argbToJpegEncodesIntPixelsAndArgbBytes() {
        int[] pixels = new int[16 * 8];
        java.util.Arrays.fill(pixels, ORANGE);
        Bitmap fromInts = decode(ImageUtil.convertARGBDataToJpegByteArray(pixels, 16, 8, 100));
        assertEquals(16, fromInts.getWidth());
        assertEquals(8, fromInts.getHeight());
        assertNear(ORANGE, fromInts.getPixel(5, 5));

        // Byte input uses 4 bytes per pixel in A, R, G, B order, here 8 wide and 16 high.
        byte[] bytes = new byte[8 * 16 * 4];
        for (int i = 0; i < bytes.length; i += 4) {
            bytes[i] = (byte) 0xff;      // A
            bytes[i + 1] = (byte) 0x00;  // R
            bytes[i + 2] = (byte) 0x80;  // G
            bytes[i + 3] = (byte) 0xff;  // B
        }
        Bitmap fromBytes = decode(ImageUtil.convertARGBDataToJpegByteArray(bytes, 8, 16, 100));
        assertEquals(8, fromBytes.getWidth());
        assertEquals(16, fromBytes.getHeight());
        // The bytes 0xff, 0x00, 0x80, 0xff read as opaque rgb(0, 128, 255).
        assertNear(Color.rgb(0, 128, 255), fromBytes.getPixel(3, 10));
    }

    /** An 8x4 RGB_565 picture, red at the top-left, white elsewhere. */
    private static byte[] rgb565RedCorner() {
        byte[] data = new byte[8 * 4 * 2];
        // All 0xff bytes make every pixel 0xFFFF, which is white in RGB_565.
        java.util.Arrays.fill(data, (byte) 0xff);
        data[0] = 0x00;  // 0xF800, little-endian
        data[1] = (byte) 0xf8;
        return data;
    }

    @Test
    public void capturedRgb565PicturesAreRotatedAndOnlyTheFrontCameraIsMirrored() {
        // The conversions read size and format from the camera's parameters, so preview format and
        // size are set to match the 8x4 RGB_565 data.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.RGB_565);
        parameters.setPreviewSize(8, 4);
        camera.setParameters(parameters);

        Bitmap back = ImageUtil.convertCapturedDataToBitmap(rgb565RedCorner(), camera, true);
        // A 90 degree turn swaps the sides: 8x4 becomes 4x8.
        assertEquals(4, back.getWidth());
        assertEquals(8, back.getHeight());
        assertEquals(Color.RED, back.getPixel(3, 0));  // 顺时针旋转
        Bitmap front = ImageUtil.convertCapturedDataToBitmap(rgb565RedCorner(), camera, false);
        // Mirroring moves the red pixel from (0,0) to (7,0); the clockwise turn then sends (x,y)
        // to (3-y, x) in the 4x8 result, which gives (3,7).
        assertEquals(Color.RED, front.getPixel(3, 7));  // 镜像后顺时针旋转
        // This overload, given only data and camera, lands red at the same (3,7) as the
        // front-camera case above.
        assertEquals(Color.RED, ImageUtil.convertByteArrayToBitmap(rgb565RedCorner(), camera).getPixel(3, 7));

        // With an explicit size, format and 90 degrees, the result stays 8 wide with red still at
        // (0,0), so no turn is applied here.
        Bitmap backUnrotated = ImageUtil.convertCapturedDataToBitmap(rgb565RedCorner(), true, 8, 4, 90, ImageFormat.RGB_565);
        assertEquals(8, backUnrotated.getWidth());
        assertEquals(Color.RED, backUnrotated.getPixel(0, 0));
    }

    @Test
    public void rotateAndSubBitmapMovePixels() {
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.RED);

        Bitmap rotated = ImageUtil.getRotateBitmap(image, 90);
        // 4x2 turned by 90 degrees gives 2x4; (x,y) goes to (1-y, x), so (0,0) goes to (1,0).
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
        assertEquals(Color.RED, rotated.getPixel(1, 0));  // 顺时针旋转：左上角到右上角

        image.setPixel(2, 1, Color.BLUE);
        Bitmap sub = ImageUtil.getSubBitmap(image, 3, 10);  // 高度超出，取原图高度
        // The crop keeps the top-left origin: pixels keep their coordinates, so the blue (2,1) is
        // still at (2,1) in the 3x2 result.
        assertEquals(3, sub.getWidth());
        assertEquals(2, sub.getHeight());
        assertEquals(Color.RED, sub.getPixel(0, 0));
        assertEquals(Color.BLUE, sub.getPixel(2, 1));
    }

    @Test
    public void scaledBitmapOnlyScalesUpToTheWidth() {
        Bitmap image = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
        image.eraseColor(ORANGE);
        byte[] jpeg = ImageUtil.convertBitmapToJPEGByteArray(image, 100);

        // A 10x6 image asked for width 20 is scaled by 2 to 20x12, keeping the aspect ratio.
        Bitmap up = ImageUtil.getScaledBitmap(jpeg, 10, 6, 20, new BitmapFactory.Options());
        assertEquals(20, up.getWidth());
        assertEquals(12, up.getHeight());
        assertNear(ORANGE, up.getPixel(10, 6));

        // A target width of 8, below 10, leaves the image at its own 10x6; nothing is scaled down.
        Bitmap kept = ImageUtil.getScaledBitmap(jpeg, 10, 6, 8, new BitmapFactory.Options());
        assertEquals(10, kept.getWidth());
        assertEquals(6, kept.getHeight());
    }

    @Test
    public void pixelsAreRowMajorAndGreyScaleWeighsRgb() {
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        image.setPixel(0, 0, Color.RED);
        image.setPixel(1, 0, Color.GREEN);
        image.setPixel(0, 1, Color.BLUE);
        image.setPixel(1, 1, Color.BLACK);
        int[] pixels = ImageUtil.getPixels(image);
        // Pixels come back row by row: (0,0), (1,0), (0,1), (1,1).
        assertArrayEquals(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.BLACK}, pixels);

        // 0.299 R + 0.587 G + 0.114 B，截断为字节（149 读作负数）
        assertArrayEquals(new byte[]{76, (byte) 149, 29, 0}, ImageUtil.toGreyScale(pixels, 2, 2));
    }
}

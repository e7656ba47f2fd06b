/*
 * Robolectric tests of the capture fragment in its four modes. show adds the fragment to a new
 * activity and raises its preview surface. capture encodes a test bitmap as the JPEG that the
 * camera shadow returns, clicks the take-picture button, idles the main looper and decodes what
 * the listener received. The tests check the screen and camera of each mode, autofocus on touch,
 * how ID card pictures are cut to the on-screen frame and scaled, when a face rect comes with the
 * picture, and how a selfie is turned.
 */
package com.cytalin.face.livenessdetectionviewsdk.imagecapturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.FaceDetectionUtilTest.FaceShadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureImageFragmentTest {

    /**
     * Robolectric's camera hands an empty picture; this one hands the JPEG that a test made, keeps
     * the camera last opened, and keeps the sensor's orientation apart from the display's, which
     * Robolectric's writes over it.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Set by capture before each click and static, so takePicture on whichever shadow instance
         * returns the current test picture.
         */
        static byte[] picture;
        static Camera opened;
        int displayOrientation;
        @RealObject
        private Camera real;

        @Implementation
        protected static Camera open(int cameraId) {
            // Opens through Robolectric's own shadow and keeps that camera, so tests can shadowOf
            // it for preview and autofocus checks.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // The JPEG callback runs at once with the stored bytes; the shutter and raw callbacks
            // are never called.
            jpeg.onPictureTaken(picture, real);
        }

        @Implementation
        protected void setDisplayOrientation(int degrees) {
            displayOrientation = degrees;
        }
    }

    private Activity activity;
    private CaptureImageFragment fragment;
    private final List<byte[]> jpegs = new ArrayList<byte[]>();
    private final List<DetectedRect> rects = new ArrayList<DetectedRect>();

    @Before
    public void setUp() {
        // Leaves exactly two cameras: back camera 0 at orientation 90 and front camera 1 at 270.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        FaceShadow.none();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Bitmap picture(int width, int height, int colour) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    private static void assertNear(int expected, int actual) {
        // Up to 23 per channel, since the colour passes through JPEG encoding twice and may be
        // scaled in between.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private int resource(String name, String type) {
        // Resource ids are looked up by name in the fixed package, so the test needs no generated
        // R class.
        return activity.getResources().getIdentifier(name, type, "com.cytalin.face");
    }

    private View view(String name) {
        return fragment.getView().findViewById(resource(name, "id"));
    }

    /** Shows the fragment of a mode in a new activity, its preview surface up. */
    private void show(int mode) {
        // A fresh activity for each call, so modes tested in one loop share no views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = CaptureImageFragment.newInstance(new AccessInfo("id", "secret"), mode);
        fragment.setArgs(activity, new OnImageCapturedEventListener() {
            public void OnImageCaptured(byte[] imageData, DetectedRect rect) {
                jpegs.add(imageData);
                rects.add(rect);
            }
        });
        // commitNow attaches the fragment at once, and idling the main looper then runs the work
        // it posted.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView preview = (SurfaceView) view("cytalin_face_cameraPreviewView");
        // Reports the surface at the preview view's own size; the tests afterwards expect the
        // camera to be previewing.
        shadowOf(preview).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
    }

    /** Takes the picture with the take-picture button; gives the delivered JPEG, decoded. */
    private Bitmap capture(Bitmap picture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        PictureCamera.picture = jpeg.toByteArray();
        jpegs.clear();
        rects.clear();
        // The click alone must not deliver; the image reaches the listener only when the main
        // looper is idled.
        view("cytalin_face_takePictureButton").performClick();
        assertTrue("delivered through the main thread's queue", jpegs.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one delivery per click.
        assertEquals(1, jpegs.size());
        return BitmapFactory.decodeByteArray(jpegs.get(0), 0, jpegs.get(0).length);
    }

    @Test
    public void eachModeShowsItsScreenRunsItsCameraAndDeliversTheCapturedJpeg() {
        int[] modes = {CaptureImageFragment.CAPTURE_MODE_IDCARD_FRONT, CaptureImageFragment.CAPTURE_MODE_IDCARD_BACK,
                CaptureImageFragment.CAPTURE_MODE_SELFIE, CaptureImageFragment.CAPTURE_MODE_BACK_CAMERA};
        String[] hints = {"cytalin_face_database_image_hint_front", "cytalin_face_database_image_hint_back"};
        int[] skeletonColours = {0xFF00E5FF, 0xFFFFD600};
        for (int mode : modes) {
            show(mode);
            // hints[mode] and skeletonColours[mode] index by mode, so the two ID card modes must
            // be 0 and 1, and every other mode compares above BACK.
            boolean idCard = mode <= CaptureImageFragment.CAPTURE_MODE_IDCARD_BACK;
            if (idCard) {
                assertEquals(activity.getString(resource(hints[mode], "string")),
                        ((TextView) view("cytalin_face_hintTextView")).getText().toString());
                ImageView skeleton = (ImageView) view("cytalin_face_idcardSkeletonImageView");
                // The frame drawable's top-left pixel carries the mode's colour: 0xFF00E5FF for
                // the front, 0xFFFFD600 for the back.
                assertEquals(skeletonColours[mode], ((BitmapDrawable) skeleton.getDrawable()).getBitmap().getPixel(0, 0));
            } else {
                assertTrue(((ImageView) view("cytalin_face_faceSkeletonImageView")).getDrawable() != null);
            }
            // Only the selfie mode opens camera 1, the front one; every other mode opens camera 0.
            assertEquals(mode == CaptureImageFragment.CAPTURE_MODE_SELFIE ? 1 : 0, ShadowCamera.getLastOpenedCameraId());
            ShadowCamera camera = shadowOf(PictureCamera.opened);
            assertTrue(camera.isPreviewing());

            View preview = view("cytalin_face_cameraPreviewView");
            // A touch down at (10,10) on the preview must ask the camera to autofocus.
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertTrue(camera.hasRequestedAutoFocus());

            Bitmap delivered = capture(picture(1280, 960, Color.GRAY));
            if (idCard) {
                // An ID card picture comes back cut narrower than the 1280-wide source, with both
                // sides even.
                assertTrue(delivered.getWidth() < 1280 && delivered.getWidth() % 2 == 0 && delivered.getHeight() % 2 == 0);
            } else {
                // Other modes give the whole 1280x960 picture turned by a quarter turn, so
                // 960x1280.
                assertEquals(960, delivered.getWidth());
                assertEquals(1280, delivered.getHeight());
            }
            // A plain grey picture with no face placed yields a null rect.
            assertNull(rects.get(0));
        }
    }

    @Test
    public void idCardPictureIsCutToTheFrameAndScaledToAnEven1920Width() {
        show(CaptureImageFragment.CAPTURE_MODE_IDCARD_BACK);
        View preview = view("cytalin_face_cameraPreviewView");
        View frame = view("cytalin_face_idcardSkeletonImageView");
        // For example, a frame whose top lies a quarter of the way down the preview gives
        // card.left = 3300 / 4 = 825.
        int width = 3300;
        int height = 2475;
        // The back camera's picture lies turned against the portrait screen: its x runs down the
        // screen, its y leftwards from the screen's right edge.
        Rect card = new Rect(width * (frame.getTop() - preview.getTop()) / preview.getHeight(),
                height * (preview.getRight() - frame.getRight()) / preview.getWidth(),
                width * (frame.getBottom() - preview.getTop()) / preview.getHeight(),
                height * (preview.getRight() - frame.getLeft()) / preview.getWidth());
        // Blue everywhere but red inside the card rect, so red at all four corners below shows the
        // cut lies inside the frame's area.
        Bitmap picture = picture(width, height, Color.BLUE);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(card);
        canvas.drawColor(Color.RED);

        Bitmap cut = capture(picture);

        // The cut is scaled to a width of exactly 1920.
        assertEquals(1920, cut.getWidth());
        assertEquals(0, cut.getHeight() % 2);
        // The card's aspect is kept within 2 px: a 1650x1100 card would give 1920 x 1100 / 1650 =
        // 1280.
        assertEquals(1920.0 * card.height() / card.width(), cut.getHeight(), 2);
        // Corner samples lie 5 or 6 px inside each edge.
        int right = cut.getWidth() - 6;
        int bottom = cut.getHeight() - 6;
        for (int[] point : new int[][] {{5, 5}, {right, 5}, {5, bottom}, {right, bottom}}) {
            assertNear(Color.RED, cut.getPixel(point[0], point[1]));
        }
    }

    @Test
    public void idCardFaceRectIsGivenOnlyForAFaceOfAtLeast140PxReachingTheRightHalf() {
        show(CaptureImageFragment.CAPTURE_MODE_IDCARD_FRONT);
        Bitmap picture = picture(1280, 960, Color.GRAY);

        // At size 60 the face comes out about 150 px wide in the cut; at 50 it is about 125 px,
        // below the 140 px limit in the test's name.
        FaceShadow.place(0.75f, 0.5f, 60);
        Bitmap cut = capture(picture);
        Rect face = rects.get(0).rect;
        assertEquals(150, face.width(), 1);
        // The face's right edge must reach at least the middle of the cut.
        assertTrue(face.right * 2 >= cut.getWidth());

        FaceShadow.place(0.75f, 0.5f, 50);
        capture(picture);
        assertNull("125 px is too small", rects.get(0));

        // A face at x 0.1 stays in the left half, so no rect is given even at size 60.
        FaceShadow.place(0.1f, 0.5f, 60);
        capture(picture);
        assertNull("left half", rects.get(0));
    }

    @Test
    public void selfiePictureIsTurnedAsTheFrontCameraNeeds() {
        show(CaptureImageFragment.CAPTURE_MODE_SELFIE);
        // Left half red, right half blue, so the turn can be read from where the red ends up.
        Bitmap picture = picture(640, 480, Color.BLUE);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(0, 0, 320, 480);
        canvas.drawColor(Color.RED);

        Bitmap turned = capture(picture);

        // Front camera at 270 degrees, display upright: (360 - 270) % 360 + 180 = 270 degrees,
        // which brings the picture's left half to the bottom.
        assertEquals(480, turned.getWidth());
        assertEquals(640, turned.getHeight());
        // In the 480x640 result y 600 lies in the bottom part and y 40 in the top, which is where
        // the left and right halves must land.
        assertNear(Color.RED, turned.getPixel(240, 600));
        assertNear(Color.BLUE, turned.getPixel(240, 40));
        assertNull(rects.get(0));
    }
}

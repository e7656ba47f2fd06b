package com.cytalin.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * Runs one {@link Camera} for a capture screen: opens the camera that the activity's intent names,
 * shows its preview on a SurfaceView and takes pictures.
 */
public class PhotoModule {
    private static final String TAG = PhotoModule.class.getSimpleName();

    private Activity activity;
    private View previewView;
    private SurfaceHolder surfaceHolder;
    private int cameraId;
    private int maxPictureWidth;
    private float targetPreviewRatio;
    private boolean plane;
    private boolean closeUp;

    /**
     * Null while closed: before onStart, after onStop, or when opening failed. Every method checks
     * it before use.
     */
    private Camera camera;
    private boolean surfaceReady;
    private boolean resumed;
    private CameraManager.CameraPictureCallback pictureCallback;

    /**
     * The preview can only be shown once the view's surface exists; the display is set and the
     * preview started when the surface is there, whichever of camera and surface comes last.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // Only marks the surface; the display is attached in surfaceChanged, which follows
            // creation.
            surfaceReady = true;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceReady = true;
            if (camera == null) {
                return;
            }
            // The preview restarts on the new surface; it stays stopped if attaching fails or the
            // module is paused.
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                LogUtil.e(TAG, "setPreviewDisplay failed", e);
                return;
            }
            if (resumed) {
                camera.startPreview();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera stays open; the preview restarts when a new surface reports its size.
            surfaceReady = false;
            if (camera != null) {
                camera.stopPreview();
            }
        }
    };

    private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera focused) {
            LogUtil.d(TAG, "Auto focus " + (success ? "succeeded" : "failed"));
        }
    };

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera taken) {
            // Without a picture callback the JPEG bytes are dropped, but the preview still
            // restarts.
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(data, new CameraManager.CameraProxy(taken));
            }
            // Taking a picture stops the preview; it runs again for the next picture.
            if (camera != null && resumed && surfaceReady) {
                camera.startPreview();
            }
        }
    };

    /**
     * Reads the camera id, the largest picture width and the preview width-to-height ratio wanted
     * from the activity's intent extras, and follows the surface of the preview view, a
     * SurfaceView.
     */
    public void init(Activity activity, View preview) {
        this.activity = activity;
        this.previewView = preview;
        Intent intent = activity.getIntent();
        // Read as a camera id and passed to Camera.open; 0 by default.
        cameraId = intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0);
        // Integer.MAX_VALUE puts no limit on picture width.
        maxPictureWidth = intent.getIntExtra("max-picture-size", Integer.MAX_VALUE);
        // Without a wanted ratio, the usual 4:3 shape of a camera sensor.
        targetPreviewRatio = intent.getFloatExtra("target-preview-ratio", 4f / 3);

        // Throws ClassCastException unless the preview view is a SurfaceView.
        surfaceHolder = ((SurfaceView) preview).getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        Surface surface = surfaceHolder.getSurface();
        // A surface that already exists gets no surfaceCreated call for this callback, so its
        // state is read here.
        surfaceReady = surface != null && surface.isValid();
    }

    /**
     * Plane mode is for a flat subject held still, such as a card: the camera focuses when asked
     * ({@link #autoFocus()}) instead of continuously, with macro focus when the subject is close
     * up. Applied, where the camera supports the focus mode, when the camera opens.
     */
    public void setPlaneMode(boolean plane, boolean closeUp) {
        this.plane = plane;
        this.closeUp = closeUp;
    }

    /**
     * Opens the camera and sets its preview size (nearest the wanted ratio, the larger on a tie),
     * picture size (the largest not wider than the maximum), focus mode and display orientation.
     */
    public void onStart() {
        // Already open: a no-op, so onResume after onStart does not open the camera twice.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Camera " + cameraId + " could not be opened", e);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = null;
        float previewRatioGap = Float.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float gap = Math.abs((float) size.width / size.height - targetPreviewRatio);
            // Gaps within 0.001 count as a tie, won by the larger area. With target 4/3, 1280x720
            // (gap 0.444) loses to 640x480 (gap 0), which loses to 1440x1080 (gap 0, larger). The
            // first size always enters by the first branch, so previewSize is set before it is
            // dereferenced.
            if (gap < previewRatioGap - 0.001f || (gap < previewRatioGap + 0.001f
                    && size.width * size.height > previewSize.width * previewSize.height)) {
                previewSize = size;
                // Keeps the smallest gap seen, so a chain of ties never loosens the bar.
                previewRatioGap = Math.min(gap, previewRatioGap);
            }
        }
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        Camera.Size pictureSize = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // Only width is limited; if no size fits, the camera's default picture size stays.
            if (size.width <= maxPictureWidth && (pictureSize == null
                    || size.width * size.height > pictureSize.width * pictureSize.height)) {
                pictureSize = size;
            }
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        String focusMode = !plane ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                : closeUp ? Camera.Parameters.FOCUS_MODE_MACRO : Camera.Parameters.FOCUS_MODE_AUTO;
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A focus mode that is unsupported or unreported leaves the camera's default.
        if (focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);

        // Turns the preview upright on the display, mirrored for a front camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives 0 to 3 quarter turns; times 90 gives degrees.
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera, orientation 270, rotation 0: (270 + 0) % 360 = 270, then 360 - 270 =
            // 90. The outer % 360 maps 360 to 0. Back camera, orientation 90, rotation 90: (90 -
            // 90 + 360) % 360 = 0.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        // Without a surface yet, surfaceChanged attaches it later.
        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                LogUtil.e(TAG, "setPreviewDisplay failed", e);
            }
        }
    }

    /**
     * Starts the preview, opening the camera again if {@link #onStop()} released it.
     */
    public void onResume() {
        // Set first, so a surfaceChanged arriving after this starts the preview too.
        resumed = true;
        if (camera == null) {
            onStart();
        }
        if (camera != null && surfaceReady) {
            camera.startPreview();
        }
    }

    public void onPause() {
        resumed = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void onStop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so the next onResume opens the camera again.
            camera = null;
        }
    }

    /**
     * Releases the camera and stops following the preview surface.
     */
    public void onDestory() {
        onStop();
        if (surfaceHolder != null) {
            // Later surface events no longer reach this module.
            surfaceHolder.removeCallback(surfaceCallback);
        }
    }

    public void setShutterRawDataCallback(CameraManager.CameraPictureCallback callback) {
        this.pictureCallback = callback;
    }

    /**
     * Takes a picture and hands its JPEG bytes to the callback set by
     * {@link #setShutterRawDataCallback}.
     *
     * @param focusFirst focus before taking the picture; false takes it at the focus the camera
     *                   has, such as one asked by a touch
     */
    public void captureWithCallBack(boolean focusFirst) {
        if (camera == null) {
            LogUtil.w(TAG, "No open camera to take a picture with");
            return;
        }
        if (focusFirst) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera focused) {
                    // The picture is taken whether focusing succeeded or not.
                    focused.takePicture(null, null, jpegCallback);
                }
            });
        } else {
            camera.takePicture(null, null, jpegCallback);
        }
    }

    /**
     * Asks the camera to focus once; it fails while no preview runs.
     */
    public void autoFocus() {
        if (camera == null) {
            LogUtil.w(TAG, "No open camera to focus");
            return;
        }
        try {
            camera.autoFocus(focusCallback);
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "Auto focus refused: " + e.getMessage());
        }
    }

    /**
     * The size of the preview on screen: the preview is stretched over the whole preview view.
     */
    public Point getPreviewSize() {
        // The view's size, not the camera's preview size; 0 before layout.
        return new Point(previewView.getWidth(), previewView.getHeight());
    }
}

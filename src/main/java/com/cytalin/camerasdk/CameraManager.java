package com.cytalin.camerasdk;

import android.hardware.Camera;

/**
 * The callback types through which a camera hands its data to the SDK, and the handle to the
 * camera that goes with them.
 */
public class CameraManager {

    /**
     * Receives camera preview frames.
     */
    public interface CameraPreviewDataCallback {
        void onPreviewFrame(byte[] data, CameraProxy camera, int orientation);
    }

    /**
     * Receives the JPEG bytes of a taken picture.
     */
    public interface CameraPictureCallback {
        void onPictureTaken(byte[] data, CameraProxy camera);
    }

    /**
     * An opened {@link Camera}, as the callbacks hand it on.
     */
    public static class CameraProxy {
        /**
         * Only the camera's parameters are reachable through this handle; it cannot start, stop or
         * release the camera.
         */
        private final Camera camera;

        /**
         * Holds the camera as given; null is not checked here.
         */
        public CameraProxy(Camera camera) {
            this.camera = camera;
        }

        public Camera.Parameters getParameters() {
            return camera.getParameters();
        }
    }
}

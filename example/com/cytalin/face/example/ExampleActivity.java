/*
 * Runs one liveness check on screen: onCreate shows a TextView and builds a VerificationController
 * with a predefined action config, with this activity as the handler of its callbacks, delivered
 * through a main-thread Handler. Once initialization succeeds, the first front-facing camera is
 * opened and each preview frame goes to the controller. Prestart success switches the controller
 * into liveness detection. The final success or failure frees the camera and the controller and
 * shows the result. Every callback is logged through got.
 */
package com.cytalin.face.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectionviewsdk.verification_controller.VerificationController;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

/** The example app: a liveness check with the front camera, its result shown on screen. */
public class ExampleActivity extends Activity implements ViewUpdateEventHandlerIf {
  /**
   * Stays null until onInitializeSucc opens the camera; ExampleLauncher only feeds preview frames
   * once it is set.
   */
  public Camera camera;
  private TextView screen;
  private VerificationController controller;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screen = new TextView(this);
    setContentView(screen);
    LivenessDetectorConfig config = new LivenessDetectorConfig();
    config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_1_ACTION_ALL_PASS);
    // null: default image processing
    controller = new VerificationController(new AccessInfo("id", "secret"), this, null, config, this,
        new Handler(Looper.getMainLooper()), 0);
  }

  @Override
  public void onInitializeSucc() {
    got("onInitializeSucc");
    controller.nextVerificationStep();
    Camera.CameraInfo info = new Camera.CameraInfo();
    int id = -1;
    // Scans ids upward from 0 and stops at the first front-facing camera; with the launcher's
    // camera info, id 0 is front-facing and is the one opened.
    do {
      Camera.getCameraInfo(++id, info);
    } while (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT);
    camera = Camera.open(id);
    // Each frame is passed on with orientation 0, in a new CameraProxy around the same camera.
    camera.setPreviewCallback((data, cam) ->
        controller.onPreviewFrame(data, new CameraManager.CameraProxy(cam), 0));
    camera.startPreview();
    screen.setText("Look at the camera");
  }

  @Override
  public void onInitializeFail(Throwable cause) {
    got("onInitializeFail " + cause);
  }

  @Override
  public void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingMs) {
    got("onPrestartFrameDetected");
  }

  @Override
  public void onPrestartSuccess(LivenessDetectionFrames frames) {
    got("onPrestartSuccess");
    controller.enterLivenessDetection();
    screen.setText("Face found, now move your head");
  }

  @Override
  public void onPrestartFail(int result) {
    got("onPrestartFail " + result);
  }

  @Override
  public void onActionChanged(int lastType, int lastResult, int type, int index) {
    got("onActionChanged to action " + type);
  }

  @Override
  public void onFrameDetected(int type, int actionState, int sessionState, int remainingMs) {
    got("onFrameDetected action state " + actionState + ", session " + sessionState);
  }

  @Override
  public void onLivenessSuccess(LivenessDetectionFrames frames) {
    got("onLivenessSuccess");
    // Both results start with Liveness, the prefix the launcher's loop stops on.
    end("Liveness: PASSED, best frame " + frames.frame.length + " bytes");
  }

  @Override
  public void onLivenessFail(int code, LivenessDetectionFrames frames) {
    got("onLivenessFail " + code);
    end("Liveness: FAILED, code " + code);
  }

  private void end(String result) {
    // Clearing the preview callback first means no frame reaches the controller after uninit; end
    // relies on camera having been opened in onInitializeSucc.
    camera.setPreviewCallback(null);
    camera.release();
    controller.uninit();
    screen.setText(result);
  }

  private void got(String callback) {
    Log.i("ExampleActivity", callback);
  }
}

/*
 * Runs a liveness detector with the predefined face-capture action config and acts as that
 * detector's listener, turning its callbacks into prestart callbacks. A success passes on only the
 * frame data, while a failure's error code and each frame's session state both reach the same
 * onStatusDetected. Action changes are ignored. init must come first; doDetection only forwards
 * NV21 frames to the detector. uninit releases the detector and clears both fields, so any later
 * use needs a fresh init.
 */
package com.cytalin.face.prestartdetectorsdk.prestartdetector;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype.ImageProcessParameter;

/**
 * 预检测器：以人脸采集配置运行一个活体检测器，把它的回调转成预检测的状态和结果
 */
public class PrestartDetector implements LivenessStatusListenerIf {

  private LivenessDetector livenessDetector;
  private PrestartStatusListenerIf listener;

  public void init(Activity activity, Handler handler, PrestartStatusListenerIf listener,
      ImageProcessParameter imageProcessParameter) throws Exception {
    LivenessDetectorConfig config = new LivenessDetectorConfig();
    config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
    this.listener = listener;
    LivenessDetector detector = new LivenessDetector();
    // Passing this as the listener is what routes the detector's callbacks into the methods below.
    detector.init(activity, handler, this, imageProcessParameter, config, 1);
    this.livenessDetector = detector;
  }

  public boolean doDetection(byte[] yuvDataNV21, int width, int height) throws Exception {
    return livenessDetector.doDetection(yuvDataNV21, width, height);
  }

  public void uninit() throws Exception {
    livenessDetector.uninit();
    livenessDetector = null;
    listener = null;
  }

  @Override
  public void onLivenessSuccess(LivenessDetectionFrames livenessDetectionFrames) {
    // Only the frame bytes go on; the other data in LivenessDetectionFrames is dropped here.
    listener.onPrestartSuccess(livenessDetectionFrames.frame);
  }

  @Override
  public void onLivenessFail(int errorCode, LivenessDetectionFrames livenessDetectionFrames) {
    // Failure codes and the session states from onFrameDetected share one callback, so the
    // listener tells them apart only by value.
    listener.onStatusDetected(errorCode);
  }

  @Override
  public void onActionChanged(int lastActionType, int lastActionResult, int newActionType,
      int currentActionIndex) {
    // 人脸采集只有一个动作，不需要处理动作切换
  }

  @Override
  public void onFrameDetected(int currentActionType, int actionState, int sessionState,
      int remainingTimeoutMilliSecond) {
    listener.onStatusDetected(sessionState);
  }
}

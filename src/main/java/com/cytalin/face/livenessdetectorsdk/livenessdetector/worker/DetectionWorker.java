/*
 * Background thread that takes frames from the detector's frame buffer and feeds each one to the
 * native session manager. It parses the JSON result and posts listener callbacks on the detector's
 * Handler. For each frame it reports progress and notices when the current action changes. On a
 * finishing state it stops processing, and on a pass it first builds three verification packages
 * from the stored session frames. The running flag becomes false when a session ends, and cancel()
 * clears the buffer and sets it true again. On interrupt the loop exits and the worker drops its
 * references.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.worker;

import android.os.Handler;
import android.util.Base64;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FacialActionType;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessFrameResult;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessSessionState;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionFrame;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManager;
import com.cytalin.face.idcardcaptorsdk.utilities.ImageUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要功能是异步得到数据，调用native方法进行算法处理
 */
public class DetectionWorker extends Thread {

  private static final String TAG = "LivenessDetectorWorker";
  // 所在的检测器
  private LivenessDetector detector;
  // 用于回调的Handler
  final private Handler handler;
  // 监听器 (是一个接口)
  private LivenessStatusListenerIf listener;
  // 帧缓冲区
  private FrameBuffer frameBuffer;
  // 上一帧的动作类型
  private int lastAction = FacialActionType.UNKNOWN;
  /**
   * Passed to every packVerificationPackage call; a null id is replaced by an empty string in the
   * constructor.
   */
  private String sessionId = "";
  // 本地会话管理器，线程结束时置空
  private SessionManager sessionManager;
  /**
   * Set to false once a session reaches pass, fail or timeout. After that, frames are still
   * drained from the buffer but dropped.
   */
  private boolean running;

  /**
   * 构造函数
   */
  public DetectionWorker(LivenessDetector detector, String sessionId) {
    setName("LivenessDetectorWorker");
    this.detector = detector;
    handler = detector.getHandler();
    listener = detector.getLivenessResultListener();
    frameBuffer = detector.getFrameBuffer();
    // All collaborators are read from the detector once, here. If the detector later replaces
    // them, this worker keeps the old ones.
    sessionManager = detector.getSessionManagerSync();
    running = true;
    this.sessionId = sessionId;
    if(this.sessionId == null) this.sessionId = "";
  }

  /*
   * 清空缓冲区并恢复处理
   */
  public void cancel() {
    // 清空该frameBuffer对象
    frameBuffer.clear();
    // Clearing first drops frames left over from the previous session before processing resumes.
    running = true;
  }

  @Override
  public void run() {
    while (true) {
      // Checked on each pass, so an interrupt that arrives outside poll() also stops the loop.
      if (frameBuffer == null || isInterrupted()) {
        break;
      }

      try {
        FrameData frame = null;
        try {
          frame = frameBuffer.poll();
        } catch (InterruptedException e) {
          // An interrupt while blocked in poll() is the normal way to stop this thread.
          break;
        }

        // Frames are still taken while stopped, so the buffer keeps draining; they are just
        // discarded.
        if (!running) {
          continue;
        }

        // Frames are dropped until the shared image config has been set.
        if(FrameData.sImageConfigForVerify == null) continue;

        if (frame != null) {
          // 送入本地算法进行处理
          processFrame(frame);
        }
      } catch (Exception e) {
        // Any exception from one frame, such as an out-of-range action index, is logged, and the
        // loop goes on with the next frame.
        LogUtil.e(TAG, "Unexpected Exception at LivenessDetectorWorker::run", e);
      }
    }

    // References are dropped only after the loop ends, so they are never nulled while frames are
    // still being processed.
    detector = null;
    listener = null;
    frameBuffer = null;
    sessionManager = null;
  }

  private void processFrame(final FrameData frame) {
    if (!running) {
      return;
    }
    // The posted Runnables capture this local copy, so they still reach the listener even if the
    // field is nulled when the thread ends.
    final LivenessStatusListenerIf listener = this.listener;
    if (sessionManager == null) {
      return;
    }
    // 通过Native方法处理该帧
    String result = sessionManager.appendFrame(frame.data, FrameData.sImageConfigForVerify,
        frame.frameId, frame.capturedTime, ApplicationParameters.PAIR_VERIFICATION_IMAGE_QUALITY,
        ApplicationParameters.SAVE_IMAGE);
    LivenessFrameResult frameResult = new LivenessFrameResult();
    LogUtil.d(TAG, "LivenessFrameResult: " + result);
    // 解析返回结果
    if(!frameResult.fromString(result)) return;

    // A non-zero code is only logged; the result is still processed below.
    if (frameResult.returnCode != 0) {// 0为无错误状态
      LogUtil.e(TAG, "AppendFrame Unexpected Return Value: " + frameResult.returnCode);
    }

    // 2. process action
    final int currentActionIndex = frameResult.currentActionIndex;
    // currentActionIndex is assumed to be a valid index into actionTypes; an out-of-range index
    // throws and is caught in run().
    final int currentAction = frameResult.actionTypes.get(currentActionIndex);
    // The score passed to onFrameDetected is the last entry of actionResults, so an empty list would
    // throw here.
    final int actionScore = frameResult.actionResults.get(frameResult.actionResults.size() - 1);

    // 3. process whether the detection has finished
    final int status = frameResult.sessionState;
    // These values are copied into finals so that each posted Runnable reports this frame's
    // values.
    final int remainTimeout = frameResult.remainTimeoutMilliSecond;

    // send out notifications
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          try {
            listener.onFrameDetected(currentAction, actionScore, status, remainTimeout);
          } catch (Exception e) {
            LogUtil.e(TAG, "Unexpected Exception", e);
          }
        }
      }
    });

    // 检验是否结束
    if (frameResult.sessionState == LivenessSessionState.SESSION_PASS ||
        frameResult.sessionState == LivenessSessionState.SESSION_FAIL ||
        frameResult.sessionState == LivenessSessionState.SESSION_TIMEOUT) {
      // After this, later frames are dropped until cancel() sets running again.
      running = false;

      if (frameResult.sessionState == LivenessSessionState.SESSION_PASS) {
        String verificationPackage = null;
        String verificationPackageFull = null;
        String verificationPackageWithFanpaiFull = null;
        JSONObject jpegListJsonObject = new JSONObject();
        JSONArray jpegJsonArray = new JSONArray();
        try {
          // jpegListJsonObject starts with an empty jpeg_list. It is the third argument for the
          // first two packages and is refilled with the best frame before the last one is built.
          jpegListJsonObject.put("jpeg_list", new JSONArray());

          // Each stored frame is converted from ARGB to JPEG and released right after its pixels
          // are read.
          for(int index = 0; index < sessionManager.getFrameCount(); ++index) {
            SessionFrame sessionFrame = sessionManager.getFrame(index);
            int width = sessionFrame.getWidth();
            int height = sessionFrame.getHeight();
            byte[] argbData = sessionFrame.getArgbData();
            byte[] jpegData = ImageUtil.convertARGBDataToJpegByteArray(argbData, width, height, ApplicationParameters.PAIR_VERIFICATION_IMAGE_QUALITY);
            sessionFrame.release();

            jpegJsonArray.put(Base64.encodeToString(jpegData, Base64.NO_WRAP));
            // The first package is built as soon as frame 0 is encoded, so it holds one JPEG. For
            // example, with 5 stored frames it holds 1, while the full package holds all 5.
            if(index==0) {
              JSONObject temp_pack_first_jpeg = new JSONObject();
              temp_pack_first_jpeg.put("jpeg_list", jpegJsonArray);
              verificationPackage = sessionManager.packVerificationPackage(sessionId, temp_pack_first_jpeg.toString(), jpegListJsonObject.toString(), 2);
            }
          }
          JSONObject temp_pack_jpeg = new JSONObject();
          temp_pack_jpeg.put("jpeg_list", jpegJsonArray);
          // The full package holds every frame's JPEG in index order.
          verificationPackageFull = sessionManager.packVerificationPackage(sessionId, temp_pack_jpeg.toString(), jpegListJsonObject.toString(), 2);

          // The best frame is encoded at quality 95 and becomes the only entry of jpeg_list for
          // the third package. That package also carries all frames and passes 3 instead of 2 as
          // its last argument.
          SessionFrame sessionFrame = sessionManager.getBestFrame();
          int width = sessionFrame.getWidth();
          int height = sessionFrame.getHeight();
          byte[] argbData = sessionFrame.getArgbData();
          byte[] jpegData = ImageUtil.convertARGBDataToJpegByteArray(argbData, width, height, 95);
          sessionFrame.release();
          String resultF = Base64.encodeToString(jpegData, Base64.NO_WRAP);
          JSONArray jpegJsonF = new JSONArray();
          jpegJsonF.put(resultF);
          jpegListJsonObject.put("jpeg_list", jpegJsonF);
          verificationPackageWithFanpaiFull = sessionManager.packVerificationPackage(sessionId, temp_pack_jpeg.toString(), jpegListJsonObject.toString(), 3);
        } catch (JSONException e) {
          // If a JSON error occurs, any package not yet built stays null and is still passed to
          // LivenessDetectionFrames.
          LogUtil.e(TAG, "Failed to pack JPEG List Json", e);
        }
        // The LivenessDetectionFrames constructor Base64-decodes each of the three package
        // strings.
        final LivenessDetectionFrames frames = new LivenessDetectionFrames(verificationPackage, verificationPackageFull, verificationPackageWithFanpaiFull);
        handler.post(new Runnable() {
          @Override
          public void run() {
            LogUtil.d(TAG, "[LivenessDetectorWorker] Will call onActionSuccess();");
            if (listener != null) {
              try {
                listener.onLivenessSuccess(frames);
              } catch (Exception e) {
                LogUtil.e(TAG, "Unexpected Exception", e);
              }
            }
          }
        });
      } else {
        // Both fail and timeout go to onLivenessFail, with the session state code as the reason.
        final int failReason = frameResult.sessionState;
        handler.post(new Runnable() {
          @Override
          public void run() {
            LogUtil.d(TAG, "[LivenessDetectorWorker] Will call onActionFail();");
            if (listener != null) {
              try {
                listener.onLivenessFail(failReason, null);
              } catch (Exception e) {
                LogUtil.e(TAG, "Unexpected Exception", e);
              }
            }
          }
        });
      }

      // A finished session returns here without also reporting an action change.
      return;
    }

    // 检验动作是否发生改变
    if (currentAction != lastAction) {
      // On the first action lastAction is UNKNOWN, so the old action and score are reported as 0.
      int oldIdx = 0;
      if (lastAction != FacialActionType.UNKNOWN) {
        oldIdx = currentActionIndex - 1;
        if (oldIdx < 0) {
          LogUtil.wtf(TAG, "First Action should never be 'isActionChanged'.");
        }
      }
      // Otherwise they come from the previous index; for example, moving from index 1 to 2 reports
      // actionTypes[1] and actionResults[1] as the old values.
      final int oldAction = (lastAction == FacialActionType.UNKNOWN) ? 0 : frameResult.actionTypes.get(oldIdx);
      final int oldScore = (lastAction == FacialActionType.UNKNOWN) ? 0 : frameResult.actionResults.get(oldIdx);
      final int currentActionType = frameResult.actionTypes.get(currentActionIndex);
      handler.post(new Runnable() {
        @Override
        public void run() {
          LogUtil.d(TAG, "[LivenessDetectorWorker] Will call onActionChanged();");
          if (listener != null) {
            try {
              listener.onActionChanged(oldAction, oldScore, currentActionType, currentActionIndex);
            } catch (Exception e) {
              LogUtil.e(TAG, "Unexpected Exception calling onActionChanged()", e);
            }
          }
        }
      });
    }

    // Only frames that do not end the session reach this update, so the next frame is compared
    // against it.
    lastAction = currentAction;
  }

}

/*
 * Runs a background thread that takes camera frames from the detector's frame buffer, feeds each
 * one to the native session manager, and reports progress to the client listener through the
 * detector's handler. Each frame's JSON result is parsed into a LivenessFrameResult. A
 * non-terminal state may raise onActionChanged, while a pass, fail or timeout state stops
 * processing and raises a final success or fail callback. On pass, the session's stored frames are
 * encoded to JPEG and packed into three verification packages. The shared state is the running
 * flag and lastActionType, which reset() restores so a new session can run on the same thread.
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
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessFrameResult;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessSessionState;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionFrame;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManager;
import com.cytalin.face.idcardcaptorsdk.utilities.ImageUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静默活体检测过程的后台运算线程类
 */
public class LivenessDetectorWorker extends Thread {


  /**
   * Action type of the previous processed frame; UNKNOWN means no frame has been processed since
   * construction or reset.
   */
  private int lastActionType = FacialActionType.UNKNOWN;
  private LivenessDetector detector;
  private LivenessStatusListenerIf listener;
  /**
   * Cleared once a terminal session state arrives, so later frames are still taken from the buffer
   * but are dropped until reset().
   */
  private boolean running;
  private FrameBuffer frameBuffer;
  private SessionManager sessionManager;
  private Handler handler;
  /**
   * Passed to every packVerificationPackage call; it is never null after construction.
   */
  private String sessionId = "";

  /**
   * 对应LivenessDetector对象, WorkerThread/WorkerHandler, 还有客户监听器的构造函数
   */
  public LivenessDetectorWorker(LivenessDetector detector, String sessionId) {
    this.setName("LivenessDetectorWorker");
    this.detector = detector;
    // All collaborators are fetched once here, so the detector must already hold its handler,
    // listener, buffer and session manager.
    handler = this.detector.getHandler();
    listener = this.detector.getLivenessResultListener();
    frameBuffer = this.detector.getFrameBuffer();
    sessionManager = this.detector.getSessionManagerSync();
    running = true;

    this.sessionId = sessionId;
    if (this.sessionId == null) this.sessionId = "";

  }


  /**
   * 将缓存起来的Frame数据抹去
   */
  public void reset() {
    // Discarding buffered frames keeps frames from the finished session out of the next one.
    // Resetting lastActionType makes the next frame raise onActionChanged again.
    frameBuffer.clear();
    lastActionType = FacialActionType.UNKNOWN;
    running = true;
  }



  public void run() {
    // The loop ends on interrupt, whether it is seen by isInterrupted or thrown from poll.
    while (frameBuffer != null && !isInterrupted()) {
      try {
        // 从帧缓存中取出图片数据帧
        FrameData frame = null;
        try {
          frame = frameBuffer.poll();
        } catch (InterruptedException e) {
          break;
        }
        // 如果是静默活体检测过程，则进行处理，否则就丢弃此帧
        if (!running || FrameData.sImageConfigForVerify == null) {
          // The frame is polled before this check, so while the worker is idle or unconfigured,
          // frames are consumed and discarded.
          continue;
        }
        if (frame != null) {
          processFrame(frame);
        }
      } catch (Exception e) {
        // Any exception from processFrame or the native calls is logged, and the loop moves on to
        // the next frame.
        LogUtil.e("LivenessDetectorWorker",
            "Unexpected Exception at LivenessDetectorWorker::run",
            e);
      }
    }
    // 线程结束，清除所有变量，释放资源
    detector = null;
    // Callbacks already posted keep their own local copy of the listener, so clearing the field
    // does not affect them.
    listener = null;
    frameBuffer = null;
    sessionManager = null;
  }


  /**
   * 对帧图片进行处理
   *
   * @param frame 图像数据
   */
  private void processFrame(FrameData frame) {
    if (!running) {
      return;
    }
    // The posted runnables capture this local copy, so callbacks still reach the listener after
    // run() clears the field.
    final LivenessStatusListenerIf listener = this.listener;
    if (sessionManager == null) {
      return;
    }
    // The native session accumulates frames across calls; the returned string is the JSON parsed
    // below.
    String frameResult =
        sessionManager.appendFrame(frame.data,
            FrameData.sImageConfigForVerify, frame.frameId,
            frame.capturedTime, ApplicationParameters.PAIR_VERIFICATION_IMAGE_QUALITY,
            ApplicationParameters.SAVE_IMAGE);

    final LivenessFrameResult frameResultInstance =
        new LivenessFrameResult();
    LogUtil.d("LivenessDetectorWorker", "LivenessFrameResult: " + frameResult);
    // An unparseable result skips this frame without any callback.
    if (!frameResultInstance.fromString(frameResult)) {
      return;
    }
    if (frameResultInstance.returnCode != 0) {
      // 打印出来，但程序继续运行
      LogUtil.e("LivenessDetectorWorker", "AppendFrame Unexpected Return Value: "
          + frameResultInstance.returnCode);
    }

    final int currentActionIndex =
        frameResultInstance.currentActionIndex;
    final int actionType =
        frameResultInstance.actionTypes.get(currentActionIndex);
    // The reported result is the last entry of actionResults, whatever index the current action
    // has.
    final int actionResult =
        frameResultInstance.actionResults
            .get(frameResultInstance.actionResults.size() - 1);
    final int sessionState = frameResultInstance.sessionState;
    final int remainTimeout =
        frameResultInstance.remainTimeoutMilliSecond;
    // Every parsed frame, terminal or not, first raises onFrameDetected on the handler's thread.
    handler.post(new Runnable() {
      public void run() {
        if (listener != null) {
          try {
            listener.onFrameDetected(actionType, actionResult,
                sessionState, remainTimeout);
          } catch (Exception e) {
            LogUtil.e("LivenessDetectorWorker",
                "Unexpected Exception", e);
          }
        }
      }
    });
    // sessionState 为 PASS 时检测成功，为 FAIL、TIMEOUT 时检测失败
    if (frameResultInstance.sessionState == LivenessSessionState.SESSION_PASS
        || frameResultInstance.sessionState == LivenessSessionState.SESSION_FAIL
        || frameResultInstance.sessionState == LivenessSessionState.SESSION_TIMEOUT) {
      // Set before packing, so this worker ignores further frames while the callbacks below are
      // still pending.
      running = false;
      if (frameResultInstance.sessionState == LivenessSessionState.SESSION_PASS) {
        String verificationPackage = null; // 首帧特征包
        String verificationPackageFull = null; // 全部帧特征包
        String verificationPackageWithFanpaiFull = null; // 全部帧及优选图特征包
        byte[][] verificationPackageFullNoEncrypted = null;
        byte[][] verificationPackageFullWithFanpaiNoEncrypted = null;
        byte[] bestFrameJpeg = null; // 优选帧 JPEG (quality 95)

        JSONArray jpegArray;

        JSONObject jsonObjectPackParameter = new JSONObject();
        jpegArray = new JSONArray();
        try {
          jsonObjectPackParameter.put("jpeg_list", new JSONArray());
          // Each stored session frame is converted from ARGB to JPEG at the verification quality,
          // released, and appended as base64 without line breaks.
          for (int i = 0; i < sessionManager.getFrameCount(); i++) {
            SessionFrame sf = sessionManager.getFrame(i);

            int width = sf.getWidth();
            int height = sf.getHeight();
            byte[] jpegData =
                ImageUtil.convertARGBDataToJpegByteArray(sf.getArgbData(),
                    width, height, ApplicationParameters.PAIR_VERIFICATION_IMAGE_QUALITY);
            sf.release();

            jpegArray.put(Base64.encodeToString(jpegData, Base64.NO_WRAP));

            // After the first iteration jpegArray holds exactly one image, so verificationPackage
            // covers only the first frame. Later iterations add to the same array but do not
            // repack it.
            if (i == 0) {
              JSONObject jsonObjectNoEncrypted = new JSONObject();
              jsonObjectNoEncrypted.put("jpeg_list", jpegArray);
              verificationPackage = sessionManager.packVerificationPackage(sessionId,
                  jsonObjectNoEncrypted.toString(),
                  jsonObjectPackParameter.toString(), 2);
            }
          }

          // Packs every frame, with the parameter object still carrying an empty jpeg_list.
          JSONObject jsonObjectNoEncrypted = new JSONObject();
          jsonObjectNoEncrypted.put("jpeg_list", jpegArray);
          verificationPackageFull = sessionManager.packVerificationPackage(sessionId,
              jsonObjectNoEncrypted.toString(),
              jsonObjectPackParameter.toString(), 2);

          // 优选帧图像
          SessionFrame sf = sessionManager.getBestFrame();

          int width = sf.getWidth();
          int height = sf.getHeight();
          // The best frame is encoded at quality 95, independent of the verification quality
          // setting, and is also kept as raw JPEG for the result.
          byte[] jpegData =
              ImageUtil.convertARGBDataToJpegByteArray(sf.getArgbData(),
                  width, height, 95);
          sf.release();
          bestFrameJpeg = jpegData;

          String bestJpegStr = Base64.encodeToString(jpegData, Base64.NO_WRAP);
          // The new array replaces the parameter's jpeg_list with the single best frame, while
          // jsonObjectNoEncrypted still refers to the earlier array holding all frames.
          jpegArray = new JSONArray();
          jpegArray.put(bestJpegStr);
          jsonObjectPackParameter.put("jpeg_list", jpegArray);
          verificationPackageWithFanpaiFull = sessionManager.packVerificationPackage(sessionId,
              jsonObjectNoEncrypted.toString(),
              jsonObjectPackParameter.toString(), 3);


        } catch (JSONException e) {
          // On a JSON error, any package not yet built stays null and is still delivered in the
          // success result.
          LogUtil.e("LivenessDetectorWorker", "Failed to pack JPEG List Json", e);
        }


        // 静默活体检测结果
        final LivenessDetectionFrames frames = new LivenessDetectionFrames(verificationPackage, verificationPackageFull, verificationPackageWithFanpaiFull);
        frames.frame = bestFrameJpeg;
        handler.post(new Runnable() {
          public void run() {
            LogUtil.d("LivenessDetectorWorker",
                "[LivenessDetectorWorker] Will call onActionSuccess();");
            if (listener != null) {
              try {
                listener.onLivenessSuccess(frames);
              } catch (Exception e) {
                LogUtil.e("LivenessDetectorWorker",
                    "Unexpected Exception", e);
              }
            }
          }
        });
      } else {
        // The fail states SESSION_FAIL and SESSION_TIMEOUT are passed through unchanged as the
        // failure code.
        final int failCode = frameResultInstance.sessionState;
        handler.post(new Runnable() {
          public void run() {
            LogUtil.d("LivenessDetectorWorker",
                "[LivenessDetectorWorker] Will call onActionFail();");
            if (listener != null) {
              try {
                listener.onLivenessFail(failCode, null);
              } catch (Exception e) {
                LogUtil.e("LivenessDetectorWorker",
                    "Unexpected Exception", e);
              }
            }
          }
        });
      }
    } else {
      // onActionChanged fires when the action type differs from the previous frame or the native
      // result sets isActionChanged; the first frame always fires it, because lastActionType
      // starts at UNKNOWN.
      if (actionType != lastActionType
          || frameResultInstance.actionChanged) {
        int prevActionIndex;
        // When a previous action exists, it is taken as the entry just before the current index;
        // for example, currentActionIndex 2 gives index 1 for both type and result.
        if (lastActionType != FacialActionType.UNKNOWN) {
          prevActionIndex = currentActionIndex - 1;
          if (prevActionIndex < 0) {
            LogUtil.wtf("LivenessDetectorWorker",
                "First Action should never be 'isActionChanged'.");
          }
        } else {
          prevActionIndex = 0;
        }
        // On the first notification after construction or reset, the previous type and result are
        // reported as 0.
        final int prevActionType =
            lastActionType == FacialActionType.UNKNOWN
                ? 0 : frameResultInstance.actionTypes
                .get(prevActionIndex);
        final int prevActionResult =
            lastActionType == FacialActionType.UNKNOWN
                ? 0 : frameResultInstance.actionResults
                .get(prevActionIndex);
        final int currentActionType =
            frameResultInstance.actionTypes
                .get(currentActionIndex);
        handler.post(new Runnable() {
          public void run() {
            LogUtil.d("LivenessDetectorWorker",
                "[LivenessDetectorWorker] Will call onActionChanged();");
            if (listener != null) {
              try {
                listener.onActionChanged(prevActionType,
                    prevActionResult,
                    currentActionType,
                    currentActionIndex);
              } catch (Exception e) {
                LogUtil.e("LivenessDetectorWorker",
                    "Unexpected Exception calling onActionChanged()",
                    e);
              }
            }
          }
        });
      }
      // Updated only for non-terminal frames; after a terminal state the value stays unchanged
      // until reset().
      lastActionType = actionType;
    }
  }
}

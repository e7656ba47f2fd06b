/*
 * Low-priority one-shot thread that passes one frame, plus the image config shared by all frames,
 * to the native session manager to be saved at the given path.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.worker;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManager;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

/**
 * 保存采集帧
 */
public class SaveFrameWorker extends Thread {

  private SessionManager sessionManager;
  private FrameData frameData;
  private String savePath;

  public SaveFrameWorker(final SessionManager sessionManager,
      final FrameData frameData, final String savePath) {
    this.sessionManager = sessionManager;
    this.frameData = frameData;
    this.savePath = savePath;
  }

  @Override
  public void run() {
    // With a null manager, the thread ends without saving anything.
    if (sessionManager == null) {
      return;
    }

    // 降低线程优先级
    setPriority(MIN_PRIORITY);
    // Any exception from the save is logged with the frame id, and the thread then ends.
    try {
      LogUtil.d("SaveFrameWorker", "[SAVE FRAME]================> Call Native SaveFrame " +
             "with frameId#" + frameData.frameId + " to path: " + savePath
              + ", imageConfigForVerify: " + FrameData.sImageConfigForVerify);

    // The static config is read when the thread runs, not when the worker is constructed.
    sessionManager.saveFrame(frameData.data, FrameData.sImageConfigForVerify, frameData.frameId, frameData.capturedTime, savePath);
    } catch (Exception exception) {
      LogUtil.e("SaveFrameWorker", "failed to save frame, frame id: " + frameData.frameId,
          exception);
    }
  }
}

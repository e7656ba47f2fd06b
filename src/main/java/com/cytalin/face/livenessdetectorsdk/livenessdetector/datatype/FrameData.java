/*
 * Holds one camera frame's bytes, id and capture time, plus a static image config shared by every
 * frame.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

/**
 * 每一帧的的抽象
 */
public class FrameData {
  public byte[] data;
  public int frameId;
  public long capturedTime;
  // 检测时使用的图像配置，由所有帧共享
  public static ImageForVerifyConf sImageConfigForVerify = null;
}

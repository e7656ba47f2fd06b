package com.cytalin.face.idcardcaptorsdk.captor.datatype;

import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

/**
 * Plain holder for one camera preview frame; its fields are written and read directly.
 */
public class FrameData {
  /**
   * Shared by all frames, so every frame is cropped with the same settings until this is replaced.
   */
  public static ImageForVerifyConf sImageConfigForVerify = null;

  public byte[] data; // raw data store in buffer
  public int frameId; // index of picture, maybe not continuity, since we will skip frames;
  public long capturedTime; // camera captured time in ms
}

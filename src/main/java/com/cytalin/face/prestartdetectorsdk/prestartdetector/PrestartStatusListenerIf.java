package com.cytalin.face.prestartdetectorsdk.prestartdetector;

/**
 * 预检测结果的回调
 */
public interface PrestartStatusListenerIf {
  /**
   * 预检测成功后回调
   *
   * @param image 优选帧的JPEG数据
   */
  void onPrestartSuccess(byte[] image);

  /**
   * 每一帧检测后回调当前会话状态，失败时回调失败原因
   *
   * @param status 会话状态或失败原因，见 LivenessSessionState
   */
  void onStatusDetected(int status);
}

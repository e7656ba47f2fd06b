package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

/**
 *  预制采集过程的外部监听事件。
 */
public interface PrestartEventListenerIf {
    /** 参数为每次产生当前帧的事件时触发 */
    void onPrestartFrameDetected(PrestartDetectionFrame frame, int remainingTimeout);

    /** 用于将活体数据结算检测通过后返回给外部调用者 */
    void onPrestartSuccess(LivenessDetectionFrames frames);

    /** 用于将活体检测失败时返回给外部调用者 */
    void onPrestartFail(int result);
}

package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;

/**
 * Callbacks come from the detection worker thread, not from a doDetection call, so UI updates
 * should go through the handler.
 */
public interface LivenessStatusListenerIf {
    /**
     * 当活体检测成功以后回调
     *
     * @param livenessDetectionFrames 活体检测帧数据
     */
    void onLivenessSuccess(LivenessDetectionFrames livenessDetectionFrames);

    /**
     * 当活体检测失败后回调
     *
     * @param errorCode               错误码
     * @param livenessDetectionFrames 当前帧的数据
     */
    void onLivenessFail(int errorCode, LivenessDetectionFrames livenessDetectionFrames);

    /**
     * 当活体检测动作变化后回调
     *
     * @param previousAction 前个动作
     * @param currentAction  当前动作
     * @param framesLeft     当前动作剩余的帧数
     * @param framesTotal    当前动作的总帧数
     */
    void onActionChanged(int previousAction, int currentAction, int framesLeft, int framesTotal);

    /**
     * 当前帧已经被检测后回调
     *
     * @param totalFrames     当前活体检测的总帧数
     * @param processedFrames 当前帧已经进行处理完毕的总数
     * @param failedHit       被过滤掉的帧数
     * @param passedHit       通过的帧数
     */
    void onFrameDetected(int totalFrames, int processedFrames, int failedHit, int passedHit);
}

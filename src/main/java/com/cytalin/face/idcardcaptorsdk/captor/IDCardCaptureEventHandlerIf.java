package com.cytalin.face.idcardcaptorsdk.captor;

/**
 * 关于IDCardCaptor的事件处理接口
 */
public interface IDCardCaptureEventHandlerIf {

    /**
     * 每次当证件检测引擎处理完一帧数据后，会把该帧图像的检测结果反馈给外部模块
     *
     * @param resultCode 检测结果
     */
    public void onFrameResult(int resultCode);

    /**
     * 当捕获到身份证图像时，将图像数据反馈给外部模块
     *
     * @param capturedIDCardImage 本次捕获的结果数据
     */
    public void onIDCardCaptured(CapturedIDCardImage capturedIDCardImage);
}

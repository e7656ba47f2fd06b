package com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype;

/**
 * 预检测的帧数据，与活体检测共用同一个图像配置 sImageConfigForVerify
 */
public class FrameData extends com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData {
}

/*
 * Holds the outcome of a pair verification request. Each field starts at a value that means no
 * usable server reply, such as rtn -1 and result -1.
 */
package com.cytalin.face.livenessdetectorsdk.saasclient;

import java.util.ArrayList;

public class PairVerificationResult {

    public int rtn = -1;                                //服务器返回码 -1表示请求尚未到达服务器,或者服务器返回编码不在约定的范围内
    public int result = -1;                             //比对结果码
    public double similarity = 0.0;                     //表征被检测的人脸相对于标识人脸的相似程度
    public String explanation = "上传失败";              //详细的错误与结果说明
    public String customerDefinedContent = "";          //用户提交FORM表单时填入的自定义字符串, 会在返回结果中返回给用户
    public ArrayList<String> imageContents = null;      //用于存放PAIR_VERIFICATION/VERIFICATION接口返回的加水印的照片，验证照片在前，数据照片在后
    public boolean isAntiScreenCheckPassed = false;     //屏幕检测是否通过
    public double isAntiScreenCheckScore = -1.0;        //屏幕检测的分数，越高验证照片屏幕欺骗的可能性越高

    /**
     * Starts the image list empty rather than null, so callers can iterate or append without a
     * null check.
     */
    public PairVerificationResult() {
        imageContents = new ArrayList<String>();
    }
}

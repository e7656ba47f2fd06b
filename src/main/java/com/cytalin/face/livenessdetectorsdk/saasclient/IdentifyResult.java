/*
 * Result holder filled by IdentifyClient; each field starts at a default that remains whenever the
 * reply does not supply it.
 */
package com.cytalin.face.livenessdetectorsdk.saasclient;

public class IdentifyResult {
    public static final String TAG = IdentifyResult.class.getSimpleName();

    // 服务器返回码 -1表示请求尚未到达服务器,或者服务器返回编码不在约定的范围内
    public int rtn = -1;
    // 服务器返回的错误信息
    public String message = "";
    // 验证结果
    public boolean identifyResult = false;
    // 原图照片的base64编码字符串
    public String originImageContent = "";
    // 抠取证件照的base64编码字符串
    public String processedImageContent = "";
}

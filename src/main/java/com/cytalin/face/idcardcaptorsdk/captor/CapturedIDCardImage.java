/*
 * Holds the image bytes of a captured ID card, passed to the listener's onIDCardCaptured.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

public class CapturedIDCardImage {
    public byte[] idcardImageData;  // 身份证图像信息

    public CapturedIDCardImage(byte[] image) {
        idcardImageData = image;
    }
}

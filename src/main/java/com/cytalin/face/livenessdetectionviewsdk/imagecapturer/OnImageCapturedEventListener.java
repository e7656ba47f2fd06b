/*
 * Receives the final JPEG bytes and, when an ID card face passed its checks, the face rectangle.
 */
package com.cytalin.face.livenessdetectionviewsdk.imagecapturer;

import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

public interface OnImageCapturedEventListener {
    public void OnImageCaptured(byte[] imageData, DetectedRect rect);

}

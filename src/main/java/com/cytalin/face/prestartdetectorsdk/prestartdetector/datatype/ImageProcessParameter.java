/*
 * Prestart-package subclass of the liveness image parameter. Its one constructor hands flip, crop
 * width, vertical offset and pre-rotation straight to the parent, which may throw
 * IllegalArgumentException.
 */
package com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype;

/**
 * 预检测使用的图像参数，与活体检测的参数相同
 */
public class ImageProcessParameter
    extends com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter {

  public ImageProcessParameter(boolean shouldFlip, float cropWidthPercent,
      float verticalOffsetPercent, int preRotationDegree) throws IllegalArgumentException {
    super(shouldFlip, cropWidthPercent, verticalOffsetPercent, preRotationDegree);
  }
}

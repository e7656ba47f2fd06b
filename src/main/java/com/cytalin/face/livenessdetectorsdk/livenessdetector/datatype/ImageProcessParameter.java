/*
 * Immutable set of flip, crop and rotation settings for input images, checked once in the
 * constructor and then read through getters.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

/**
 * 传图像的参数设定 : 旋转角度+ 人脸截取比例
 */
public class ImageProcessParameter {
  //图片是否需要flip
  private boolean shouldFlip;
  // 横向截取框的比例
  private float cropWidthPercent;
  // 纵向截取框和图片顶端的比例
  private float verticalOffsetPercent;
  // 图片需要的旋转的角度
  private int preRotationDegree;

  public boolean isShouldFlip() {
    return shouldFlip;
  }

  public float getCropWidthPercent() {
    return cropWidthPercent;
  }

  public float getVerticalOffsetPercent() {
    return verticalOffsetPercent;
  }

  public int getPreRotationDegree() {
    return preRotationDegree;
  }

  /**
   * 默认构造函数
   *
   * @param shouldFlip 是否需要左右翻转
   * @param cropWidthPercent 人脸缩放的选框占原始图片的宽度比例
   * @param verticalOffsetPercent 选框距离图片顶端的比例
   * @param preRotationDegree 是否需要旋转，0 90 180 270
   *          <p>
   *          cropWidthPercent 和verticalOffsetPercent是crop参数
   *          rotate角度只能0,90,180,270
   *          如果cropWidthPercent不为1,则verticalOffsetPercent不能太大
   * @throws IllegalArgumentException 在参数不合法时抛出异常，注意捕获
   */
  public ImageProcessParameter(boolean shouldFlip, float cropWidthPercent,
      float verticalOffsetPercent, int preRotationDegree)
      throws IllegalArgumentException {
    // Crop width is a fraction of the image width in (0,1]; for example, 0.9 keeps 90% of the
    // width, while 0 or 1.1 throws.
    if (cropWidthPercent <= 0 || cropWidthPercent > 1) {
      throw new IllegalArgumentException("cropWidthPercent应当在(0,1]区间");
    }
    // Vertical offset is a fraction of the image height in [0,1); 1 throws.
    if (verticalOffsetPercent < 0 || verticalOffsetPercent >= 1) {
      throw new IllegalArgumentException("verticalOffsetPercent应当在[0,1)区间");
    }
    // Any angle other than the four right angles throws, including 360 and -90.
    if (preRotationDegree != 0 && preRotationDegree != 90
        && preRotationDegree != 180 && preRotationDegree != 270) {
      throw new IllegalArgumentException("preRotationDegree 应当是 0 90 180 270");
    }
    // This check only warns and never throws. The side margin (1 - width)/2 should be at least
    // half the offset; for example, width 0.9 gives a margin of 0.05, so an offset of 0.2 (half is
    // 0.1) logs the warning.
    if ((1 - cropWidthPercent) / 2 < verticalOffsetPercent / 2) {
      LogUtil.w("ImageProcessParameter ", "verticalOffsetPercent太大，人脸框超出图片范围");
    }
    this.shouldFlip = shouldFlip;
    this.cropWidthPercent = cropWidthPercent;
    this.verticalOffsetPercent = verticalOffsetPercent;
    this.preRotationDegree = preRotationDegree;
  }
}

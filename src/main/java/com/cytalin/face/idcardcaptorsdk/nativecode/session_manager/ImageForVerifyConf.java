/*
 * Holds a native crop configuration behind an opaque handle, with one native getter and one native
 * setter for each field. A setter changes the native struct in place. FrameData keeps one shared
 * static instance, and IDCardCaptorAndroidWrapper.AppendFrame and SaveFrame receive one as
 * imgToCrop. Objects that own their native data free it in delete, which finalize also calls.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class ImageForVerifyConf {
  /**
   * Zero after delete. Accessors and getCPtr still hand out the zeroed value unchecked.
   */
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing pointer. Passing cMemoryOwn false leaves freeing to whichever code does own
   * it.
   */
  public ImageForVerifyConf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returning zero for null lets the capture calls accept a missing configuration as a zero
   * pointer instead of throwing.
   */
  public static long getCPtr(ImageForVerifyConf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        idcard_captor_android_wrapperJNI.delete_ImageForVerifyConf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Creates an owned native configuration. ApplicationParameters has one setting for each field
   * after the two source-image dimensions: crop width, crop height, width percent, top percent,
   * rotation, margin and flip. By its comment, defaults of width 300 and margin 100 give a
   * 100-pixel-wide card area, padded to 300 pixels.
   */
  public ImageForVerifyConf(int imgWidth_, int imgHeight_, int targetWidth_, int targetHeight_, float horizontalPercent_, float verticalOffset_, int preRotationDegree_, int horizontalMargin_, boolean shouldFlip_) {
    this(idcard_captor_android_wrapperJNI.new_ImageForVerifyConf(imgWidth_, imgHeight_, targetWidth_, targetHeight_, horizontalPercent_, verticalOffset_, preRotationDegree_, horizontalMargin_, shouldFlip_), true);
  }

  /**
   * All the setters write straight into the native struct. The same object may be shared, as
   * FrameData's static one is, so any change shows up in every later capture call that uses it.
   */
  public void setImgWidth(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_imgWidth_set(swigCPtr, this, value);
  }

  public int getImgWidth() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_imgWidth_get(swigCPtr, this);
  }

  public void setImgHeight(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_imgHeight_set(swigCPtr, this, value);
  }

  public int getImgHeight() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_imgHeight_get(swigCPtr, this);
  }

  public void setTargetWidth(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_targetWidth_set(swigCPtr, this, value);
  }

  public int getTargetWidth() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_targetWidth_get(swigCPtr, this);
  }

  public void setTargetHeight(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_targetHeight_set(swigCPtr, this, value);
  }

  public int getTargetHeight() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_targetHeight_get(swigCPtr, this);
  }

  /**
   * Passed as a float fraction. The matching ApplicationParameters setting defaults to 0.9.
   */
  public void setHorizontalPercent(float value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_horizontalPercent_set(swigCPtr, this, value);
  }

  public float getHorizontalPercent() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_horizontalPercent_get(swigCPtr, this);
  }

  public void setVerticalOffset(float value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_verticalOffset_set(swigCPtr, this, value);
  }

  public float getVerticalOffset() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_verticalOffset_get(swigCPtr, this);
  }

  /**
   * Rotation in degrees. The matching ApplicationParameters setting defaults to 0.
   */
  public void setPreRotationDegree(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_preRotationDegree_set(swigCPtr, this, value);
  }

  public int getPreRotationDegree() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_preRotationDegree_get(swigCPtr, this);
  }

  public void setHorizontalMargin(int value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_horizontalMargin_set(swigCPtr, this, value);
  }

  public int getHorizontalMargin() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_horizontalMargin_get(swigCPtr, this);
  }

  public void setShouldFlip(boolean value) {
    idcard_captor_android_wrapperJNI.ImageForVerifyConf_shouldFlip_set(swigCPtr, this, value);
  }

  public boolean getShouldFlip() {
    return idcard_captor_android_wrapperJNI.ImageForVerifyConf_shouldFlip_get(swigCPtr, this);
  }

}

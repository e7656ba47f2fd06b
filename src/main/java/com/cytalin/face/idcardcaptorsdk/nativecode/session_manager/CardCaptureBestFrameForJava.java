/*
 * Wraps a native best-frame record behind an opaque handle and forwards each width, height,
 * pixel-pointer, image and pixel-release call to idcard_captor_android_wrapperJNI with that
 * handle. The no-argument constructor creates the native object and owns it.
 * IDCardCaptorAndroidWrapper.GetBestFrame also returns owned instances. Calling delete, directly
 * or through finalize, releases an owned native object once and sets the handle to zero.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class CardCaptureBestFrameForJava {
  /**
   * Native address of the record. It is zero after delete, but the accessors still pass it on
   * unchecked.
   */
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  /**
   * With cMemoryOwn false, delete only clears the handle and never frees the native object.
   */
  public CardCaptureBestFrameForJava(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CardCaptureBestFrameForJava obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete. Together with zeroing the handle, this
        // makes any repeated delete a no-op, including the call from finalize.
        swigCMemOwn = false;
        idcard_captor_android_wrapperJNI.delete_CardCaptureBestFrameForJava(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setWidth(int value) {
    idcard_captor_android_wrapperJNI
        .CardCaptureBestFrameForJava_width_set(swigCPtr, this, value);
  }

  public int getWidth() {
    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_width_get(swigCPtr, this);
  }

  public void setHeight(int value) {
    idcard_captor_android_wrapperJNI
        .CardCaptureBestFrameForJava_height_set(swigCPtr, this, value);
  }

  public int getHeight() {
    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_height_get(swigCPtr, this);
  }

  public void setPPixels(SWIGTYPE_p_int value) {
    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_pPixels_set(swigCPtr, this,
        SWIGTYPE_p_int.getCPtr(value));
  }

  public SWIGTYPE_p_int getPPixels() {
    long cPtr = idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_pPixels_get(swigCPtr, this);
    // A zero pointer becomes null. Any other value is wrapped in a SWIGTYPE_p_int, which has no
    // delete, so the pixel memory is never freed through it.
    return (cPtr == 0) ? null : new SWIGTYPE_p_int(cPtr, false);
  }

  public int[] getImage() {
    return idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_getImage(swigCPtr, this);
  }

  public void freePixels() {
    idcard_captor_android_wrapperJNI.CardCaptureBestFrameForJava_freePixels(swigCPtr, this);
  }

  public CardCaptureBestFrameForJava() {
    this(idcard_captor_android_wrapperJNI.new_CardCaptureBestFrameForJava(), true);
  }

}

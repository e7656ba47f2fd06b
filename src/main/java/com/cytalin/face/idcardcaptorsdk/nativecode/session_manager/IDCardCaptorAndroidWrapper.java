/*
 * Wraps a native ID-card capture session. The no-argument constructor creates a session and owns
 * it. Init takes a config string and a card type, AppendFrame and SaveFrame feed raw frames
 * together with a crop configuration, GetBestFrame returns an owned best-frame wrapper, and Reset
 * is also available. Every call forwards the handle to idcard_captor_android_wrapperJNI and
 * returns the native int result unchanged.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class IDCardCaptorAndroidWrapper {
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  public IDCardCaptorAndroidWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(IDCardCaptorAndroidWrapper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native session only when owned, then zeroes the handle, so later calls pass a zero
   * handle.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        idcard_captor_android_wrapperJNI.delete_IDCardCaptorAndroidWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IDCardCaptorAndroidWrapper() {
    this(idcard_captor_android_wrapperJNI.new_IDCardCaptorAndroidWrapper(), true);
  }

  /**
   * cardType must not be null, because calling swigValue() on it would throw NullPointerException.
   */
  public int Init(String config, CardTypeForJava cardType) {
    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_Init(swigCPtr, this, config, cardType.swigValue());
  }

  public int Reset() {
    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_Reset(swigCPtr, this);
  }

  /**
   * The crop configuration is passed twice, once as a native pointer and once as the Java object.
   * A null config turns into pointer zero through getCPtr.
   */
  public int AppendFrame(byte[] rawData, ImageForVerifyConf imgToCrop, int frameId, long timestamp, int quality, boolean isDebug) {
    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_AppendFrame(swigCPtr, this, rawData, ImageForVerifyConf.getCPtr(imgToCrop), imgToCrop, frameId, timestamp, quality, isDebug);
  }

  public int SaveFrame(byte[] rawData, ImageForVerifyConf imgToCrop, int frameId, long timestamp, String dataPath) {
    return idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_SaveFrame(swigCPtr, this, rawData, ImageForVerifyConf.getCPtr(imgToCrop), imgToCrop, frameId, timestamp, dataPath);
  }

  /**
   * Each call wraps the returned pointer as owned, so that Java object's delete or finalize frees
   * it.
   */
  public CardCaptureBestFrameForJava GetBestFrame() {
    return new CardCaptureBestFrameForJava(idcard_captor_android_wrapperJNI.IDCardCaptorAndroidWrapper_GetBestFrame(swigCPtr, this), true);
  }

}

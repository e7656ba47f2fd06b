/*
 * Declares the Java side of a native ID-card capture library: every method is static, native and
 * final, and works on native objects through their addresses held as long values. Each native type
 * gets a new_ method that returns the address of a fresh object and a delete_ method that releases
 * it. Most calls on an existing object take its address together with the Java object it belongs
 * to. Every method here needs the native library loaded before its first call; otherwise the JVM
 * throws UnsatisfiedLinkError.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class idcard_captor_android_wrapperJNI {
  /**
   * The nine argument types match, in order, the types of the nine field accessors below, from
   * imgWidth to shouldFlip; the returned long is the new object's address.
   */
  public final static native long new_ImageForVerifyConf(int jarg1, int jarg2, int jarg3, int jarg4, float jarg5, float jarg6, int jarg7, int jarg8, boolean jarg9);
  /**
   * Each field has a set and get pair that reads or writes the native struct directly through the
   * address, so no value is cached on the Java side.
   */
  public final static native void ImageForVerifyConf_imgWidth_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_imgWidth_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_imgHeight_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_imgHeight_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_targetWidth_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_targetWidth_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_targetHeight_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_targetHeight_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_horizontalPercent_set(long jarg1, ImageForVerifyConf jarg1_, float jarg2);
  public final static native float ImageForVerifyConf_horizontalPercent_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_verticalOffset_set(long jarg1, ImageForVerifyConf jarg1_, float jarg2);
  public final static native float ImageForVerifyConf_verticalOffset_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_preRotationDegree_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_preRotationDegree_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_horizontalMargin_set(long jarg1, ImageForVerifyConf jarg1_, int jarg2);
  public final static native int ImageForVerifyConf_horizontalMargin_get(long jarg1, ImageForVerifyConf jarg1_);
  public final static native void ImageForVerifyConf_shouldFlip_set(long jarg1, ImageForVerifyConf jarg1_, boolean jarg2);
  public final static native boolean ImageForVerifyConf_shouldFlip_get(long jarg1, ImageForVerifyConf jarg1_);
  /**
   * Frees the native object at this address; the long must not be passed to any other method here
   * afterwards.
   */
  public final static native void delete_ImageForVerifyConf(long jarg1);
  public final static native long new_IDCardCaptorAndroidWrapper();
  public final static native void delete_IDCardCaptorAndroidWrapper(long jarg1);
  /**
   * Init and Reset report their outcome only as an int code, so callers must check the return
   * value themselves.
   */
  public final static native int IDCardCaptorAndroidWrapper_Init(long jarg1, IDCardCaptorAndroidWrapper jarg1_, String jarg2, int jarg3);
  public final static native int IDCardCaptorAndroidWrapper_Reset(long jarg1, IDCardCaptorAndroidWrapper jarg1_);
  /**
   * A frame's bytes go in as a Java array, and its ImageForVerifyConf is passed the same way as
   * the wrapper, as an address plus its Java object.
   */
  public final static native int IDCardCaptorAndroidWrapper_AppendFrame(long jarg1, IDCardCaptorAndroidWrapper jarg1_, byte[] jarg2, long jarg3, ImageForVerifyConf jarg4, int jarg5, long jarg6, int jarg7, boolean jarg8);
  public final static native int IDCardCaptorAndroidWrapper_SaveFrame(long jarg1, IDCardCaptorAndroidWrapper jarg1_, byte[] jarg2, long jarg3, ImageForVerifyConf jarg4, int jarg5, long jarg6, String jarg7);
  /**
   * Returns a bare native address rather than a Java object, so whoever wraps it also owns
   * releasing it.
   */
  public final static native long IDCardCaptorAndroidWrapper_GetBestFrame(long jarg1, IDCardCaptorAndroidWrapper jarg1_);
  public final static native void CardCaptureBestFrameForJava_width_set(long jarg1, CardCaptureBestFrameForJava jarg1_, int jarg2);
  public final static native int CardCaptureBestFrameForJava_width_get(long jarg1, CardCaptureBestFrameForJava jarg1_);
  public final static native void CardCaptureBestFrameForJava_height_set(long jarg1, CardCaptureBestFrameForJava jarg1_, int jarg2);
  public final static native int CardCaptureBestFrameForJava_height_get(long jarg1, CardCaptureBestFrameForJava jarg1_);
  /**
   * pPixels is a native pointer held as a long, so it never points into Java memory.
   */
  public final static native void CardCaptureBestFrameForJava_pPixels_set(long jarg1, CardCaptureBestFrameForJava jarg1_, long jarg2);
  public final static native long CardCaptureBestFrameForJava_pPixels_get(long jarg1, CardCaptureBestFrameForJava jarg1_);
  /**
   * The pixels come back as a Java int array, while freePixels takes the same address pair and
   * returns nothing.
   */
  public final static native int[] CardCaptureBestFrameForJava_getImage(long jarg1, CardCaptureBestFrameForJava jarg1_);
  public final static native void CardCaptureBestFrameForJava_freePixels(long jarg1, CardCaptureBestFrameForJava jarg1_);
  public final static native long new_CardCaptureBestFrameForJava();
  public final static native void delete_CardCaptureBestFrameForJava(long jarg1);
  /**
   * These card-side constants are read from the native code on each call instead of being fixed in
   * Java, so Java always sees the native values.
   */
  public final static native int IDCARD_FRONT_get();
  public final static native int IDCARD_BACK_get();
}

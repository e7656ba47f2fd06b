package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

/**
 * Static native bridge to the liveness session library. Each long argument is the address of a
 * native object; the object argument beside it is the Java wrapper that owns that address.
 */
public class session_managerJNI {
  /**
   * Returns the address of a new native session, which is freed only by delete_SessionManager.
   */
  public final static native long new_SessionManager();
  /**
   * After this call, the address must not be passed to any other call.
   */
  public final static native void delete_SessionManager(long jarg1);
  /**
   * Returns 0 when the session accepted the JSON config and its model, else a native error code.
   */
  public final static native int SessionManager_initialize(long jarg1, SessionManager jarg1_, String jarg2, int jarg3);
  public final static native void SessionManager_release(long jarg1, SessionManager jarg1_);
  public final static native void SessionManager_restart(long jarg1, SessionManager jarg1_);
  public final static native void SessionManager_nextAction(long jarg1, SessionManager jarg1_);
  /**
   * Returns the frame result as JSON text, read by LivenessFrameResult.fromString.
   */
  public final static native String SessionManager_appendFrame(long jarg1, SessionManager jarg1_, byte[] jarg2, long jarg3, ImageForVerifyConf jarg4, int jarg5, long jarg6, int jarg7, boolean jarg8);
  public final static native void SessionManager_saveFrame(long jarg1, SessionManager jarg1_, byte[] jarg2, long jarg3, ImageForVerifyConf jarg4, int jarg5, long jarg6, String jarg7);
  public final static native int SessionManager_getFrameCount(long jarg1, SessionManager jarg1_);
  /**
   * Both return the address of a new native frame copy that delete_SessionFrame must release.
   */
  public final static native long SessionManager_getFrame(long jarg1, SessionManager jarg1_, int jarg2);
  public final static native long SessionManager_getBestFrame(long jarg1, SessionManager jarg1_);
  /**
   * Returns the packed verification data as a String.
   */
  public final static native String SessionManager_packVerificationPackage(long jarg1, SessionManager jarg1_, String jarg2, String jarg3, String jarg4, int jarg5);
  public final static native int SessionFrame_getWidth(long jarg1, SessionFrame jarg1_);
  public final static native int SessionFrame_getHeight(long jarg1, SessionFrame jarg1_);
  /**
   * Returns width times height pixels, 4 bytes each in A, R, G, B order.
   */
  public final static native byte[] SessionFrame_getArgbData(long jarg1, SessionFrame jarg1_);
  /**
   * Frees only the frame's pixel data; the handle itself still needs delete_SessionFrame.
   */
  public final static native void SessionFrame_release(long jarg1, SessionFrame jarg1_);
  /**
   * SessionFrame.delete calls this at most once for each address it owns.
   */
  public final static native void delete_SessionFrame(long jarg1);
}

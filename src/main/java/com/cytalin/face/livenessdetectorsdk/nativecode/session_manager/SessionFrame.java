package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

/**
 * Java handle to one prepared frame copied out of a native session. release() frees its pixels,
 * delete() frees the handle itself.
 */
public class SessionFrame {
  /**
   * Becomes 0 after delete(). A deleted frame must not be used again.
   */
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  public SessionFrame(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(SessionFrame obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * A second call does nothing because the pointer is already 0. The native object is freed only
   * when this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        session_managerJNI.delete_SessionFrame(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getWidth() {
    return session_managerJNI.SessionFrame_getWidth(swigCPtr, this);
  }

  public int getHeight() {
    return session_managerJNI.SessionFrame_getHeight(swigCPtr, this);
  }

  /**
   * Copies the pixels into a Java array, which stays valid after release() or delete().
   */
  public byte[] getArgbData() {
    return session_managerJNI.SessionFrame_getArgbData(swigCPtr, this);
  }

  public void release() {
    session_managerJNI.SessionFrame_release(swigCPtr, this);
  }

}

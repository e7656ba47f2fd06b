/*
 * Wraps one native session whose address is swigCPtr; each method hands that address and this
 * wrapper to session_managerJNI. The no-argument constructor allocates a session it owns. Frames
 * then go in one at a time through appendFrame, each answered with JSON text, and getFrame or
 * getBestFrame return native copies. release must come before delete, since delete sets the
 * address to 0.
 */
package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

/**
 * Owning handle to one native liveness session. Call initialize before appending frames.
 * release() frees what the session holds; delete() frees the native session itself.
 */
public class SessionManager {
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  /**
   * With cMemoryOwn false, delete only forgets the address and never frees the native object.
   */
  public SessionManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper gives address 0.
   */
  public static long getCPtr(SessionManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the native session is freed at most once, and only if owned, and
   * the address is zeroed so that a later delete or finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        session_managerJNI.delete_SessionManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SessionManager() {
    this(session_managerJNI.new_SessionManager(), true);
  }

  public int initialize(String config, int mode) {
    return session_managerJNI.SessionManager_initialize(swigCPtr, this, config, mode);
  }

  public void release() {
    session_managerJNI.SessionManager_release(swigCPtr, this);
  }

  public void restart() {
    session_managerJNI.SessionManager_restart(swigCPtr, this);
  }

  public void nextAction() {
    session_managerJNI.SessionManager_nextAction(swigCPtr, this);
  }

  /**
   * imgToCrop is passed both as its native address, 0 when null, and as the wrapper itself.
   */
  public String appendFrame(byte[] rawData, ImageForVerifyConf imgToCrop, int frameId, long timestamp, int quality, boolean isDebug) {
    return session_managerJNI.SessionManager_appendFrame(swigCPtr, this, rawData, ImageForVerifyConf.getCPtr(imgToCrop), imgToCrop, frameId, timestamp, quality, isDebug);
  }

  public void saveFrame(byte[] rawData, ImageForVerifyConf imgToCrop, int frameId, long timestamp, String dataPath) {
    session_managerJNI.SessionManager_saveFrame(swigCPtr, this, rawData, ImageForVerifyConf.getCPtr(imgToCrop), imgToCrop, frameId, timestamp, dataPath);
  }

  public int getFrameCount() {
    return session_managerJNI.SessionManager_getFrameCount(swigCPtr, this);
  }

  public SessionFrame getFrame(int index) {
    // The result owns its native copy, so the caller should release() it once the pixels have
    // been read.
    return new SessionFrame(session_managerJNI.SessionManager_getFrame(swigCPtr, this, index), true);
  }

  public SessionFrame getBestFrame() {
    return new SessionFrame(session_managerJNI.SessionManager_getBestFrame(swigCPtr, this), true);
  }

  public String packVerificationPackage(String sessionId, String jpegListJson, String packParamJson, int mode) {
    return session_managerJNI.SessionManager_packVerificationPackage(swigCPtr, this, sessionId, jpegListJson, packParamJson, mode);
  }

}

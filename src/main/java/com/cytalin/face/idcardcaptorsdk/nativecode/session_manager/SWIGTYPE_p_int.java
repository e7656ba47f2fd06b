package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

/**
 * Opaque holder for a native int pointer. It has no ownership flag and no delete, and getCPtr maps
 * null to zero.
 */
public class SWIGTYPE_p_int {
  private transient long swigCPtr;

  protected SWIGTYPE_p_int(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}

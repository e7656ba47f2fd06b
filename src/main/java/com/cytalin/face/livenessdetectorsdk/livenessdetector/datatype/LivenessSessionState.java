/*
 * Integer codes for a liveness session's state; DetectionWorker stops processing on PASS, FAIL or
 * TIMEOUT.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

/**
 * Facial Liveness Session State Type
 *
 */
public class LivenessSessionState {

  public static final int SESSION_NOT_START = 0;

  public static final int SESSION_NOT_SURE = 1;

  public static final int SESSION_PASS = 2;

  public static final int SESSION_FAIL = 3;

  public static final int SESSION_TIMEOUT = 4;

  public static final int SESSION_CANCELLED = 5;

}

/*
 * Holds a single frame's raw bytes for prestart frame events.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype;

public class PrestartDetectionFrame {

  public byte[] frame;
}

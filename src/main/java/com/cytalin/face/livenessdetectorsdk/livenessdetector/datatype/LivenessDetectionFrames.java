package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import android.util.Base64;

/**
 * Wrapper class, used to return liveness detection frames, so in case we want to transfer more
 * frames
 *
 */
public class LivenessDetectionFrames {

  // Liveness detection frame
  public byte[] frame;
  // verification frames
  public byte[] verificationPackage;
  public byte[] verificationPackageFull;
  public byte[] verificationPackageWithFanpaiFull;
  public byte[][] verificationPackageFullNoEncrypted;
  public byte[][] verificationPackageFullWithFanpaiNoEncrypted;

  public LivenessDetectionFrames(String verificationPackage, String verificationPackageFull,String verificationPackageWithFanpaiFull) {
    // A null argument is not checked before decoding; decoding fails on a null string.
    this.verificationPackage = Base64.decode(verificationPackage, Base64.NO_WRAP);
    this.verificationPackageFull = Base64.decode(verificationPackageFull, Base64.NO_WRAP);
    this.verificationPackageWithFanpaiFull = Base64.decode(verificationPackageWithFanpaiFull, Base64.NO_WRAP);
  }
}

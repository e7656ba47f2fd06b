package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import android.util.Base64;

public class LivenessDetectionFrames{

  public byte[] verificationPackage;
  public byte[] verificationPackageFull;
  public byte[][] verificationPackageFullNoEncrypted;

  public byte[] frame;

  public byte[] verificationPackageWithFanpaiFull;
  public byte[][] verificationPackageFullWithFanpaiNoEncrypted;

  /**
   * Each argument is expected to hold Base64 text without line wraps; the decoded bytes are
   * stored.
   */
  public LivenessDetectionFrames(String base64Package,
      String base64PackageFull,
      String base64PackageWithFanpaiFull) {
    // A null package string from a failed pack reaches Base64.decode here.
    verificationPackage = Base64.decode(base64Package, Base64.NO_WRAP);
    verificationPackageFull = Base64.decode(base64PackageFull, Base64.NO_WRAP);
    verificationPackageWithFanpaiFull = Base64.decode(base64PackageWithFanpaiFull, Base64.NO_WRAP);
  }

 
}

/*
 * Holds one fixed package name, the one under which resources are looked up, and returns it from a
 * static getter.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.utils;

/**
 * 资源所在的包名，即 AndroidManifest.xml 声明的包名
 */
public class PackageNameManager {

  private static final String PACKAGE_NAME = "com.cytalin.face";

  public static String getPackageName() {
    return PACKAGE_NAME;
  }
}

/*
 * Forwards each message to android.util.Log only when the method's level is at least
 * MIN_LOG_LEVEL; at the default 3, d and i are dropped, and any value above 5 silences every
 * method.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.utils;

import android.util.Log;

/**
 * 日志输出类，低于 MIN_LOG_LEVEL 的日志不输出
 */
public class LogUtil {

  // 1 debug, 2 info, 3 warn, 4 error, 5 wtf
  public static int MIN_LOG_LEVEL = 3;

  public static void d(String tag, String msg) {
    if (MIN_LOG_LEVEL <= 1) Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    if (MIN_LOG_LEVEL <= 2) Log.i(tag, msg);
  }

  public static void w(String tag, String msg) {
    if (MIN_LOG_LEVEL <= 3) Log.w(tag, msg);
  }

  public static void e(String tag, String msg) {
    if (MIN_LOG_LEVEL <= 4) Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    if (MIN_LOG_LEVEL <= 4) Log.e(tag, msg, tr);
  }

  public static void wtf(String tag, String msg) {
    if (MIN_LOG_LEVEL <= 5) Log.wtf(tag, msg);
  }
}

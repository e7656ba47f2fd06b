/*
 * Small file helpers: copying a stream in full, emptying a directory tree, and writing a Bitmap as
 * a JPEG under the storage path.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.utils;

import android.graphics.Bitmap;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作辅助类
 */
public class FileUtil {

  /**
   * 复制全部数据，结束后关闭两个流
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int count;
      // Reads up to 8192 bytes at a time until read returns -1; a 20000-byte input needs at least
      // three writes.
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      out.flush();
    } finally {
      in.close();
      out.close();
    }
  }

  /**
   * 删除目录中的全部内容（包括子目录），目录本身保留
   */
  public static void cleanDirectory(File directory) {
    File[] files = directory.listFiles();
    // listFiles gives null when the path is not a directory or cannot be read, and then nothing is
    // deleted.
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        // Children are removed first because a directory that still has entries cannot be deleted.
        cleanDirectory(file);
      }
      file.delete();
    }
  }

  /**
   * 把图片以 JPEG 保存到存储根路径下，文件名唯一
   */
  public static void saveBitmap(Bitmap bitmap) {
    File file = new File(ApplicationParameters.STORAGE_PATH,
        "bitmap_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".jpg");
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      LogUtil.e("FileUtil", "Failed to save bitmap to " + file, e);
    }
  }
}

/*
 * Extracts every entry of a zip archive into a destination folder. Each file entry is streamed
 * through an 8 KB buffer into a file at the entry's relative path under that folder, and missing
 * folders are created on the way. Both the archive stream and each output stream are closed in
 * finally blocks, so a failed read or write still releases them before the IOException propagates.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压辅助类
 */
public class ZipUtil {

  /**
   * 把 zip 文件中的全部条目解压到目标目录，按需创建目录
   */
  public static void unzip(String zipPath, String destDir) throws IOException {
    File root = new File(destDir);
    ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
    try {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        File target = new File(root, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        // File entries can come before, or without, an entry for their folder, so the parent chain
        // is created here before the file is opened.
        target.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(target);
        try {
          byte[] buffer = new byte[8192];
          int count;
          // read returns -1 at the end of the current entry rather than the end of the archive, so
          // this loop copies exactly one entry's bytes.
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
          }
        } finally {
          out.close();
        }
      }
    } finally {
      in.close();
    }
  }
}

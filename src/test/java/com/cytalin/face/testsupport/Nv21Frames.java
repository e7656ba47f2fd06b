package com.cytalin.face.testsupport;

import java.util.Arrays;

/**
 * Synthetic NV21 camera frames (width x height luma bytes, then width x height / 2 neutral chroma
 * bytes) for driving the detectors and the native stand-in (stubs/native) in tests.
 */
public final class Nv21Frames {

  private Nv21Frames() {
  }

  /** A still face: a bright oval with two dark eyes on a mid-grey background (usable brightness). */
  public static byte[] face(int width, int height) {
    return faceAt(width, height, width / 2);
  }

  /** The face of {@link #face} shifted right by a quarter of the width: "movement" against it. */
  public static byte[] movedFace(int width, int height) {
    return faceAt(width, height, width * 3 / 4);
  }

  /** An ID card in view: a bright rectangle over the middle half of the frame on a dark border. */
  public static byte[] card(int width, int height) {
    byte[] frame = plain(width, height, 60);
    for (int y = height / 4; y < height * 3 / 4; y++) {
      Arrays.fill(frame, y * width + width / 4, y * width + width * 3 / 4, (byte) 200);
    }
    return frame;
  }

  /** A plain dark frame: no card and no face in view. */
  public static byte[] noCard(int width, int height) {
    return plain(width, height, 20);
  }

  private static byte[] faceAt(int width, int height, int centreX) {
    byte[] frame = plain(width, height, 110);
    int centreY = height / 2;
    int rx = width / 5;
    int ry = height / 3;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        double dx = (x - centreX) / (double) rx;
        double dy = (y - centreY) / (double) ry;
        if (dx * dx + dy * dy <= 1) {
          boolean eye = Math.abs(Math.abs(dx) - 0.4) < 0.12 && Math.abs(dy + 0.3) < 0.08;
          frame[y * width + x] = (byte) (eye ? 40 : 190);
        }
      }
    }
    return frame;
  }

  private static byte[] plain(int width, int height, int luma) {
    byte[] frame = new byte[width * height * 3 / 2];
    Arrays.fill(frame, 0, width * height, (byte) luma);
    Arrays.fill(frame, width * height, frame.length, (byte) 128);
    return frame;
  }
}

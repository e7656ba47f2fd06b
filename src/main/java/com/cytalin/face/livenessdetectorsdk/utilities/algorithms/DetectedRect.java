/*
 * Holds one detected region as an Android Rect with a score; toString prints the rectangle, then
 * the score on its own line.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.algorithms;

import android.graphics.Rect;

/**
 * 检测到的矩形对象类。
 */
public class DetectedRect {
    public Rect rect = new Rect();
    public double score;

    @Override
    public String toString() {
        return rect.toString() + "\n" + "Score: " + score;
    }
}

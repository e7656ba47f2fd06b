/*
 * Finds faces with Android's built-in FaceDetector and strokes rectangles onto bitmaps.
 * DetectAndroid turns each face's midpoint and eye spacing into a square DetectedRect. The drawing
 * methods stroke 10-pixel outlines through a Canvas, so the bitmap they get must be mutable.
 * DrawAndSave draws on a mutable copy and passes that copy to FileUtil for saving.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.algorithms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸检测辅助操作。
 */
public class FaceDetectionUtil {
    private final static String TAG = FaceDetectionUtil.class.getSimpleName();

    /**
     * 采用Android默认检测算法，检测返回所有人脸区域
     */
    public static List<DetectedRect> DetectAndroid(Bitmap ori_bitmap) {
        // Only one face is searched for, so the returned list holds zero or one entry.
        final int num_faces = 1;
        List<DetectedRect> Rectarray = new ArrayList<DetectedRect>();

        Face[] faces = new Face[num_faces];
        FaceDetector facedetector = new FaceDetector(ori_bitmap.getWidth(), ori_bitmap.getHeight(), num_faces);
        // findFaces fills the array from index 0 and returns how many it found, so only that many
        // slots are read.
        int found_face_size = facedetector.findFaces(ori_bitmap, faces);
        for (int i = 0; i < found_face_size; i++) {
            Face face = faces[i];
            PointF midpoint = new PointF();
            face.getMidPoint(midpoint);

            float eye_distance = face.eyesDistance();
            float factor = 1.25f;
            DetectedRect rect = new DetectedRect();
            // The box extends 1.25 eye distances on each side of the midpoint and is shifted down
            // by half an eye distance; midpoint (100,100) with distance 40 gives left 50, top 70,
            // right 150, bottom 170.
            rect.rect = new Rect((int) (midpoint.x - eye_distance * factor)
                    , (int) (midpoint.y - eye_distance * factor + eye_distance * 0.5)
                    , (int) (midpoint.x + eye_distance * factor)
                    , (int) (midpoint.y + eye_distance * factor + eye_distance * 0.5));

            Rectarray.add(rect);
        }
        return Rectarray;
    }

    /**
     * 在bitmap上绘制边框
     */
    public static void DrawRectsOnBitmap(Bitmap bitmap, List<Rect> rects) {
        int[] colors = {
                Color.BLUE,
                Color.CYAN,
                Color.RED,
                Color.YELLOW,
                Color.GREEN,
                Color.BLACK,
                Color.DKGRAY,
                Color.GRAY,
                Color.LTGRAY,
                Color.MAGENTA,
                Color.TRANSPARENT,
                Color.WHITE
        };
        int num_rects = rects.size();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        for (int i = 0; i < num_rects; i++) {
            // Colors cycle by index, so the thirteenth rectangle reuses blue.
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(rects.get(i), paint);
        }
    }

    /**
     * 在bitmap上绘制边框
     */
    public static void DrawRectOnBitmapWithColor(Bitmap bitmap, Rect rect, int color) {
        // A null rect draws nothing and leaves the bitmap untouched.
        if (rect == null) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(10);
        canvas.drawRect(rect, paint);
    }

    /**
     * 在bitmap上绘制边框，并保存
     *
     * @param bitmap 背景bitmap
     * @param rect   待绘制区域
     * @param color  绘制颜色
     */
    public static void DrawAndSave(Bitmap bitmap, Rect rect, int color) {
        // Drawing on a mutable copy keeps the caller's bitmap unchanged; with a null rect the copy
        // is still saved, just without an outline.
        Bitmap resultbitmap = bitmap.copy(bitmap.getConfig(), true);
        FaceDetectionUtil.DrawRectOnBitmapWithColor(resultbitmap, rect, color);
        FileUtil.saveBitmap(resultbitmap);
    }
}

package com.cytalin.face.idcardcaptorsdk.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The utility class for Bitmap handling
 */
public class ImageUtil {

    private final static String TAG = "ImageUtil";

    /**
     * rotate by the specified degree
     *
     * @param b            the original bitmap
     * @param rotateDegree the rotated degree
     * @return rotated Bitmap
     */
    public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
    }

    /**
     * 将摄像头传来的 byte[] 数据解码为Bitmap，短边超过1080时缩放到1080
     *
     * @param data   原始byte 数据
     * @param camera 摄像头
     * @return the converted bitmap
     */
    public static Bitmap convertByteArrayToBitmap(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;

        Bitmap rawImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;

        // 在创建时，options 加入了inMutable属性，这样bitmap就可以修改之后再转换回来。
        // NV21 数据先压缩为JPEG再解码，RGB_565 数据直接拷入位图
        if (parameters.getPreviewFormat() == ImageFormat.NV21) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, out);
            data = out.toByteArray();
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (parameters.getPreviewFormat() == ImageFormat.RGB_565) {
            rawImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            rawImage.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        }

        System.gc();
        Matrix transit = new Matrix();

        // rawImage stays null when the preview format is neither NV21 nor RGB_565, and this line
        // then throws.
        float minLen = Math.min(rawImage.getWidth(), rawImage.getHeight());
        if (minLen > 1080) {
            // Only the short side is capped. For a 1920x1440 preview the scale is 1080/1440 =
            // 0.75, giving 1440x1080.
            transit.setScale(1080 / minLen, 1080 / minLen);
        }

        // 由于用的前置摄像头，需要将照片调整为镜像
        transit.postScale(-1, 1);
        // 采集出来的图像以短边作为宽度，需要旋转并调换宽度和高度
        transit.postRotate(90);

        // The preview width and height set in the options are not used by decodeByteArray, so the
        // size comes from the decoded data itself.
        return Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(), rawImage.getHeight(), transit, true);
    }


    /**
     * 拍照采集到的图片处理
     *
     * @param data          原始byte 数据
     * @param camera        摄像头
     * @param useBackCamera 是否是使用后置摄像头
     * @return the converted bitmap
     */
    public static Bitmap convertCapturedDataToBitmap(byte[] data, Camera camera, boolean useBackCamera) {
        final int JPGQuality = 75; // 采集图片的质量
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;

        Bitmap rawImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;

        // 在创建时，options 加入了inMutable属性，这样bitmap就可以修改之后再转换回来。
        // NV21 数据先用YuvImage.compressToJpeg 压缩整幅图像，再解码
        if (parameters.getPreviewFormat() == ImageFormat.NV21) {
            // width and height must match the NV21 buffer, because YuvImage reads the planes by
            // those dimensions.
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            {
                Rect roi = new Rect(0, 0, width, height);
                boolean isSucc = yuvImage.compressToJpeg(roi, JPGQuality, out);
                // A failed compression is only logged. The output may then be empty, so the decode
                // below can return null.
                if (!isSucc) {
                    LogUtil.e(TAG, "failed to compress image to JPG, image size: " + width + "x" + height
                            + ", region to be compressed: " + roi.width() + "x" + roi.height()
                            + ", JPG Quality = " + JPGQuality);
                }
                data = out.toByteArray();
            }
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (parameters.getPreviewFormat() == ImageFormat.RGB_565) {
            rawImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            rawImage.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        }

        System.gc();
        Matrix transit = new Matrix();

        // 前置摄像头需要将照片调整为镜像，后置摄像头不需要
        if (!useBackCamera) {
            transit.postScale(-1, 1);
        }
        // 采集出来的图像以短边作为宽度，需要旋转并调换宽度和高度
        transit.postRotate(90);


        return Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(), rawImage.getHeight(), transit, true);
    }

    /**
     * @param data             the captured data
     * @param isUseBackCamera  是否是使用后置摄像头
     * @param outWidth         输出宽度，也可以理解为采集图片中预览画面出现时的宽度
     * @param outHeight        输出高度，也可以理解为采集图片中预览画面出现时的高度
     * @param jpgQuality       采集图片的质量
     * @param compressedFormat 原始图片的格式，这里只支持  ImageFormat.NV21 和ImageFormat.RGB_565
     * @return the converted bitmap
     */
    public static Bitmap convertCapturedDataToBitmap(byte[] data,
                                                     boolean isUseBackCamera, int outWidth, int outHeight,
                                                     int jpgQuality, int compressedFormat) {
        final String tag = "convertCapturedDataToBitmap";

        Bitmap rawImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;
        options.inSampleSize = 1;

        // 在创建时，options 加入了inMutable属性，这样bitmap就可以修改之后再转换回来。
        // 获取采集图像尺寸，计算取景框矩形，并构造相应位置的Rect，然后用YuvImage.compressToJpeg，指定区域压缩
        if (compressedFormat == ImageFormat.NV21) {
            // 单个水平空间上剪出框框所在空间的比例
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, outWidth, outHeight, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            //{ 右部区域，取景框靠右，裁剪出其中的正方形区域
            int cropHeight = outHeight * 8 / 10;
            int cropWidth = cropHeight;// 裁剪后 的高度宽度是一样的
            // When outWidth*4/5 is less than cropWidth, the left edge is negative and
            // compressToJpeg rejects the region.
            Rect roi = new Rect(/*出右*/outWidth * 4 / 5 - /*出左*/cropWidth,
                    /*上*/(outHeight - cropHeight) / 2,
                    /**右*/outWidth * 4 / 5,
                    /**下*/(outHeight + cropHeight) / 2);
            boolean isSucc = yuvImage.compressToJpeg(roi, jpgQuality, out);
            if (!isSucc) {
                LogUtil.e(tag, "failed to compress image to JPG, image size: " + outWidth + "x" + outHeight
                        + ", region to be compressed: " + roi.width() + "x" + roi.height()
                        + ", JPG Quality = " + jpgQuality);
            }
            data = out.toByteArray();
            //}

            // 下方是把剪裁后的字节码转换成Bitmap并返回的逻辑
            rawImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (compressedFormat == ImageFormat.RGB_565) {
            rawImage = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
            rawImage.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        }

        Matrix transit = new Matrix();

        // 前置摄像头需要将照片调整为镜像，后置摄像头不需要
        if (!isUseBackCamera) {
            transit.postScale(-1, 1);
        }
        // 前置摄像头需要旋转90度，后置摄像头不旋转
        transit.postRotate(isUseBackCamera ? 0 : 90);

        return Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(), rawImage.getHeight(), transit, true);
    }

    /**
     * Convert bitmap to byte[]
     *
     * @param image      the bitmap to compress
     * @param jpgQuality the JPEG quality
     * @return byte array
     */
    public static byte[] convertBitmapToJPEGByteArray(Bitmap image, int jpgQuality) {
        try {
            byte[] imageContent;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, jpgQuality, bos);
            imageContent = bos.toByteArray();
            // bos.close() on a ByteArrayOutputStream has no effect. The catch covers only the
            // IOException declared by close.
            bos.flush();
            bos.close();
            return imageContent;
        } catch (IOException e) {
            LogUtil.e(TAG, "convertBitmapToJPEGByteArray fail", e);
        }
        // null is returned only when an IOException is caught.
        return null;
    }

    public static byte[] convertARGBDataToJpegByteArray(int[] argbData, int width, int height, int jpgQuality) {
        // argbData must hold at least width*height pixels, otherwise setPixels throws.
        if (argbData == null || width <= 0 || height <= 0) return null;
        final Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.setPixels(argbData, 0, width, 0, 0, width, height);
        return convertBitmapToJPEGByteArray(image, jpgQuality);
    }

    /**
     * Convert ARGB bytes (4 bytes a pixel, in A,R,G,B order) to JPEG
     *
     * @param argbData   the pixel bytes, row by row
     * @param width      width of the image
     * @param height     height of the image
     * @param jpgQuality the JPEG quality
     * @return byte array
     */
    public static byte[] convertARGBDataToJpegByteArray(byte[] argbData, int width, int height, int jpgQuality) {
        if (argbData == null) return null;
        final int[] pixels = new int[argbData.length / 4];
        ByteBuffer.wrap(argbData).asIntBuffer().get(pixels);  // 大端序：A,R,G,B 即 0xAARRGGBB
        return convertARGBDataToJpegByteArray(pixels, width, height, jpgQuality);
    }

    /**
     * decode the picture and scale it up to maxWidthInPixel if it is narrower
     *
     * @param image           bitmap raw data of the picture
     * @param imageWidth      width of the picture
     * @param imageHeight     height of the picture
     * @param maxWidthInPixel width to scale the picture up to
     * @param imageOptions    {@link android.graphics.BitmapFactory.Options} of the image
     * @return image scaled
     */
    public static Bitmap getScaledBitmap(byte[] image, int imageWidth, int imageHeight, int maxWidthInPixel, BitmapFactory.Options imageOptions) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        {
            // inSampleSize is worked out here but never passed to the decode below, which uses
            // imageOptions instead. Example: for a width of 4000 and a target of 1000, the width
            // becomes 2000 and inSampleSize ends at 4.
            if (imageWidth > maxWidthInPixel) {
                imageWidth /= 2;
                while (imageWidth / options.inSampleSize >= maxWidthInPixel) {
                    options.inSampleSize *= 2;
                }
            }
        }

        Bitmap tmpData = BitmapFactory.decodeByteArray(image, 0, image.length, imageOptions);

        //缩放数据
        Matrix matrix = new Matrix();
        // The image is only scaled up, never down, so that its width reaches maxWidthInPixel while
        // the aspect ratio is kept.
        if (maxWidthInPixel > tmpData.getWidth()) {
            float scaleSize = maxWidthInPixel / (float) tmpData.getWidth();
            matrix.postScale(scaleSize, scaleSize);
            return Bitmap.createBitmap(tmpData, 0, 0, tmpData.getWidth(), tmpData.getHeight(), matrix, true);
        }
        return tmpData;
    }

    public static Bitmap getSubBitmap(Bitmap image, int width, int height) {
        // The requested size is clamped to the bitmap, and the crop always starts at the top-left
        // corner.
        width = Math.min(image.getWidth(), width);
        height = Math.min(image.getHeight(), height);
        return Bitmap.createBitmap(image, 0, 0, width, height);
    }

    /**
     * Get pixels of the bitmap
     *
     * @param raw the bitmap to process
     * @return the pixel array of the bitmap
     */
    public static int[] getPixels(Bitmap raw) {
        int[] src = new int[raw.getHeight() * raw.getWidth()];
        raw.getPixels(src, 0, raw.getWidth(), 0, 0, raw.getWidth(), raw.getHeight());
        return src;
    }

    /**
     * 将RGB 3通道数据 转换为 单通道灰度图像
     *
     * @param src    像素数据
     * @param height 图像高度
     * @param width  图像宽度
     * @return 灰度数据
     */
    public static byte[] toGreyScale(int[] src, int height, int width) {
        final float GS_RED = 0.299f;
        final float GS_GREEN = 0.587f;
        final float GS_BLUE = 0.114f;
        // src must hold at least height*width pixels. The alpha channel is dropped.
        final int size = height * width;
        final byte[] dst = new byte[height * width];
        for (int i = 0; i < size; i++) {
            int pixel = src[i];
            // The weighted sum is at most 255, and the cast keeps those bits, so values above 127
            // read as negative bytes.
            dst[i] = (byte) (
                    GS_RED * Color.red(pixel)
                            + GS_GREEN * Color.green(pixel)
                            + GS_BLUE * Color.blue(pixel)
            );
        }
        return dst;
    }
}

/*
 * Holds shared constants and static settings for the liveness SDK: logging, dark-frame dropping,
 * buffer size, timeouts, face crop and rotation, storage paths, and image sizes and JPEG
 * qualities. The non-final fields can be changed at runtime, and every class that reads them
 * afterwards sees the new value.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.configs;

import android.os.Environment;

/**
 * 应用参数
 */
public class ApplicationParameters {

  // 关闭log输出
  public final static boolean LOG_ON = false;

  // 丢掉的低光照帧数
  public static final int CAMERA_DROP_FIRST_DARK_FRAME = 10;

  // 帧缓冲区容量
  public static final int FRAME_BUFFER_CAPACITY = 1;

  // 动作超时时长
  public static final long ACTION_TIMEOUT_MILLISECOND = 10000;

  // 从帧缓冲区取帧的等待时长
  public static final long FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND = 200;

  // crop图像后的尺寸
  public static int FACE_IMAGE_CROP_WIDTH = 300;
  public static int FACE_IMAGE_CROP_HEIGHT = 400;

  // 人脸框截取窗口，横向宽度比例&竖向的偏移比例
  public static float FACE_CROP_WIDTH_PERCENT = 0.9f;
  public static float FACE_VERTICAL_TOP_PERCENT = 0.0f;

  // 输入图片的预旋转角度
  public static int PRE_ROTATION_DEGREE = 90;

  // 两边填充的白边宽度
  public static int HORIZONTAL_WHITE_MARGIN = 100;

  // 对于preview的原始图片，是否要左右flip
  public static boolean FACE_IMAGE_SHOULD_FLIP = false;
  // image configuration end

  // 输出目录，sdcard目录
  public final static String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
  /**
   * Both model paths sit directly under the external storage root, which is read once when the
   * class loads.
   */
  public final static String MODEL_ZIP_PATH = STORAGE_PATH + "/cytalin_face_model.zip";
  public final static String MODEL_PATH = STORAGE_PATH + "/model/";

  public static boolean SAVE_IMAGE = false;
  public static int SAVE_IMAGE_THREADS = 1;

  public final static int ID_CARD_UPLOAD_IMAGE_WIDTH = 1920;

  // 注册流程中照片需要满足的最小人脸框；
  public static final int REGISTER_IMAGE_MIN_FACE_PIXEL = 140;
  // 注册流程中上传图片的压缩质量
  public static final int USER_REGISTRATION_UPLOAD_IMAGE_QUALITY = 80;
  /**
   * DetectionWorker uses this quality for the native appendFrame call and for encoding each
   * session frame into the verification packages; the best frame is encoded at 95 instead.
   */
  public static final int PAIR_VERIFICATION_IMAGE_QUALITY = 70;

  // 是否需要无加密返回
  public static final boolean NEED_IMAGE_NO_ENCRYPTED = false;

  // 是否需要返回翻拍图
  public static final boolean NEED_FANPAI_IMAGE = false;

}

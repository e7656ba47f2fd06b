package com.cytalin.face.livenessdetectorsdk.livenessdetector.configs;

import android.os.Environment;

/**
 * 常用参数配置文件
 *
 */
public class ApplicationParameters {


  // 输入图片帧缓存容量
  public static final int FRAME_BUFFER_CAPACITY = 1;

  // 动作超时毫秒数
  public static final long ACTION_TIMEOUT_MILLISECOND = 10000;

  // 从帧缓存中取帧时的等待毫秒数
  public static final long FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND = 200;

  // 输出参数：静默活体检测裁剪的人脸图的宽度
  public static int FACE_IMAGE_CROP_WIDTH = 300;

  // 输出参数：静默活体检测裁剪的人脸图的高度
  public static int FACE_IMAGE_CROP_HEIGHT = 400;

  // 人像裁剪框宽度占屏幕短边比例
  public static float FACE_CROP_WIDTH_PERCENT = 0.90f;

  // 人像框距顶部距离占屏幕高度比例
  public static float FACE_VERTICAL_TOP_PERCENT = 0.0f;

  // 图像顺时针预处理多少度 0 90 180 270
  public static int PRE_ROTATION_DEGREE = 90;

  // 图像非检测人脸宽向白色填充宽度
  public static int HORIZONTAL_WHITE_MARGIN = 100;

  // 是否需要对图像进行翻转
  public static boolean FACE_IMAGE_SHOULD_FLIP = false;

  // 存储根路径
  public static final String STORAGE_PATH =
      Environment.getExternalStorageDirectory().getPath();
  // 人脸模型包
  public static final String MODEL_ZIP_PATH = STORAGE_PATH + "/cytalin_face_model.zip";
  // 模型路径
  public static final String MODEL_PATH = STORAGE_PATH + "/model/";


  // 是否保存识别图片(debug使用)
  public static boolean SAVE_IMAGE = false;
  // 保存图的线程数量
  public static int SAVE_IMAGE_THREADS = 1;

  // Camera启动时舍弃最初多少帧的存在亮度判定帧
  public static final int CAMERA_DROP_FIRST_DARK_FRAME = 10;

  // 身份证照片客户端压缩上传大小
  public static final int ID_CARD_UPLOAD_IMAGE_WIDTH = 1920;

  // 压缩后图片检测最小人脸像素值
  public static final int REGISTER_IMAGE_MIN_FACE_PIXEL = 140;

  // 注册时每张图的质量，这里是返回给客户前端用于验证和注册时每张图的质量
  public static final int USER_REGISTRATION_UPLOAD_IMAGE_QUALITY = 80;

  // 抽取特征包时每张图的质量
  public static final int PAIR_VERIFICATION_IMAGE_QUALITY = 70;
  

  // 生产环境时关掉log
  public static final boolean LOG_ON = false;

  // 是否需要无加密返回
  public static final boolean NEED_IMAGE_NO_ENCRYPTED = false;

  // 是否需要返回翻拍图
  public static final boolean NEED_FANPAI_IMAGE = false;

}

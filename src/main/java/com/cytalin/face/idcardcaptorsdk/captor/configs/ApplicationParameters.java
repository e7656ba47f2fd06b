/*
 * Holds the static settings that the capture code reads: the action timeout, the frame buffer
 * capacity and the poll timeout that FrameBuffer.take waits for, how many dark frames to drop
 * after the camera starts, the crop geometry for card images, storage paths, switches for saving
 * images, upload sizes and JPEG qualities, and a log switch. Fields marked final are fixed at
 * compile time or at class load. The others are plain public statics, so any caller can change
 * them at runtime, and that change affects every later reader.
 */
package com.cytalin.face.idcardcaptorsdk.captor.configs;

import android.os.Environment;

/**
 * 通用配制文件
 */
public class ApplicationParameters {

    /**
     * 动作超时时间
     */
    public static final long ACTION_TIMEOUT_MILLISECOND = 10 * 1000;

    /**
     * 相机预览帧缓存帧数
     */
    public static final int FRAME_BUFFER_CAPACITY = 1; // here we assume that a buffer of 1 is ok

    /**
     * 每次从buffer头部取一帧时的poll超时时间（FIFO）
     */
    public static final long FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND = 200;

    /**
     * 相机启动后，黑帧的数量
     */
    public static final int CAMERA_DROP_FIRST_DARK_FRAME = 10;


    /**
     * 抓拍图像帧尺寸配置信息
     */
    // 用作处理的图片的目标宽度
    public static int FACE_IMAGE_CROP_WIDTH = 300;

    // 用作处理的图片的目标高度
    public static int FACE_IMAGE_CROP_HEIGHT = 400;

    // 身份证区域宽度等于实际图像宽度的该百分比
    public static float FACE_CROP_WIDTH_PERCENT = 0.9f;

    // 身份证区域顶部位于实际图像高度的该百分比
    public static float FACE_VERTICAL_TOP_PERCENT = 0.0f;

    // 在进行预处理切片之前先将图片旋转一定角度
    public static int PRE_ROTATION_DEGREE = 0;

    // 将切割出来的身份证图片宽度缩小到target_crop_width - 2 * margin，高度保持不变，
    // 然后在左右两侧分别添加宽度为margin的边距，得到最终的target_crop_width x target_crop_height图片
    public static int HORIZONTAL_WHITE_MARGIN = 100;

    // 结果图片是否需要翻转（镜像翻转）
    public static boolean FACE_IMAGE_SHOULD_FLIP = false;



    /**
     * Evaluated once, when the class is first loaded, so the two paths below keep the external
     * storage root from that moment even if it changes later.
     */
    public static final String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * The zip file sits directly under the storage root, as <root>/cytalin_face_model.zip.
     */
    public static final String MODEL_ZIP_PATH = STORAGE_PATH + "/cytalin_face_model.zip";

    /**
     * The trailing slash lets callers append a file name directly, giving <root>/model/<name>.
     */
    public static final String MODEL_PATH = STORAGE_PATH + "/model/";


    /**
     * 图片存储相关配制
     */
    // 是否做数据采集
    public static boolean SAVE_IMAGE = false;

    // 并行存储存储数据的线程数
    public static int SAVE_IMAGE_THREADS = 1;


    /**
     * 上传图片相关
     */
    // 上传给后台的身份证图片的宽度
    public static final int ID_CARD_UPLOAD_IMAGE_WIDTH = 1920;

    // 注册/设置第一张照片的时候，照片上人脸的最小分辨率
    public static final int REGISTER_IMAGE_MIN_FACE_PIXEL = 140;

    // 用户注册/设置注册照时上传照片的jpeg质量系数
    public static final int USER_REGISTRATION_UPLOAD_IMAGE_QUALITY = 80;

    // 人脸验证比对时上传照片的jpeg质量系数
    public static final int PAIR_VERIFICATION_IMAGE_QUALITY = 70;

    /**
     * 开启/关闭日志打印
     */
    public static final boolean LOG_ON = false;

}

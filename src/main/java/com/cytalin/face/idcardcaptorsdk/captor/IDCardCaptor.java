/*
 * Wraps a native ID card capture engine behind an init, doDetection and uninit lifecycle, with one
 * lock guarding all three. init loads the native library and unpacks the model archive from the
 * app's raw resources onto storage. It then initializes the native wrapper for the front or back
 * of the card, deletes the unpacked files, and starts a worker thread plus a pool used for
 * optional frame saving. doDetection tags each NV21 frame with an id and a timestamp and offers
 * it, without blocking, to the FrameBuffer that the worker drains. The worker sends results to the
 * listener through the Handler. The static crop config in FrameData is shared by every instance,
 * takes its image size from the first frame, and keeps it until uninit clears the preview size so
 * that init can run again.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.cytalin.face.idcardcaptorsdk.captor.configs.ApplicationParameters;
import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameBuffer;
import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.CardTypeForJava;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.IDCardCaptorAndroidWrapper;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.FileUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.ZipUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.PackageNameManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * <p>身份证捕获引擎对外接口类<br>
 * 身份证捕获引擎外部调用的主要入口，将检测的各个逻辑单位组织、集成
 */
public class IDCardCaptor {
    public final static String TAG = IDCardCaptor.class.getSimpleName();

    // 线程同步锁
    private Object mLock = new Object();

    // 内部业务逻辑类成员
    private Activity mActivity;
    /**
     * Handler whose thread receives the listener callbacks that the worker posts; cleared by
     * uninit.
     */
    private Handler mHandler;
    private IDCardCaptureEventHandlerIf mIdCardCaptureEventHandlerIf;
    private IDCardCaptorAndroidWrapper mCaptorSync;
    private IDCardCaptorWorker mIDCaptorWorker;
    /**
     * Single queue between doDetection (producer) and IDCardCaptorWorker (consumer).
     */
    private FrameBuffer mFrameBuffer;

    // 内部业务逻辑参数
    private int mPreviewWidth = 0;
    /**
     * Both sizes stay 0 until the first frame; doDetection treats 0 and 0 as unset.
     */
    private int mPreviewHeight = 0;
    private ExecutorService mSaveFramePool;
    /**
     * Next frame id; it is never reset, so ids keep growing across uninit and init on the same
     * instance.
     */
    private int mFrameCount = 0;

    // 状态常量
    private static final int STATE_UNINITED = 0x00;
    private static final int STATE_INITED = 0x01;

    // 状态变量
    private int mDetectorState = STATE_UNINITED;

    // 证件类型 前、反面
    public static final int CARD_TYPE_FRONT = 0x110;
    public static final int CARD_TYPE_BACK = 0x111;

    /**
     * 外部模块需要初始化IDCardCaptor，在使用doDetection方法进行检测之前，一定要先调用该方法进行初始化，
     * 在使用结束后，需要调用方法uninit() 释放各部分资源，以便下次再用init方法进行初始化
     *
     * @param activity
     * @param handler
     * @param eventListener
     * @throws Exception
     */
    public void init(Activity activity, Handler handler, IDCardCaptureEventHandlerIf eventListener, int cardType) throws Exception {
        // Holding mLock through the whole setup makes doDetection and uninit on other threads wait
        // until the worker is running and the state is set.
        synchronized (mLock) {
            Log.i(TAG, "[BEGIN] IDCardCaptor::init");

            if (mDetectorState == STATE_INITED) {
                throw new Exception("IDCardCaptor 已初始化, 不再进行初始化操作");
            }
            if (activity == null) {
                throw new IllegalArgumentException("Activity不能为空");
            }
            if (handler == null) {
                throw new IllegalArgumentException("Handler不能为空");
            }
            if (eventListener == null) {
                throw new IllegalArgumentException("IDCardCaptureEventHandlerIf不能为空");
            }
            try {
                // If idcard_captor cannot be loaded, facial_action is loaded instead; if that also
                // fails, its UnsatisfiedLinkError (an Error, not an Exception) leaves init.
                System.loadLibrary("idcard_captor");
            } catch (UnsatisfiedLinkError error) {
                System.loadLibrary("facial_action");
            }
            // These must be set before prepareResource, which reads resources through mActivity,
            // and before the worker is built, because its constructor copies the handler and the
            // listener from the getters.
            mActivity = activity;
            mHandler = handler;
            mIdCardCaptureEventHandlerIf = eventListener;

            // 初始化业务逻辑参数
            mFrameBuffer = new FrameBuffer(ApplicationParameters.FRAME_BUFFER_CAPACITY);  // 每次只存放一帧图像即可
            // 图像裁剪配置只创建一次，宽高由首次 doDetection 填入
            if (FrameData.sImageConfigForVerify == null) {
                // A later init reuses the existing object, and the first frame after that init
                // writes its width and height again.
                FrameData.sImageConfigForVerify = new ImageForVerifyConf(0, 0,
                        ApplicationParameters.FACE_IMAGE_CROP_WIDTH, ApplicationParameters.FACE_IMAGE_CROP_HEIGHT,
                        ApplicationParameters.FACE_CROP_WIDTH_PERCENT, ApplicationParameters.FACE_VERTICAL_TOP_PERCENT,
                        ApplicationParameters.PRE_ROTATION_DEGREE, ApplicationParameters.HORIZONTAL_WHITE_MARGIN,
                        ApplicationParameters.FACE_IMAGE_SHOULD_FLIP);
            }
            // An IOException here ends init before the native engine is created, with the state
            // still STATE_UNINITED.
            prepareResource();
            // 初始化原生算法类
            mCaptorSync = new IDCardCaptorAndroidWrapper();
            JSONObject json = new JSONObject();
            json.put("model_path", ApplicationParameters.MODEL_PATH);
            json.put("sdcard_path", ApplicationParameters.STORAGE_PATH);
            // Any cardType other than CARD_TYPE_FRONT, including CARD_TYPE_BACK, selects the back
            // side.
            int rtn = mCaptorSync.Init(json.toString(),
                    cardType == CARD_TYPE_FRONT ? CardTypeForJava.IDCARD_FRONT : CardTypeForJava.IDCARD_BACK);
            // A non-zero return leaves the state STATE_UNINITED, but the library, buffer and
            // wrapper assigned above stay set; the extracted model files are removed.
            if (rtn != 0) {
                removeResource();
                throw new Exception("Can't initialize , rtn: " + rtn);
            }
            // 模型加载完毕后删除解压出的模型文件
            mCaptorSync.Reset();
            removeResource();

            // 初始化保存图片线程池
            mSaveFramePool = Executors.newFixedThreadPool(
                    ApplicationParameters.SAVE_IMAGE_THREADS);

            // 初始化算法运算线程
            mIDCaptorWorker = new IDCardCaptorWorker(this);
            mIDCaptorWorker.start();

            // 初创完毕
            mDetectorState = STATE_INITED;
            Log.i(TAG, "[END] IDCardCaptor::init");
        }
    }

    /**
     * <p>证件检测调用接口函数<br>
     * <p>
     * 外部模块调用doDetection传入每帧图像数据进行检测，接口可以重复调用，直至检测结束。
     * 模块处于线程安全状态，可支持独立线程进行循环调用。
     * <p>
     * 注：每张图片处理完毕后，通过 IDCardCaptureEventHandlerIf.onFrameResult() 和
     * IDCardCaptureEventHandlerIf.onIDCardCaptured() 对外反馈结果和图像信息
     *
     * @param yuvDataNV21  YUV格式图像数据
     * @param detectWidth  图像宽度
     * @param detectHeight 图像高度
     * @throws Exception
     */
    public void doDetection(byte[] yuvDataNV21, int detectWidth, int detectHeight)
            throws Exception {
        // Shares mLock with init and uninit, so no frame is queued while the captor is being set
        // up or torn down; the detection itself runs later on the worker.
        synchronized (mLock) {
            if (mDetectorState != STATE_INITED) {
                throw new Exception("IDCardCaptor 未初始化或已被析构, 无法进行检测");
            }

            // 校验待检测的图像宽度和高度是否已被初始化
            // 宽度和高度只能在初次调用时进行设定，后续不得更改
            if ((mPreviewWidth == 0) && (mPreviewHeight == 0)) {
                mPreviewHeight = detectHeight;
                mPreviewWidth = detectWidth;
                FrameData.sImageConfigForVerify.setImgHeight(detectHeight);
                FrameData.sImageConfigForVerify.setImgWidth(detectWidth);
            } else if ((mPreviewWidth != detectWidth) || (mPreviewHeight != detectHeight)) {
                throw new IllegalArgumentException("图像宽高不应该改变");
            }

            if (yuvDataNV21 == null || yuvDataNV21.length == 0) {
                throw new NullPointerException("yuv数据不能为空");
            }

            if (mFrameBuffer == null) {
                return;
            }

            // Each frame that reaches this point takes the next id, whether or not the buffer
            // accepts it. For example, three calls in which the second is dropped give ids 0, 1
            // and 2, and id 1 is saved under frames_dropped when saving is on.
            FrameData frame = new FrameData();
            // The array is stored without copying and is read later by the worker and the saving
            // threads, so the caller must not overwrite it after this call.
            frame.data = yuvDataNV21;
            frame.capturedTime = System.currentTimeMillis();
            frame.frameId = mFrameCount;
            mFrameCount++;
            // 考虑到实时响应性，这里采用非阻塞模式put，如果put失败直接抛弃这帧，处理下一帧
            // 如果业务需求，需要严格每帧都处理，则可以在标注（*）的代码块内进行容错处理，比如设计成阻塞重试逻辑
            boolean isPut = mFrameBuffer.put(frame);  // (*)

            // 开启多线程保存每一帧处理的帧和丢弃的帧，用于效果评估的优化
            // 注意：跑真实数据时一定要关闭此选项，否则很快就会占满磁盘空间
            if (ApplicationParameters.SAVE_IMAGE) {
                if (isPut) { // 放入缓冲区的帧，保存到 frames_processed/ 目录
                    Log.d(TAG, "[SAVE FRAME]-> Ready To Save Frame #" + frame.frameId);
                    mSaveFramePool.submit(new SaveFrameWorker(mCaptorSync, frame, "frames_processed"));
                } else {  // 被丢弃的帧，保存到 frames_dropped/ 目录
                    Log.d(TAG, "[SAVE FRAME]------> About To Drop Frame #" + frame.frameId);
                    mSaveFramePool.submit(new SaveFrameWorker(mCaptorSync, frame, "frames_dropped"));
                }
            }
        }
    }

    /**
     * 每次使用完毕或下次初始化前应该调用本方法，释放本次没用完的所有内存资源和线程池
     */
    public void uninit() {
        // Under mLock, so a concurrent doDetection either finishes first or then sees the state
        // reset below.
        synchronized (mLock) {
            // interrupt wakes the worker from FrameBuffer.take or ends its loop at the next check.
            // uninit does not wait for the worker, so a frame already inside the native call can
            // still finish and post a callback.
            if (mIDCaptorWorker != null) {
                mIDCaptorWorker.interrupt();
                mIDCaptorWorker = null;
            }

            if (mSaveFramePool != null) {
                // shutdown refuses new submissions; shutdownNow then drops queued saves and
                // interrupts running ones, so pending frame saves are lost.
                mSaveFramePool.shutdown();
                mSaveFramePool.shutdownNow();
                mSaveFramePool = null;
            }

            // 避免内存泄漏
            mActivity = null;
            mHandler = null;

            // The preview size is forgotten, so the next init accepts frames of another size. The
            // wrapper, buffer and frame counter are not reset here.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
            mDetectorState = STATE_UNINITED;
        }
    }

    /**
     * @return 反馈结果线程操作的 Handler 对象
     */
    public Handler getHandler() {
        // Null before init and after uninit; IDCardCaptorWorker reads it only in its constructor.
        return mHandler;
    }

    /**
     * @return 输入算法模块的同步封装 mCaptorSync
     */
    public IDCardCaptorAndroidWrapper getCaptorSync() {
        return mCaptorSync;
    }

    /**
     * @return 检测线程临时存放输入数据的buffer
     */
    public FrameBuffer getFrameBuffer() {
        return mFrameBuffer;
    }

    /**
     * @return 获取结果反馈的操作接口IDCardCaptureEventHandlerIf
     */
    public IDCardCaptureEventHandlerIf getEventHandler() {
        return mIdCardCaptureEventHandlerIf;
    }

    /**
     * 加载模型文件
     *
     * @throws IOException
     */
    private void prepareResource() throws IOException {
        // 解压模型文件
        try {
            // The zip path is overwritten (append is false) with the raw resource
            // cytalin_face_model, looked up by name in the package given by PackageNameManager,
            // and then unpacked into MODEL_PATH.
            String zipTempFilePath = ApplicationParameters.MODEL_ZIP_PATH;
            String modelFileSaveFolderPath = ApplicationParameters.MODEL_PATH;

            String packageName = PackageNameManager.getPackageName();
            // If no such resource exists, getIdentifier returns 0 and openRawResource throws
            // Resources.NotFoundException, which is not an IOException and so passes through the
            // catch below without being logged.
            FileUtil.copy(
                    mActivity.getResources().openRawResource(
                            mActivity.getResources().getIdentifier("cytalin_face_model", "raw", packageName)
                    ),
                    new FileOutputStream(new File(zipTempFilePath), false)
            );
            ZipUtil.unzip(zipTempFilePath, modelFileSaveFolderPath);
        } catch (IOException e) {
            LogUtil.e(TAG, "无法加载资源文件，请检查sdcard是否有读写权限", e);
            throw e;
        }
    }

    /**
     * 删除模型文件，一次性使用
     *
     * @throws IOException
     */
    private void removeResource() throws IOException {
        try {
            // The directory is emptied first because File.delete does not remove a non-empty
            // directory. Any exception is only logged, so cleanup problems do not make init fail.
            File file = new File(ApplicationParameters.MODEL_PATH);
            FileUtil.cleanDirectory(file);
            file.delete();

            file = new File(ApplicationParameters.MODEL_ZIP_PATH);
            file.delete();
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }
}

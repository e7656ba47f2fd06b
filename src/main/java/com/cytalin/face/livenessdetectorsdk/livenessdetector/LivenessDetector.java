/*
 * Runs a native liveness-detection session behind a lock-guarded lifecycle. init loads the native
 * library, extracts model files, starts the session manager, and then starts the worker thread and
 * the frame-saving executor. uninit stops the worker before releasing what it used. Camera frames
 * enter through doDetection, which checks their size, stamps them and queues them in a bounded
 * frame buffer. The worker is handed this detector, whose getters expose the handler, listener,
 * buffer and session manager. init must come before doDetection, restartSession and uninit, which
 * otherwise throw; stateLock serialises those four methods, while the getters, nextAction and
 * setDebugMode take no lock.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.worker.LivenessDetectorWorker;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.worker.SaveFrameWorker;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.SessionManager;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.FileUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.PackageNameManager;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LivenessDetector {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    public static final String TAG = "LivenessDetector";

    // 初始化操作互斥锁
    private Object stateLock = new Object();

    // life cycle
    private final int uninitialized = 1000;
    /**
     * Only init moves state to initialized, and only at its very end; only uninit moves it back.
     */
    private final int initialized = 1001;
    private int state = uninitialized;

    // parameters
    private Activity activity;
    /**
     * Kept from init for the getters; uninit clears activity and listener.
     */
    private Handler handler;
    private LivenessStatusListenerIf listener;

    // modules
    private FrameBuffer frameBuffer;
    /**
     * Created in init, nulled in uninit, so any of these is null outside an initialized period.
     */
    private SessionManager sessionManager;
    private LivenessDetectorWorker workerThread;
    private ExecutorService executor;

    // 图片的宽高
    private int imageWidth = 0;
    /**
     * Zero means no frame seen yet; the first doDetection call fixes the frame size for the rest
     * of the session.
     */
    private int imageHeight = 0;

    // 帧计数
    private int frameCounter = 0;

    // 客户透传信息
    private String customContent = "";

    /**
     * 初始化 如果要修改初始化参数，参考参数类：
     *
     * @param activity                     主activity
     * @param handler                      接受UI消息的handler
     * @param livenessStatusListenerIf     接受检测结果的回调
     * @param customImageProcessParameter  定制图像预处理参数，null使用默认参数
     * @param customLivenessDetectorConfig 定制的内核配置, null使用默认配置
     * @throws Exception
     */
    public void init(Activity activity, Handler handler,
                     LivenessStatusListenerIf livenessStatusListenerIf,
                     ImageProcessParameter customImageProcessParameter,
                     LivenessDetectorConfig customLivenessDetectorConfig,
                     int sessionMode)
            throws Exception {

        synchronized (stateLock) {
            LogUtil.i(TAG, "[BEGIN] LivenessDetector::init");
            // 加锁初始化和释放
            if (state == initialized) {
                // A second init is refused before any module is touched, so the running session is
                // left intact.
                throw new Exception("LivenessDetector 已初始化, 不再进行初始化操作");
            }

            if (activity == null) {
                throw new IllegalArgumentException("Activity不能为空");
            }
            if (handler == null) {
                throw new IllegalArgumentException("Handler不能为空");
            }
            if (livenessStatusListenerIf == null) {
                throw new IllegalArgumentException("LivenessResultListenerIf不能为空");
            }


            // Must run before SessionManager is created, since the session's native calls depend
            // on this library.
            System.loadLibrary("facial_action");

            this.activity = activity;
            this.handler = handler;
            this.listener = livenessStatusListenerIf;

            // used to buffer image data
            frameBuffer = new FrameBuffer(ApplicationParameters.FRAME_BUFFER_CAPACITY);

            //传入客户透传信息
            customContent = "custemer_content";
            //configure image processing
            ImageProcessParameter imageProcessParameter = (customImageProcessParameter != null)
                    ? customImageProcessParameter
                    : new ImageProcessParameter(ApplicationParameters.FACE_IMAGE_SHOULD_FLIP,
                            ApplicationParameters.FACE_CROP_WIDTH_PERCENT,
                            ApplicationParameters.FACE_VERTICAL_TOP_PERCENT,
                            ApplicationParameters.PRE_ROTATION_DEGREE);

            // This config is static and built only once per process, so image-process parameters
            // passed to a later init are ignored. Width and height are 0 at this point and are
            // filled in by the first doDetection.
            if (FrameData.sImageConfigForVerify == null) {
                FrameData.sImageConfigForVerify = new ImageForVerifyConf(imageWidth, imageHeight,
                        ApplicationParameters.FACE_IMAGE_CROP_WIDTH,
                        ApplicationParameters.FACE_IMAGE_CROP_HEIGHT,
                        imageProcessParameter.getCropWidthPercent(),
                        imageProcessParameter.getVerticalOffsetPercent(),
                        imageProcessParameter.getPreRotationDegree(),
                        ApplicationParameters.HORIZONTAL_WHITE_MARGIN,
                        imageProcessParameter.isShouldFlip());
            }

            // kernel config
            LivenessDetectorConfig config = (customLivenessDetectorConfig != null)
                    ? customLivenessDetectorConfig
                    : new LivenessDetectorConfig();

            // unzip model
            copyModelFiles();

            // init session manager
            sessionManager = new SessionManager();
            // Any non-zero return aborts init with state left uninitialized, after the session is
            // released and the copied model files are removed. The released session is kept, so a
            // later nextAction does nothing.
            int rtn = sessionManager.initialize(config.toString(), sessionMode);
            if (rtn != 0) {
                // Releases the native session before the exception leaves, so a failed init does
                // not hold native resources.
                sessionManager.release();
                cleanModelFiles();
                throw new Exception("Can't initialize session manager, rtn: " + rtn);
            }

            // remove extracted model files
            cleanModelFiles();

            // Pool used only for SaveFrameWorker tasks when SAVE_IMAGE is on.
            executor = Executors.newFixedThreadPool(ApplicationParameters.SAVE_IMAGE_THREADS);

            // start worker thread
            workerThread = new LivenessDetectorWorker(this, customContent);
            // Started only after the session manager has initialised, so the worker never sees a
            // half-built session.
            workerThread.start();

            // Set last, so any exception above leaves the detector uninitialized and init can be
            // called again.
            state = initialized;

            LogUtil.i(TAG, "[END] LivenessDetector::init");
        }
    }

    /**
     * 反初始化操作
     * @return 是否反初始化成功, 目前不存在失败, 可忽略
     * @throws Exception
     */
    public boolean uninit() throws Exception {

        synchronized (stateLock) {
            if (state == uninitialized) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法进行析构");
            }

            // Stop the worker first so it no longer reads the session manager or frame buffer
            // while they are released below. The join waits until the thread has ended.
            if (workerThread != null) {
                // interrupt worker thread
                workerThread.interrupt();
                // join must follow interrupt; joining without the interrupt could wait forever on
                // a worker that is still running.
                try {
                    // join it and wait to dead
                    workerThread.join();

                    LogUtil.i(TAG, "[UNINIT] WorkerThread Ended.");
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "InterruptedException at LivenessDetector::uninit", e);
                }
                // Nulled even if the join was interrupted, so a second uninit never joins this
                // thread again.
                workerThread = null;
            }

            if (sessionManager != null) {
                sessionManager.release();
                sessionManager = null;
            }

            if (frameBuffer != null) {
                frameBuffer.release();
                frameBuffer = null;
            }

            // shutdownNow tries to interrupt save tasks that are running and drops the ones still
            // queued, so frames pending a save are lost.
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }

            // The frame size is forgotten, so after re-init frames of another size are accepted.
            // frameCounter is not reset here.
            imageWidth = 0;
            imageHeight = 0;
            activity = null;
            listener = null;

            // After this, init may be called again on the same object.
            state = uninitialized;

            LogUtil.i(TAG, "[END] LivenessDetector::uninit");
        }

        return true;
    }

    /**
     * Restarts the native session and the worker's own progress while keeping the buffer, the
     * executor and the fixed frame size. Frame ids start again from 0.
     */
    public boolean restartSession() throws Exception {
        synchronized (stateLock) {
            if (state == uninitialized) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法重启");
            }
            // Runs under the lock, so no doDetection call can queue a frame while the session
            // restarts.
            sessionManager.restart();
            workerThread.reset();
            frameCounter = 0;
        }

        return true;
    }

    /*
     * 在提供的yuv数据上进行人脸活体检测，这里的yuv数据需要是NV21的格式
     * @param yuvDataNV21 nv21数据
     * @param width 数据的宽
     * @param height 数据的高
     */
    public boolean doDetection(byte[] yuvDataNV21, int width, int height) throws Exception {

        // Stays false when frameBuffer is null, which the state check above already makes
        // unlikely.
        boolean isSuccess = false;
        synchronized (stateLock) {
            if (state == uninitialized) {
                throw new Exception("LivenessDetector 未初始化或已被析构, 无法进行检测");
            }
            LogUtil.d(TAG, "[BEGIN] LivenessDetector::doDetection, with width=" + width + ", height=" + height);

            // 校验宽高
            if (imageWidth == 0 && imageHeight == 0) {
                // The first frame's size is accepted, even when its data is null, because this
                // check runs before the data check. For example, a first frame of 640x480 sets
                // both fields; a later 640x480 frame passes and a 1280x720 frame throws.
                imageHeight = height;
                imageWidth = width;
                FrameData.sImageConfigForVerify.setImgHeight(height);
                FrameData.sImageConfigForVerify.setImgWidth(width);
            } else if (imageWidth != width || imageHeight != height) {
                throw new IllegalArgumentException("图像宽高不应该改变");
            }

            // 1. Prepare frame data
            if (yuvDataNV21 == null || yuvDataNV21.length == 0) {
                // An empty array is rejected the same way as null.
                throw new NullPointerException("yuv数据不能为空");
            }

            if (frameBuffer != null) {
                // boxing data
                FrameData frameData = new FrameData();
                // The caller's array is stored as is, not copied, so writing into it later changes
                // the queued frame.
                frameData.data = yuvDataNV21;
                frameData.capturedTime = System.currentTimeMillis();
                // Post-increment: the first frame after init or restart gets id 0, the next id 1.
                frameData.frameId = frameCounter++;

                // try to get frame into frame buffer
                isSuccess = frameBuffer.add(frameData);

                // if need to save frame into storage
                if (ApplicationParameters.SAVE_IMAGE) {
                    // When saving is on, both accepted and rejected frames are written, to
                    // "frames_processed" or "frames_dropped" depending on the add result.
                    if (isSuccess) {
                        LogUtil.d(TAG, "[SAVE FRAME]-> Ready To Save Frame #" + frameData.frameId);
                        executor.submit(new SaveFrameWorker(
                                sessionManager,
                                frameData,
                                "frames_processed"));
                    } else {
                        LogUtil.d(TAG, "[SAVE FRAME]------> About To Drop Frame #" + frameData.frameId);
                        executor.submit(new SaveFrameWorker(
                                sessionManager,
                                frameData,
                                "frames_dropped"));
                    }
                }
            }
        }

        // Logged outside the lock, after the frame has already been queued or refused.
        LogUtil.d(TAG, "[END] LivenessDetector::doDetection");
        // Whether the frame entered the buffer; detection results arrive only through the listener.
        return isSuccess;
    }

    /**
     * Writes static flags, so it affects every instance and every later frame. It takes no lock
     * and needs no init.
     */
    public void setDebugMode(boolean debugMode) {
        if (debugMode) {
            ApplicationParameters.SAVE_IMAGE = true;
            // The two levels differ only in the MIN_LOG_LEVEL numbers written here.
            LogUtil.MIN_LOG_LEVEL = 1;
        } else {
            ApplicationParameters.SAVE_IMAGE = false;
            LogUtil.MIN_LOG_LEVEL = 3;
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    public LivenessStatusListenerIf getLivenessResultListener() {
        return this.listener;
    }

    public FrameBuffer getFrameBuffer() {
        return this.frameBuffer;
    }

    /**
     * Returns the current reference, which is null before init and after uninit.
     */
    public SessionManager getSessionManagerSync() {
        return this.sessionManager;
    }

    /**
     * There is no state check or lock here, so calling this before init or after uninit fails with
     * a NullPointerException on the null field.
     */
    public void nextAction(){
        sessionManager.nextAction();
    }

    private void copyModelFiles() throws IOException {
        try {
            String zipPath = ApplicationParameters.STORAGE_PATH + "/cytalin_face_model.zip";
            String unzipPath = ApplicationParameters.MODEL_PATH;

            String packageName = PackageNameManager.getPackageName();
            // getIdentifier returns 0 if the raw resource is missing. openRawResource then throws
            // Resources.NotFoundException, which the IOException catch below does not handle.
            InputStream in = activity.getResources().openRawResource(activity.getResources().getIdentifier(
                    "cytalin_face_model",
                    "raw",
                    packageName));

            // The false flag overwrites any zip left by an earlier init instead of appending to
            // it.
            OutputStream out = new FileOutputStream(new File(zipPath), false);
            FileUtil.copy(in, out);

            // unzip model
            ZipUtil.unzip(zipPath, unzipPath);
        } catch (IOException e) {
            LogUtil.e(TAG, "无法加载资源文件，请检查sdcard是否有读写权限", e);
            // Rethrown after logging, so init aborts before the session manager is created.
            throw e;
        }
    }

    /**
     * Called on both the success and the failure path of init. Every exception is logged and
     * swallowed, so cleanup never makes init fail.
     */
    private void cleanModelFiles() throws IOException {
        try {
            File modelRoot = new File(ApplicationParameters.MODEL_PATH);
            FileUtil.cleanDirectory(modelRoot);
            // Files are cleaned out first because File.delete removes only an empty directory.
            modelRoot.delete();

            File zipPath = new File(ApplicationParameters.MODEL_ZIP_PATH);
            zipPath.delete();
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }
}

/*
 * Bridges camera preview frames to a prestart validator and passes the validator's events on to a
 * view-update handler. The step counter currentStep decides what a frame does: only in
 * STEP_PRESTART does onPreviewFrame call doDetection, and other steps just count frames. The first
 * constructor takes a ready validator. The second builds and initializes one on a background
 * thread and reports the outcome through the handler. nextVerificationStep moves READY to
 * PRESTART; onPrestartSuccess then moves to FINISH and releases the validator. uninit releases the
 * validator and drops the activity, handler and event handler references.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.FaceCaptureViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartEventListenerIf;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartValidator;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import junit.framework.Assert;

/**
 * <pre>
 * 识别控制类
 *
 * 它与所有试图与底层算法交互的事件监听对象响应，
 * 并且控制 Camera 的预览图像回调对象，用于算法与摄像头之间交互的桥梁。
 * </pre>
 *
 */
public class FaceCaptureController implements CameraManager.CameraPreviewDataCallback, PrestartEventListenerIf {

    // 当前旋转角度
    private int mRotationDegree = -1;
    // 标签
    private static final String TAG = FaceCaptureController.class.getSimpleName();

    @SuppressWarnings("unused")
    // 接入信息
    private AccessInfo mAccessInfo;
    // 视图更新事件处理器接口
    private FaceCaptureViewUpdateEventHandlerIf mViewUpdateEventHandler;
    // 预检测验证器
    private PrestartValidator mPrestartValidator;

    /**
     * currentStep holds one of these values. nextVerificationStep moves it from READY to PRESTART
     * to FINISH, and FINISH or any other value stays unchanged; only PRESTART makes onPreviewFrame
     * run detection.
     */
    public static final int STEP_READY = 0;
    public static final int STEP_PRESTART = 1; // 预检测阶段
    public static final int STEP_FINISH = 2; // 结束阶段

    // activity对象
    private Activity mActivity;
    // Handler对象
    private Handler mHandler;

    /**
     * <pre>
     * 初始化 Controller 的构造函数
     * </pre>
     *
     * @param accessInfo                          客户接入信息
     * @param viewUpdateEventHandlerIf            视图更新事件处理器
     * @param preStartValidator                   预检测对象
     * @param activity                            activity对象
     * @param handler                             handler对象, 用于使用最外层UI线程
     */
    public FaceCaptureController(AccessInfo accessInfo, FaceCaptureViewUpdateEventHandlerIf viewUpdateEventHandlerIf,
            PrestartValidator preStartValidator, Activity activity, Handler handler) {
        // 参数校验
        Assert.assertNotNull(accessInfo);
        // Each check throws junit's AssertionFailedError on null, so a null argument stops
        // construction before any field is assigned.
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(preStartValidator);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        // The validator is stored as given: this constructor neither calls its init nor posts
        // onInitializeSucc or onInitializeFail.
        this.mAccessInfo = accessInfo;
        this.mViewUpdateEventHandler = viewUpdateEventHandlerIf;
        this.mPrestartValidator = preStartValidator;
        this.mActivity = activity;
        this.mHandler = handler;
    }

    /**
     * <pre>
     * 初始化 Controller 的构造函数
     * </pre>
     *
     * @param accessInfo                          客户接入信息
     * @param viewUpdateEventHandlerIf            视图更新事件处理器
     * @param imageProcessParameter               图像处理参数
     * @param activity                            activity对象
     * @param handler                             handler对象, 用于使用最外层UI线程
     */
    public FaceCaptureController(final AccessInfo accessInfo,
            final FaceCaptureViewUpdateEventHandlerIf viewUpdateEventHandlerIf,
            final ImageProcessParameter imageProcessParameter, final Activity activity,
            final Handler handler) {
        // 参数校验
        Assert.assertNotNull(accessInfo);
        // imageProcessParameter is not checked here; it reaches the validator's init unchanged.
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        // These fields are assigned before the init thread starts, so its run method reads the
        // activity, handler and event handler set here.
        mActivity = activity;
        mHandler = handler;
        mViewUpdateEventHandler = viewUpdateEventHandlerIf;

        this.mAccessInfo = accessInfo;

        // 启动初始化线程
        Thread initControllerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // mPrestartValidator stays null until this thread assigns it; onPreviewFrame
                // catches and logs any exception from a detection attempt made before then.
                try {
                    // （1）造预检测对象并初始化
                    mPrestartValidator = new PrestartValidator();
                    LivenessDetectorConfig livenessDetectorConfig = new LivenessDetectorConfig();

                    // The validator gets the face-capture preset, not a config from the caller;
                    // the caller can only set imageProcessParameter.
                    livenessDetectorConfig.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);

                    // Passing this controller as the listener routes the validator's events back
                    // to onPrestartFrameDetected, onPrestartSuccess and onPrestartFail below.
                    mPrestartValidator.init(mActivity, mHandler, FaceCaptureController.this, imageProcessParameter,
                            livenessDetectorConfig);

                    // 修改步骤参数
                    currentStep = STEP_READY;

                } catch (final Exception exception) {
                    // 在当前线程打印此异常信息
                    LogUtil.e(TAG, "无法初始化LivenessDetector...", exception);

                    // Posted through the constructor's handler, which uninit does not clear.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 向UI线程抛出此异常
                            try {
                                // An exception from the caller's handler is caught and logged, so
                                // it does not escape the posted Runnable onto the handler's
                                // thread.
                                mViewUpdateEventHandler.onInitializeFail(exception);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "onInitializeFail函数出错，请检查您的事件处理代码", e);
                            }
                        }
                    });
                    // Returning here skips the success post, so each run posts exactly one of
                    // onInitializeFail or onInitializeSucc.
                    return;
                }

                // Reached only when init returned normally; the notice runs on the handler's
                // thread, not on the init thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 通知上层调用线程已完成初始化
                        try {
                            mViewUpdateEventHandler.onInitializeSucc();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "onInitializeSucc函数出错，请检查您的事件处理代码", e);
                        }
                    }
                });
            }
        });
        // The thread is started last, so the constructor returns before init has finished; the
        // posted callbacks are the only sign of completion.
        initControllerThread.setName("InitControllerThread");
        initControllerThread.start();
    }

    // 当前步骤
    private int currentStep = STEP_READY;

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * <pre>
     * 控制器进入下一个流程
     * </pre>
     */
    public void nextVerificationStep() {
        switch (currentStep) {
        case STEP_READY:
            currentStep = STEP_PRESTART;
            break;
        // Leaving prestart releases the validator. The step is set to FINISH first, so if uninit
        // throws, the step still advances while the field keeps its old reference.
        case STEP_PRESTART:
            currentStep = STEP_FINISH;
            try {
                mPrestartValidator.uninit();
                mPrestartValidator = null;
            } catch (Exception e) {
                LogUtil.e(TAG, "无法销毁预检测对象...", e);
            }
            break;
        // FINISH and unknown values are left as they are, so extra calls do nothing.
        default:
            break;
        }
    }

    /**
     * <pre>
     * 释放此类资源
     * </pre>
     */
    public void uninit() {
        // releasePrestartValidator handles its own exceptions, so the references below are cleared
        // even when the validator's uninit fails.
        try {
            releasePrestartValidator();
            mPrestartValidator = null;

            mActivity = null;
            mHandler = null;
            mViewUpdateEventHandler = null;
        } catch (Exception e) {
            LogUtil.e(TAG, "无法销毁VerificationManager...", e);
        }
    }

    /**
     * The null check covers a validator already released by nextVerificationStep; the field is set
     * to null whether or not uninit throws.
     */
    private void releasePrestartValidator() {
        try {
            if (null != mPrestartValidator) {
                mPrestartValidator.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "无法销毁预检测对象...", e);
        }
        mPrestartValidator = null;
    }

    // 用于丢掉前九帧图片
    private int mFrameCount = 0;

    /**
     * Called for each camera preview frame: computes the rotation once, drops the first nine
     * frames, then hands frames to the validator only in STEP_PRESTART.
     */
    @Override
    public void onPreviewFrame(byte[] imageData, CameraManager.CameraProxy camera, int orientation) {
        // 先获得当前系统的默认摄像机的相应拍照的方向
        if (mRotationDegree == -1) {
            // This block runs only while mRotationDegree is -1, so the angle is computed on the
            // first frame and later display rotations are not picked up.
            CameraInfo info = new CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            int cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
            // The loop leaves info holding the first front camera, or the last camera if none
            // faces front.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    break;
                }
            }
            // Maps the display's Surface rotation constant to degrees; any other value leaves 0.
            int degrees = 0;
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            }

            int rotationDegree = -1;
            // Front camera, or the only camera whichever way it faces: orientation 270 with
            // ROTATION_0 gives (360 - 270) % 360 = 90, and with ROTATION_90 gives (360 - 360 %
            // 360) % 360 = 0. Otherwise, orientation 90 with ROTATION_90 gives (90 - 90 + 360) %
            // 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || numberOfCameras == 1) {
                rotationDegree = (360 - (info.orientation + degrees) % 360) % 360; // compensate the mirror
            } else {
                rotationDegree = (info.orientation - degrees + 360) % 360;
            }

            this.mRotationDegree = rotationDegree;

            // Besides the cached field, the angle goes into the static
            // FrameData.sImageConfigForVerify, which is state held outside this controller.
            FrameData.sImageConfigForVerify.setPreRotationDegree(rotationDegree);

            LogUtil.i(TAG, "Camera Rotation: " + rotationDegree + " & info.facing: " + info.facing);
        }

        // The count starts at 0 and never resets: frames 1 to 9 are dropped whatever the step, and
        // frame 10 onward is processed. The rotation above is still computed on the first, dropped
        // frame.
        mFrameCount++;
        if (mFrameCount < 10) {
            LogUtil.i(TAG, "onPreviewFrame, drop frame id: " + mFrameCount);
            return;
        }

        LogUtil.i(TAG, "[BEGIN] onPreviewFrame, frame id: " + mFrameCount);

        boolean processImageSucc = false;

        // The preview size is read from the camera parameters on every processed frame and passed
        // as the frame's width and height.
        Size size = camera.getParameters().getPreviewSize();
        // Only STEP_PRESTART runs detection; in READY and FINISH a frame is counted and logged
        // only, and processImageSucc stays false.
        switch (currentStep) {
        case STEP_PRESTART:
            try {
                LogUtil.i(TAG, "mPrestartValidator.doDetection...");
                // An exception from doDetection is logged and the frame is reported as not
                // processed.
                processImageSucc = mPrestartValidator.doDetection(imageData, size.width, size.height);
            } catch (Exception e) {
                LogUtil.e(TAG, "[预检模块] 无法处理当前帧...", e);
            }
            break;
        default:
            break;
        }

        LogUtil.i(TAG, "[END] onPreviewFrame, 当前帧处理是否处理成功: " + processImageSucc);
    }

    /**
     * Events are forwarded on whatever thread the validator calls from; mViewUpdateEventHandler is
     * not null-checked here, and uninit sets it to null.
     */
    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame prestartDetectionFrame,
            int remainingTimeMillisecond) {
        mViewUpdateEventHandler.onPrestartFrameDetected(prestartDetectionFrame, remainingTimeMillisecond);
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames successPrestartFrames) {
        LogUtil.i(TAG, "[BEGIN] onPrestartSuccess");

        // The view is told before the step changes. From STEP_PRESTART, nextVerificationStep then
        // moves to FINISH and releases the validator that raised this event.
        mViewUpdateEventHandler.onPrestartSuccess(successPrestartFrames);

        nextVerificationStep();

        LogUtil.i(TAG, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(final int result) {
        LogUtil.i(TAG, "[BEGIN] onPrestartFail");

        // A failure does not change the step, so later frames still go to the validator while in
        // STEP_PRESTART.
        mViewUpdateEventHandler.onPrestartFail(result);

        LogUtil.i(TAG, "[END] onPrestartFail");
    }
}

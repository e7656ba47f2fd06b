/*
 * Connects camera preview frames to two detectors in turn, a prestart validator and then a
 * liveness detector, and passes each detector's events on to a view-update handler. The step
 * counter currentStep picks the target: STEP_PRESTART sends frames to the validator, STEP_LIVENESS
 * to the liveness detector, and other steps only count frames. nextVerificationStep enters
 * prestart. enterLivenessDetection moves on, releasing the validator, only after onPrestartSuccess
 * has set prestartPassed. One constructor takes both detectors ready-made; the other builds and
 * initializes them on a background thread and reports through the handler. uninit releases both
 * detectors and drops all view references.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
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
 * 活体检测控制类
 *
 * 它与所有试图与底层算法交互的事件监听对象响应，
 * 并且控制 Camera 的预览图像回调对象，用于算法与摄像头之间交互的桥梁。
 * </pre>
 *
 */
public class VerificationController
        implements CameraManager.CameraPreviewDataCallback, LivenessStatusListenerIf, PrestartEventListenerIf{

    // 当前旋转角度
    private int mRotationDegree = -1;
    // 标签
    private static final String TAG = VerificationController.class.getSimpleName();

    @SuppressWarnings("unused")
    // 接入信息
    private AccessInfo mAccessInfo;
    // 视图更新事件处理器接口
    private ViewUpdateEventHandlerIf mViewUpdateEventHandler;
    // 预检测验证器
    private PrestartValidator mPrestartValidator;
    // 活体检测器
    private LivenessDetector mLivenessDetector;

    /**
     * currentStep holds one of these. nextVerificationStep advances READY, PRESTART, LIVENESS,
     * FINISH in that order and leaves FINISH as is; only PRESTART and LIVENESS make onPreviewFrame
     * run detection.
     */
    public static final int STEP_READY = 0;
    public static final int STEP_PRESTART = 1; // 预检测阶段
    public static final int STEP_LIVENESS = 2; // 活体检测阶段
    public static final int STEP_FINISH = 3; // 结束阶段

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
     * @param livenessDetector                    活体检测对象
     * @param activity                            activity对象
     * @param handler                             handler对象, 用于使用最外层UI线程
     */
    public VerificationController(AccessInfo accessInfo, ViewUpdateEventHandlerIf viewUpdateEventHandlerIf,
            PrestartValidator preStartValidator, LivenessDetector livenessDetector, Activity activity, Handler handler) {
        // 参数校验
        Assert.assertNotNull(accessInfo);
        // junit's Assert throws AssertionFailedError on a null argument, so construction stops
        // before any field is set.
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(preStartValidator);
        Assert.assertNotNull(livenessDetector);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        // Both detectors are stored as given; this constructor neither calls their init nor posts
        // an initialization callback.
        this.mAccessInfo = accessInfo;
        this.mViewUpdateEventHandler = viewUpdateEventHandlerIf;
        this.mPrestartValidator = preStartValidator;
        this.mLivenessDetector = livenessDetector;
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
     * @param livenessDetectorConfig              活体检测配置信息
     * @param activity                            activity对象
     * @param handler                             handler对象, 用于使用最外层UI线程
     * @param mode                                传给活体检测器的模式参数
     */
    public VerificationController(final AccessInfo accessInfo,
            final ViewUpdateEventHandlerIf viewUpdateEventHandlerIf,
            final ImageProcessParameter imageProcessParameter, final LivenessDetectorConfig livenessDetectorConfig,
            final Activity activity, final Handler handler, final int mode) {
        // 参数校验
        Assert.assertNotNull(accessInfo);
        // imageProcessParameter, livenessDetectorConfig and mode are not checked; they are passed
        // unchanged to the detectors' init calls.
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        // Assigned before the init thread starts, so its run method sees these references.
        mActivity = activity;
        mHandler = handler;
        mViewUpdateEventHandler = viewUpdateEventHandlerIf;

        this.mAccessInfo = accessInfo;

        // 启动初始化线程
        Thread initControllerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The detectors are built in order, validator then liveness detector. If the
                // second init throws, mPrestartValidator is left assigned and initialized while
                // onInitializeFail is still posted.
                try {
                    // （1）造预检测对象并初始化
                    mPrestartValidator = new PrestartValidator();
                    LivenessDetectorConfig prestartConfig = new LivenessDetectorConfig();

                    // The validator uses the face-capture preset with no time limit. Only the
                    // liveness detector uses the config passed in by the caller.
                    prestartConfig.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
                    prestartConfig.timeoutMs = Integer.MAX_VALUE;

                    // Passing this controller as listener routes validator events to the
                    // onPrestart methods below; the validator gets the fixed prestartConfig, not
                    // the caller's config.
                    mPrestartValidator.init(mActivity, mHandler, VerificationController.this, imageProcessParameter,
                            prestartConfig);

                    // (2) 造活体检测对象并初始化
                    mLivenessDetector = new LivenessDetector();

                    // The liveness detector gets the caller's config and mode, and this controller
                    // as LivenessStatusListenerIf, so its results reach onLivenessSuccess,
                    // onLivenessFail, onActionChanged and onFrameDetected.
                    mLivenessDetector.init(mActivity, mHandler, VerificationController.this, imageProcessParameter,
                            livenessDetectorConfig, mode);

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
                                // The caller's exception is caught and logged, so it does not
                                // propagate out of the posted Runnable.
                                mViewUpdateEventHandler.onInitializeFail(exception);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "onInitializeFail函数出错，请检查您的事件处理代码", e);
                            }
                        }
                    });
                    // Returning skips the success post, so a run posts exactly one of
                    // onInitializeFail or onInitializeSucc.
                    return;
                }

                // Reached only when both inits returned normally; the notice runs on the handler's
                // thread.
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
        // Started last, so the constructor returns before init finishes; only the posted callbacks
        // report completion.
        initControllerThread.setName("InitControllerThread");
        initControllerThread.start();
    }

    // 当前步骤
    private int currentStep = STEP_READY;
    // 预检测是否通过
    private boolean prestartPassed = false;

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
        // Leaving prestart releases the validator. The step is set first, so it still advances if
        // uninit throws, leaving the field non-null.
        case STEP_PRESTART:
            currentStep = STEP_LIVENESS;
            try {
                mPrestartValidator.uninit();
                mPrestartValidator = null;
            } catch (Exception e) {
                LogUtil.e(TAG, "无法销毁预检测对象...", e);
            }
            break;
        // Leaving liveness only changes the step; the liveness detector stays initialized until
        // uninit.
        case STEP_LIVENESS:
            currentStep = STEP_FINISH;
            break;
        default:
            break;
        }
    }

    /**
     * <pre>
     * 预检测通过后进入活体检测
     * </pre>
     */
    public void enterLivenessDetection() {
        // Both conditions are needed: the step must be PRESTART and onPrestartSuccess must have
        // set prestartPassed. Calls before that success, or in any other step, do nothing.
        if ((currentStep == STEP_PRESTART) && (true == prestartPassed)) {
            nextVerificationStep();
        }
    }

    /**
     * <pre>
     * 活体检测进入下一个动作阶段
     * </pre>
     */
    public void nextAction() {
        // The null check skips the call once uninit has cleared the detector, or before the init
        // thread has created it.
        if (null != mLivenessDetector) {
            mLivenessDetector.nextAction();
        }
    }

    /**
     * <pre>
     * 释放此类资源
     * </pre>
     */
    public void uninit() {
        // releaseDetectors catches its own exceptions, so the view references below are cleared
        // even if a detector's uninit fails.
        try {
            releaseDetectors();
            mLivenessDetector = null;
            mPrestartValidator = null;

            mActivity = null;
            mHandler = null;
            mViewUpdateEventHandler = null;
        } catch (Exception e) {
            LogUtil.e(TAG, "无法销毁VerificationManager...", e);
        }
    }

    /**
     * Each detector is released in its own try, so a failure in the validator's uninit does not
     * stop the liveness detector's. Both fields are nulled either way, and the null checks cover a
     * validator already released by nextVerificationStep.
     */
    private void releaseDetectors() {
        try {
            if (null != mPrestartValidator) {
                mPrestartValidator.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "无法销毁预检测对象...", e);
        }

        try {
            if (null != mLivenessDetector) {
                mLivenessDetector.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "无法销毁活体检测对象...", e);
        }

        mPrestartValidator = null;
        mLivenessDetector = null;
    }

    // 用于丢掉前九帧图片
    private int mFrameCount = 0;

    /**
     * Called for each preview frame. It returns at once while the static
     * FrameData.sImageConfigForVerify is null; such frames neither count toward the nine dropped
     * ones nor set the rotation.
     */
    @Override
    public void onPreviewFrame(byte[] imageData, CameraManager.CameraProxy camera, int orientation) {
        if (FrameData.sImageConfigForVerify == null) {
            return;
        }

        // 先获得当前系统的默认摄像机的相应拍照的方向
        if (mRotationDegree == -1) {
            // Runs only while mRotationDegree is -1, so the angle is fixed from the first frame
            // handled. The loop leaves info on the first front camera, or on the last camera if
            // none faces front.
            CameraInfo info = new CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            int cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    break;
                }
            }
            // Maps the display's Surface rotation to degrees; any other value keeps 0.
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
            // Mirrored formula for a front camera, or a lone camera of any facing: orientation 270
            // at ROTATION_0 gives (360 - 270) % 360 = 90. Back camera: orientation 90 at
            // ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || numberOfCameras == 1) {
                rotationDegree = (360 - (info.orientation + degrees) % 360) % 360; // compensate the mirror
            } else {
                rotationDegree = (info.orientation - degrees + 360) % 360;
            }

            // The cache is set before the static write, and any exception from that write is
            // swallowed, so the rotation block does not run again either way.
            try {
                this.mRotationDegree = rotationDegree;
                if (FrameData.sImageConfigForVerify != null) {
                    FrameData.sImageConfigForVerify.setPreRotationDegree(rotationDegree);
                }
            } catch (Exception e) {
            }
            LogUtil.i(TAG, "Camera Rotation: " + rotationDegree + " & info.facing: " + info.facing);
        }

        // Counting never resets: frames 1 to 9 that pass the null check are dropped in every step,
        // and frame 10 onward is processed.
        mFrameCount++;
        if (mFrameCount < 10) {
            LogUtil.i(TAG, "onPreviewFrame, drop frame id: " + mFrameCount);
            return;
        }

        LogUtil.i(TAG, "[BEGIN] onPreviewFrame, frame id: " + mFrameCount);

        boolean processImageSucc = false;

        // The preview size is read from the camera on each processed frame and passed to whichever
        // detector the step selects.
        Size size = camera.getParameters().getPreviewSize();
        // READY and FINISH frames are counted and logged only. An exception from either detector
        // is logged and leaves processImageSucc false.
        switch (currentStep) {
        case STEP_PRESTART:
            try {
                LogUtil.i(TAG, "mPrestartValidator.doDetection...");
                processImageSucc = mPrestartValidator.doDetection(imageData, size.width, size.height);
            } catch (Exception e) {
                LogUtil.e(TAG, "[预检模块] 无法处理当前帧...", e);
            }
            break;
        case STEP_LIVENESS:
            try {
                LogUtil.i(TAG, "mLivenessDetector.doDetection...");
                processImageSucc = mLivenessDetector.doDetection(imageData, size.width, size.height);
            } catch (Exception e) {
                LogUtil.e(TAG, "[活体检测] 无法处理当前帧...", e);
            }
            break;
        default:
            break;
        }

        LogUtil.i(TAG, "[END] onPreviewFrame, 当前帧处理是否处理成功: " + processImageSucc);
    }

    @Override
    public void onPrestartFrameDetected(PrestartDetectionFrame prestartDetectionFrame, int remainingTimeMillisecond) {
        // Detector events are forwarded as they arrive, on the caller's thread, without a null
        // check on mViewUpdateEventHandler, which uninit clears.
        mViewUpdateEventHandler.onPrestartFrameDetected(prestartDetectionFrame, remainingTimeMillisecond);
    }

    @Override
    public void onPrestartSuccess(LivenessDetectionFrames successPrestartFrames) {
        LogUtil.i(TAG, "[BEGIN] onPrestartSuccess");

        // Success only records the flag. The step stays STEP_PRESTART, and frames keep going to
        // the validator, until enterLivenessDetection is called.
        prestartPassed = true;

        mViewUpdateEventHandler.onPrestartSuccess(successPrestartFrames);

        LogUtil.i(TAG, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(final int result) {
        LogUtil.i(TAG, "[BEGIN] onPrestartFail");

        // A failure leaves both the step and prestartPassed unchanged.
        mViewUpdateEventHandler.onPrestartFail(result);

        LogUtil.i(TAG, "[END] onPrestartFail");
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames successFrames) {
        // Liveness results are only forwarded; neither success nor failure changes the step, which
        // moves to FINISH only through nextVerificationStep.
        mViewUpdateEventHandler.onLivenessSuccess(successFrames);
    }

    @Override
    public void onLivenessFail(int failReason, LivenessDetectionFrames detectionFrames) {
        mViewUpdateEventHandler.onLivenessFail(failReason, detectionFrames);
    }

    @Override
    public void onActionChanged(int lastActionType, int lastActionResult, int newActionType, int currentActionIndex) {
        // Action changes and per-frame status are passed through with their arguments unchanged.
        mViewUpdateEventHandler.onActionChanged(lastActionType, lastActionResult, newActionType, currentActionIndex);
    }

    @Override
    public void onFrameDetected(int currentActionType, int actionState, int sessionState, int remainingTimeoutSecond) {
        mViewUpdateEventHandler.onFrameDetected(currentActionType, actionState, sessionState, remainingTimeoutSecond);
    }
}

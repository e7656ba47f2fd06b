/*
 * Routes camera preview frames to one of two detectors, a prestart detector and a liveness
 * detector, according to a step field, and relays every detector callback to a UI event handler.
 * One constructor takes both detectors ready-made; the other builds and initializes them on a
 * background thread and posts success or failure to the UI through the given handler. Frames are
 * ignored while the step is READY or FINISH, go to the prestart detector in PRESTART and to the
 * liveness detector in LIVENESS. A prestart success advances the step on its own, while leaving
 * READY and leaving LIVENESS need nextVerificationStep to be called. uninit releases both
 * detectors and clears the references the callbacks use.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification_controller;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.face.livenessdetectionviewsdk.event_interface.ViewUpdateEventHandlerIf2;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.FrameData;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;
import com.cytalin.face.prestartdetectorsdk.prestartdetector.PrestartDetector;
import com.cytalin.face.prestartdetectorsdk.prestartdetector.PrestartStatusListenerIf;

import junit.framework.Assert;

/**
 * <p>
 * 带预检测的验证Controller。
 * 其本身持有两个检测器：预检测器和活体检测器。<br>
 *
 * <p>具体的流程如下：<br>
 * 	   <li>初始化Controller内部持有的检测器；<br>
 *     <li>在预览帧回调中，通过内部状态，判断应该进入到那种检测器的处理逻辑中
 *     <li>通过回调告诉UI层当前状态和结果
 *
 */
public class VerificationWithPrestartController implements CameraManager.CameraPreviewDataCallback, LivenessStatusListenerIf, PrestartStatusListenerIf {

    private static final String logTag = VerificationWithPrestartController.class.getSimpleName();

    private AccessInfo accessInfo;

    private LivenessDetector livenessDetector;

    private PrestartDetector prestartDetector;

    /**
     * Target of every forwarded event; uninit sets it to null, so callbacks that arrive afterwards
     * find it null.
     */
    private ViewUpdateEventHandlerIf2 viewUpdateHandler;

    private Activity activity;

    /**
     * Negative one marks the rotation as not yet computed; the first frame replaces it with a
     * value from 0 to 359, so it is computed once per controller and later display rotation
     * changes are not picked up.
     */
    private int preRotationDegree = -1;
    private Handler handler;
    /**
     * Step values follow the order the verification moves through; only STEP_PRESTART and
     * STEP_LIVENESS make onPreviewFrame feed a detector.
     */
    public static final int STEP_READY = 0;
    public static final int STEP_PRESTART = 1;
    public static final int STEP_LIVENESS = 2;
    public static final int STEP_FINISH = 3;

    /**
     * VerificationWithPrestartController的构造函数。
     *
     * @param accessInfo               配置信息AccessInfo对象。
     * @param viewUpdateEventHandlerIf 由UI层实现的ViewUpdateEventHandlerIf2接口。
     * @param prestartDetector         预检测器
     * @param livenessDetector         活体检测器
     * @param activity                 当前Activity。
     * @param handler                  handler
     */
    public VerificationWithPrestartController(AccessInfo accessInfo,
                                              ViewUpdateEventHandlerIf2 viewUpdateEventHandlerIf,
                                              PrestartDetector prestartDetector, LivenessDetector livenessDetector, Activity activity, Handler handler) {
        // Any null argument fails here with a JUnit AssertionFailedError before a field is set;
        // this constructor keeps the detectors as given, leaves the step at READY and posts no
        // initialize callback to the UI.
        Assert.assertNotNull(accessInfo);
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(prestartDetector);
        Assert.assertNotNull(livenessDetector);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        this.accessInfo = accessInfo;
        this.viewUpdateHandler = viewUpdateEventHandlerIf;
        this.prestartDetector = prestartDetector;
        this.livenessDetector = livenessDetector;
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * VerificationWithPrestartController的构造函数。
     *
     * @param accessInfo               配置信息AccessInfo对象。
     * @param viewUpdateEventHandlerIf 由UI层实现的ViewUpdateEventHandlerIf2接口。
     * @param pip                      检测器的ImageProcessParameter对象，包含了图像处理相关的信息。
     * @param livenessDetectorConfig   活体检测控制器配置对象。
     * @param activity                 当前Activity。
     * @param handler                  handler
     */
    public VerificationWithPrestartController(AccessInfo accessInfo,
                                              ViewUpdateEventHandlerIf2 viewUpdateEventHandlerIf,
                                              final ImageProcessParameter pip,
                                              final LivenessDetectorConfig livenessDetectorConfig, Activity activity, Handler handler) {
        // Only these four arguments are checked; a null pip surfaces later on the init thread as
        // an exception that is reported through onInitializeFail.
        Assert.assertNotNull(accessInfo);
        Assert.assertNotNull(viewUpdateEventHandlerIf);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(handler);

        // Fields are set before the thread starts because the init thread reads activity and
        // handler through the outer instance.
        this.activity = activity;
        this.handler = handler;
        this.viewUpdateHandler = viewUpdateEventHandlerIf;
        this.accessInfo = accessInfo;
        // 为了不阻塞UI线程，新开一个线程初始化预检测器。
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    prestartDetector = new PrestartDetector();
                    // The prestart SDK has its own ImageProcessParameter type, so the flip flag,
                    // crop width, vertical offset and pre-rotation are copied field by field from
                    // the liveness parameter.
                    final com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype.ImageProcessParameter pip2 = new com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype.ImageProcessParameter(
                            pip.isShouldFlip(), pip.getCropWidthPercent(), pip.getVerticalOffsetPercent(),
                            pip.getPreRotationDegree());
                    prestartDetector.init(VerificationWithPrestartController.this.activity, VerificationWithPrestartController.this.handler, VerificationWithPrestartController.this, pip2);
                    // The prestart detector is built first; if the liveness init throws, the
                    // already-built prestart detector stays assigned and the failure path is
                    // taken.
                    livenessDetector = new LivenessDetector();
                    // Both detectors get this controller as their status listener, which is how
                    // their results come back through the callback methods at the end of the
                    // class.
                    livenessDetector.init(VerificationWithPrestartController.this.activity, VerificationWithPrestartController.this.handler, VerificationWithPrestartController.this, pip, livenessDetectorConfig, 0);
                    // Written from the init thread after both inits succeed; it sets the step back
                    // to READY even if nextVerificationStep advanced it while initialization was
                    // running.
                    currentStep = STEP_READY;
                } catch (final Exception exception) {
                    LogUtil.e(logTag, "无法初始化LivenessDetector...", exception);
                    // Posted through the constructor's handler, which uninit does not clear.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                viewUpdateHandler.onInitializeFail(exception);
                            } catch (Exception e) {
                                LogUtil.e(logTag,
                                        "onInitializeFail函数出错，请检查您的事件处理代码", e);
                            }
                        }
                    });
                    return;
                }

                // Success is posted only when both init calls returned without throwing, since the
                // catch block returns early.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            viewUpdateHandler.onInitializeSucc();
                        } catch (Exception e) {
                            LogUtil.e(logTag,
                                    "onInitializeSucc函数出错，请检查您的事件处理代码", e);
                        }
                    }
                });
            }
        });
        thread.setName("InitControllerThread");
        thread.start();
    }

    /**
     * Returns one of the STEP_ constants; the value can be changed by the init thread as well as
     * by nextVerificationStep and onPrestartSuccess.
     */
    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Field initializers run before any constructor body, so the step is READY before the init
     * thread starts even though it is declared here.
     */
    private int currentStep = STEP_READY;

    /**
     * Steps only move forward: READY goes to PRESTART, PRESTART to LIVENESS, LIVENESS to
     * FINISH, and FINISH stays FINISH.
     */
    public void nextVerificationStep() {
        // For example, a controller in PRESTART reaches LIVENESS on one call and FINISH on the
        // next; onPrestartSuccess makes the PRESTART call itself.
        switch (currentStep) {
            case STEP_READY:
                currentStep = STEP_PRESTART;
                break;
            case STEP_PRESTART:
                currentStep = STEP_LIVENESS; //直接进入下一步
                break;
            case STEP_LIVENESS:
                currentStep = STEP_FINISH;
                break;
            default:
                break;
        }
    }

    /**
     * 此函数应该在不再使用本Controller对象之后或者销毁Activity时调用，对类成员使用的资源进行释放。
     */
    public void uninit() {
        // releaseDetectors catches failures per detector, so a failing uninit of one detector does
        // not stop the fields below from being cleared.
        try {
            releaseDetectors();
            livenessDetector = null;
            prestartDetector = null;
            activity = null;
            handler = null;
            viewUpdateHandler = null;
        } catch (Exception e) {
            LogUtil.e(logTag, "无法销毁VerificationManager...", e);
        }
    }

    private void releaseDetectors() {
        // 释放预检测对象
        try {
            // Each detector is released in its own try block so that an exception from the
            // prestart uninit still lets the liveness detector be released.
            if (prestartDetector != null) {
                prestartDetector.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "无法销毁预检测对象...", e);
        }

        // 释放活体检测对象
        try {
            if (livenessDetector != null) {
                livenessDetector.uninit();
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "无法销毁活体检测对象...", e);
        }

        // References are dropped even when uninit threw, so a second release never calls into a
        // detector that was already released.
        prestartDetector = null;
        livenessDetector = null;
    }

    /**
     * Counts every frame delivered to onPreviewFrame and is never reset, so the initial drop
     * happens once per controller.
     */
    private int frameCount = 0;

    /**
     * 在预览帧回调中，需要判断当前是否在预检测模块，或者在活体检测模块，再将相应的数据送到相应的检测器中进行处理，
     */
    public void onPreviewFrame(final byte[] data, final CameraManager.CameraProxy camera, final int orientation) {
        // Runs on the first frame only; it reads the display rotation through activity, so
        // activity must still be set at that point.
        if (preRotationDegree == -1) {
            // 首次收到预览帧时计算预旋转角度
            // Get the number of cameras
            int numberOfCameras = Camera.getNumberOfCameras();
            // Iterate over all cameras
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            // Stops at the first front-facing camera, leaving its data in info; with no front
            // camera, info holds the data of the last camera checked.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    break;
                }
            }
            // Compute camera display rotation from cameraInfo
            int preRotation = 0;
            // Maps the display rotation constant to degrees; an unexpected value leaves
            // preRotation at 0.
            switch (activity.getWindowManager().getDefaultDisplay()
                    .getRotation()) {
                case Surface.ROTATION_0:
                    preRotation = 0;
                    break;
                case Surface.ROTATION_90:
                    preRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    preRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    preRotation = 270;
                    break;
                default:
                    break;
            }
            // Front camera with sensor orientation 270 on a display rotated 90 gives (360 - 360 %
            // 360) % 360 = 0; a back camera with orientation 90 on a display rotated 270 gives
            // (360 + (-180)) % 360 = 180, where adding 360 undoes the negative remainder Java
            // returns. A device with one camera always takes the first formula.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    || numberOfCameras == 1) {
                // 前置摄像头，或只有一个摄像头
                preRotationDegree = (360 - (info.orientation + preRotation) % 360) % 360;
            } else {
                // back-facing
                preRotationDegree = (360 + (info.orientation - preRotation) % 360) % 360;
            }
            // 将旋转角度设置到图片配置信息中
            if (FrameData.sImageConfigForVerify != null) {
                // The result goes into the static image configs of both detector SDKs, each only
                // when it exists, so both configs carry the same rotation.
                FrameData.sImageConfigForVerify.setPreRotationDegree(preRotationDegree);
            }

            if (com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype.FrameData.sImageConfigForVerify != null) {
                com.cytalin.face.prestartdetectorsdk.prestartdetector.datatype.FrameData.sImageConfigForVerify.setPreRotationDegree(preRotationDegree);
            }

            LogUtil.i(logTag, "Camera Rotation: " + preRotationDegree + " & info.facing: " + info.facing);
        }

        // Frames 1 to 9 are only counted and logged; the tenth frame is the first one passed on.
        frameCount++;
        if (frameCount < 10) {
            LogUtil.i(logTag, "onPreviewFrame, drop frame id: " + frameCount);
            return;
        }
        LogUtil.i(logTag, "[BEGIN] onPreviewFrame, frame id: " + frameCount);

        // 获取当前帧的相关参数
        Camera.Size size = camera.getParameters().getPreviewSize();
        // ret only feeds the END log line; a detector's result never changes the step here, and a
        // thrown exception is logged and the frame skipped.
        boolean ret = false;

        // 根据当前所处于的检测阶段（预检测、活体检测），采用不同的策略
        switch (this.currentStep) {
            case STEP_PRESTART:
                try {
                    // 处理预检测模块的处理帧和回调状态
                    LogUtil.i(logTag, "mPrestartValidator.doDetection...");
                    // The preview size is read from the camera parameters on every frame and
                    // passed with the raw buffer, so the detector gets the current width and
                    // height.
                    ret = prestartDetector.doDetection(data, size.width, size.height);
                } catch (Exception e) {
                    LogUtil.e(logTag, "[预检模块] 无法处理当前帧...", e);
                }
                break;
            case STEP_LIVENESS:

                try {
                    // 处理活体检测模块，并处理当前的帧和回调状态
                    LogUtil.i(logTag, "mLivenessDetector.doDetection...");
                    ret = livenessDetector.doDetection(data, size.width, size.height);
                } catch (Exception e) {
                    LogUtil.e(logTag, "[活体检测] 无法处理当前帧...", e);
                }
                break;
            // READY and FINISH land here, so frames are counted but no detector runs.
            default:
                break;
        }
        LogUtil.i(logTag, "[END] onPreviewFrame, 当前帧处理是否处理成功: " + ret);
    }

    /**
     * 预检测成功回调函数。在SDK检测到预检测成功时进行调用，通知UI层当前预检测成功图片，然后切换至下一阶段。
     */
    @Override
    public void onPrestartSuccess(byte[] image) {
        LogUtil.i(logTag, "[BEGIN] onPrestartSuccess");
        // The UI receives the image before the step advances; if its handler throws, the exception
        // leaves this method and the step stays at PRESTART.
        viewUpdateHandler.onPrestartSuccess(image);
        nextVerificationStep();
        LogUtil.i(logTag, "[END] onPrestartSuccess");
    }

    /**
     *---------------实现预检测的接口---------------
     */
    @Override
    public void onStatusDetected(int status) {
        // Status codes are passed through unchanged; they are not checked or mapped here.
        viewUpdateHandler.onStatusDetected(status);
    }

    /**
     *---------------实现活体检测的接口---------------
     */
    @Override
    public void onLivenessSuccess(LivenessDetectionFrames livenessDetectionFrames) {
        // The step is left at LIVENESS, so later frames keep going to the liveness detector until
        // nextVerificationStep moves it to FINISH.
        viewUpdateHandler.onLivenessSuccess(livenessDetectionFrames);
    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames livenessDetectionFrames) {
        // Likewise leaves the step unchanged and forwards the result code and frames as given.
        viewUpdateHandler.onLivenessFail(result, livenessDetectionFrames);
    }

    @Override
    public void onActionChanged(int lastActionType, int lastActionResult,
                                int newActionType, int currentActionIndex) {
        // Action indices and results are forwarded in the same order they arrive, without any
        // check.
        viewUpdateHandler.onActionChanged(lastActionType, lastActionResult, newActionType, currentActionIndex);
    }

    @Override
    public void onFrameDetected(int currentActionType, int actionState, int sessionState, int remainingTimeoutSecond) {
        // Per-frame progress, including the remaining timeout in seconds, goes straight through to
        // the UI without touching the step.
        viewUpdateHandler.onFrameDetected(currentActionType, actionState, sessionState, remainingTimeoutSecond);
    }
}

/*
 * Wraps a LivenessDetector as a one-shot prestart check. init builds and initializes the detector
 * with this object as its status listener, doDetection passes NV21 frames to it, and the
 * detector's callbacks are turned into PrestartEventListenerIf calls. init, uninit and doDetection
 * share one lock and an init-state flag. So init must come before doDetection and uninit, and
 * uninit must come before a second init. After a success callback, detectionDone makes doDetection
 * refuse further frames until the next init.
 */
package com.cytalin.face.livenessdetectorsdk.prestartvalidator;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

public class PrestartValidator implements LivenessStatusListenerIf {
    private static final String TAG = PrestartValidator.class.getSimpleName();

    // 状态定义
    private final int INIT_STATE_UNINITIALIZED = 1000;
    private final int INIT_STATE_INITIALIZED = 1001;
    // 当前状态，默认为未初始化状态
    private int initState = INIT_STATE_UNINITIALIZED;

    // prestart流程结束时设为true，再次调用时返回无效；init时重置
    private volatile boolean detectionDone = false;

    // 外部Activity传递
    private Activity activity;
    // 外部Activity传递
    private Handler handler;
    /**
     * Receives the translated events; uninit clears it, which is why each callback checks it for
     * null before calling.
     */
    private PrestartEventListenerIf eventListener;

    // 线程同步对象
    private Object lock = new Object();
    /**
     * Created anew on each init and released by uninit; doDetection relies on it being non-null
     * whenever the state is initialized.
     */
    private LivenessDetector livenessDetector;

    public void init(
            Activity activity,
            Handler handler,
            PrestartEventListenerIf prestartEventListenerIf,
            ImageProcessParameter customImageProcessParameter,
            LivenessDetectorConfig config) throws Exception {
        synchronized (this.lock) {
            LogUtil.i(TAG, "[BEGIN] PrestartValidator::init");
            // 状态检查
            if (this.initState == INIT_STATE_INITIALIZED) {
                // A second init without uninit is rejected, so an existing detector is never
                // replaced while still initialized.
                throw new Exception("PrestartValidator 已初始化, 不再进行初始化操作");
            }
            // 参数合法性检查
            if (activity == null) {
                throw new IllegalArgumentException("Activity不能为空");
            }
            if (handler == null) {
                throw new IllegalArgumentException("Handler不能为空");
            }
            if (prestartEventListenerIf == null) {
                throw new IllegalArgumentException("PrestartEventListenerIf不能为空");
            }
            // 更新参数
            this.activity = activity;
            this.handler = handler;
            this.eventListener = prestartEventListenerIf;
            // Reset here so a validator that already succeeded accepts frames again after uninit
            // followed by init.
            this.detectionDone = false;
            // 创建和初始化实际活体检测器的对象
            livenessDetector = new LivenessDetector();
            // This object is passed as the status listener, so results come back through the
            // callbacks below. If this call throws, initState stays uninitialized, so init may be
            // called again.
            livenessDetector.init(
                    activity, handler, this,
                    customImageProcessParameter, config,
                    1);
            // 更新初始化状态
            this.initState = INIT_STATE_INITIALIZED;
            LogUtil.i(TAG, "[END] PrestartValidator::init");
        }
    }

    /**
     * 释放内存及相关资源。本接口调用后，必须重新init()才能使用该对象。
     */
    public void uninit() throws Exception {
        synchronized (this.lock) {
            // 状态检查
            if (this.initState == INIT_STATE_UNINITIALIZED) {
                throw new Exception("PrestartValidator 未初始化或已被析构, 无法进行析构");
            }
            // 析构内部实际活体检测器对象
            if (livenessDetector != null) {
                livenessDetector.uninit();
                livenessDetector = null;
            }
            // release
            this.activity = null;    // 释放引用，供GC回收
            this.handler = null;    // 释放引用，供GC回收
            this.eventListener = null;    // 释放引用，供GC回收
            // 更新初始化状态
            this.initState = INIT_STATE_UNINITIALIZED;
        }
    }

    /**
     * 对一帧NV21图像进行预制采集检测
     *
     * @return {true: 成功启动预制采集；false: 预制采集过程已结束，不可再被启动}
     */
    public boolean doDetection(byte[] yuvDataNV21, int width, int height) throws Exception {
        // Returns false without passing the frame on once a success callback has set
        // detectionDone, until the next init resets that flag.
        synchronized (this.lock) {
            // 状态检查
            if (this.initState == INIT_STATE_UNINITIALIZED) {
                throw new Exception("PrestartValidator 未初始化或已被析构");
            }
            if (!detectionDone) {
                // 调用实际活体检测器预制采集接口
                livenessDetector.doDetection(yuvDataNV21, width, height);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames livenessDetectionFrames) {
        // Set before the listener is notified, so a doDetection call made from inside
        // onPrestartSuccess already returns false.
        detectionDone = true;
        // 通知成功事件
        try {
            if (this.eventListener != null) {
                this.eventListener.onPrestartSuccess(livenessDetectionFrames);
            }
        } catch (Exception e) {
            // Listener exceptions are logged and swallowed, so they do not propagate back into the
            // detector that invoked this callback.
            LogUtil.e(TAG, "Fail to call onPrestartSuccess()", e);
        }
    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames livenessDetectionFrames) {
        // 通知失败事件
        try {
            if (this.eventListener != null) {
                // Unlike success, failure leaves detectionDone false, so doDetection keeps
                // forwarding frames; the detector's frames argument is not passed on.
                this.eventListener.onPrestartFail(result);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Fail to call onPrestartFail()", e);
        }
    }

    @Override
    public void onActionChanged(
                                int lastActionType, int lastActionResult,
                                int newActionType, int currentActionIndex) {
        // Not Used In Prestart Now
    }

    @Override
    public void onFrameDetected(
            int currentActionType, int actionState,
            int sessionState, int remainingTimeoutMilliSecond) {
        // 通知帧
        try {
            // Only the remaining timeout is forwarded; the action and session states are dropped
            // and the frame argument is always null.
            if (this.eventListener != null) {
                // 目前不提供图片帧数据
                this.eventListener.onPrestartFrameDetected(null, remainingTimeoutMilliSecond);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Fail to call onPrestartFrameDetected()", e);
        }
    }
}

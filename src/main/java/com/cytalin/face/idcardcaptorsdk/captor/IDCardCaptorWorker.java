/*
 * Runs as the only consumer of the captor's FrameBuffer. It takes one frame at a time, passes it
 * with the shared crop config to the native AppendFrame, and reports through the captor's Handler.
 * A zero status stops further processing: the best frame is fetched and encoded, its native pixels
 * are freed, and onIDCardCaptured is posted. Any other status is posted to onFrameResult. The
 * thread ends when interrupted, as uninit does, and then drops its references.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

import android.os.Handler;
import android.util.Log;

import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameBuffer;
import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.CardCaptureBestFrameForJava;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.IDCardCaptorAndroidWrapper;
import com.cytalin.face.idcardcaptorsdk.utilities.ImageUtil;

public class IDCardCaptorWorker extends Thread {
    public final static String TAG = IDCardCaptorWorker.class.getSimpleName();

    /**
     * After start only this thread writes it, so it needs no lock.
     */
    private boolean mContinue; // 捕获成功后不再处理后续帧
    private IDCardCaptorAndroidWrapper mCaptorSync;
    private FrameBuffer mFrameBuffer;
    private Handler mEventListenerHandler;
    private IDCardCaptureEventHandlerIf mEventListener;

    /**
     * Copies the captor's collaborators once, so all of them must be set before construction.
     * Later changes in IDCardCaptor, such as uninit clearing its handler, do not reach this
     * thread.
     */
    public IDCardCaptorWorker(IDCardCaptor detector) {
        setName(TAG);
        mCaptorSync = detector.getCaptorSync();
        mEventListenerHandler = detector.getHandler();
        mEventListener = detector.getEventHandler();
        mFrameBuffer = detector.getFrameBuffer();
        mContinue = true;
    }

    @Override
    public void run() {
        // A null buffer at construction ends the thread at once. The isInterrupted check catches
        // an interrupt that arrives while a frame is in the native call, when take is not waiting.
        while ((mFrameBuffer != null) && !isInterrupted()) {
            try {
                FrameData imageData = null;
                try {
                    imageData = mFrameBuffer.take();
                } catch (InterruptedException e) {
                    break;  // 如果外部把本线程打断，应该退出循环主体，结束本线程
                }
                // 图像配置未就绪或没有取到图像时跳过
                if ((FrameData.sImageConfigForVerify == null) || (imageData == null)) {
                    continue;
                }
                doDetectionImpl(imageData);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected Exception at IDCardCaptorWorker::run", e);
            }
        }
        // 避免内存泄漏
        mEventListenerHandler = null;
        mEventListener = null;
        mFrameBuffer = null;
        mCaptorSync = null;
    }

    private void doDetectionImpl(FrameData imageData) {
        // After a capture, frames are still taken from the buffer, so it keeps draining, but they
        // are discarded without any callback. Example: statuses 5, 5, 0 post onFrameResult(5)
        // twice and then onIDCardCaptured, and later frames yield nothing.
        if (!mContinue) {
            return;
        }

        final int status = mCaptorSync.AppendFrame(imageData.data,
                FrameData.sImageConfigForVerify, imageData.frameId, imageData.capturedTime, 100, false);

        if (status == 0) {
            mContinue = false;

            CardCaptureBestFrameForJava bestFrameForJava = mCaptorSync.GetBestFrame();
            final int width = bestFrameForJava.getWidth();
            final int height = bestFrameForJava.getHeight();
            final int[] pixels = bestFrameForJava.getImage();
            // Encoding has to happen before freePixels, because the pixel array comes from the
            // native best frame.
            byte[] image = ImageUtil.convertARGBDataToJpegByteArray(pixels, width, height, 70);
            // 很重要！要记得释放在JNI里边分配的内存
            bestFrameForJava.freePixels();
            final CapturedIDCardImage capturedIDCardImage = new CapturedIDCardImage(image);

            // The callback runs on the Handler's thread, not on this one.
            mEventListenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Read once: the worker clears the field when it ends.
                    IDCardCaptureEventHandlerIf listener = mEventListener;
                    if (listener != null) {
                        listener.onIDCardCaptured(capturedIDCardImage);
                    }
                }
            });
        } else {
            // status is final so the posted Runnable can still read it after this method returns.
            mEventListenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    IDCardCaptureEventHandlerIf listener = mEventListener;
                    if (listener != null) {
                        listener.onFrameResult(status);
                    }
                }
            });
        }
    }
}

/*
 * Writes one frame to storage through the native SaveFrame call, in the directory name
 * IDCardCaptor chose for kept or dropped frames. Instances are submitted to IDCardCaptor's save
 * pool, so run executes on a pool thread rather than as a started Thread of its own.
 */
package com.cytalin.face.idcardcaptorsdk.captor;

import android.util.Log;

import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.IDCardCaptorAndroidWrapper;

public class SaveFrameWorker extends Thread {
    private final static String TAG = SaveFrameWorker.class.getSimpleName();

    private FrameData mFrameData;
    private IDCardCaptorAndroidWrapper mCaptorSync;
    private String mDataPath;

    public SaveFrameWorker(IDCardCaptorAndroidWrapper captor, FrameData frame, String dataPath) {
        this.mCaptorSync = captor;
        mFrameData = frame;
        mDataPath = dataPath;
    }

    @Override
    public void run() {
        // Without a wrapper the frame is skipped silently.
        if (mCaptorSync == null) {
            return;
        }

        // 运行于低优先级
        setPriority(Thread.MIN_PRIORITY);
        try {
            Log.d(TAG, "[SAVE FRAME]================> Call Native SaveFrame with frameId#"
                    + mFrameData.frameId + " to path: " + mDataPath + ", imageConfigForVerify: " + FrameData.sImageConfigForVerify +
                    ", pre rotate degree:" + FrameData.sImageConfigForVerify.getPreRotationDegree());
            // Reads the static FrameData.sImageConfigForVerify when the task runs, not when it was
            // queued, so it uses whatever size the shared config holds at that moment. Exceptions
            // are logged with the frame id.
            mCaptorSync.SaveFrame(mFrameData.data, FrameData.sImageConfigForVerify, mFrameData.frameId, mFrameData.capturedTime, mDataPath);
        } catch (Exception e) {
            Log.e(TAG, "failed to save frame, frame id: " + mFrameData.frameId, e);
        }
    }
}

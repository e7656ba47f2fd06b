package com.cytalin.face.idcardcaptorsdk.captor.datatype;

import com.cytalin.face.idcardcaptorsdk.captor.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue of camera frames between the preview callback and the worker that consumes them.
 * When the queue fills up, frames are thinned out rather than blocking the producer.
 */
public class FrameBuffer {
  private static final String TAG = "FrameBuffer";

  private LinkedBlockingDeque<FrameData> mBuffer;
  private int mBufferCapacity;

  /**
   * Initializes a new instance of the {@link FrameBuffer} class.
   *
   * @param capacity The capacity of the buffer, which is the largest number of the buffered data that
   *                 the buffer can hold.
   */
  public FrameBuffer(int capacity) {
    // The deque is bounded, so offer() returns false instead of blocking once capacity frames are
    // queued.
    mBuffer = new LinkedBlockingDeque<>(capacity);
    mBufferCapacity = capacity;
  }

  /**
   * Cooldown deadline. put() rejects every frame until the clock passes this time; it starts at
   * construction time.
   */
  private long mRejectUntil = System.currentTimeMillis();
  private long mSequenceId = 0;
  private Object mMutex = new Object();

  /**
   * 把一个输入放到流水线队列中，无法添加时直接返回false
   *
   * @param frameData the frame data, camera raw format
   */
  public boolean put(FrameData frameData) {
    if (mBuffer == null) return false;
    try {
      // Counts every frame offered, including rejected ones, so the modulo thinning below spreads
      // over the whole camera stream.
      this.mSequenceId += 1;
      boolean shouldAdd = shouldPushToBuffer(this.mSequenceId);
      boolean isCooldownReject = shouldCooldownReject();
      if (shouldAdd && !isCooldownReject) {
        // Non-blocking. With a full queue the frame is dropped and false is returned, so the
        // camera thread never waits here.
        return mBuffer.offer(frameData);
      } else {
        return false;
      }
    } catch (NullPointerException e) {
      LogUtil.e(TAG, "buffer put:", e);
      return false;
    }

  }

  /**
   * 从阻塞型流水线队列头部获得一个帧数据
   *
   * @return 头部帧数据, 为空时表示超时
   */
  public FrameData take() throws InterruptedException {
    if (mBuffer == null) return null;
    try {
      // Waits at most FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND (200 ms), so a consumer loop can wake
      // and check for stop requests even when no frames arrive.
      return mBuffer.poll(ApplicationParameters.FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND,
          TimeUnit.MILLISECONDS);
    } catch (NullPointerException e) {
      LogUtil.e(TAG, "buffer take: ", e);
      return null;
    }
  }

  public void clearBuffer() {
    if (mBuffer == null) return;
    synchronized (mMutex) {
      try {
        mBuffer.clear();
      } catch (NullPointerException e) {
        // 忽略空指针异常
      }
    }
  }


  private boolean shouldCooldownReject() {
    long now = System.currentTimeMillis();
    if (now < mRejectUntil) {
      return true;
    }
    return false;
  }

  // 缓冲越满，越稀疏地接收帧（按序号取模）
  private boolean shouldPushToBuffer(long sequence_id) {
    // With the default capacity of 1, an empty queue gives 0.0 and every frame is accepted. One
    // queued frame gives 1.0, so only every fourth sequence id is offered.
    float frame_fullness = (float) this.mBuffer.size() / this.mBufferCapacity;
    int mod_selector = 100000;
    if (frame_fullness < 0.5) {
      return true;
    } else if (frame_fullness >= 0.5 && frame_fullness < 0.8) {
      mod_selector = 2;
    } else if (frame_fullness >= 0.8 && frame_fullness < 0.9) {
      mod_selector = 3;
    } else if (frame_fullness >= 0.9) {
      mod_selector = 4;
    }
    if (sequence_id % mod_selector == 0) {
      return true;
    }
    return false;
  }
}

/*
 * Hands frames from one thread to another through a bounded queue; every method reads mBuffer once
 * into a local, so a release on another thread between the null check and the use cannot cause a
 * NullPointerException.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 预览回调与检测线程之间的有界帧队列；队列满时丢帧，不阻塞生产者
 */
public class FrameBuffer {

  /**
   * Volatile so that a release on one thread is seen by the other.
   */
  private volatile LinkedBlockingQueue<FrameData> mBuffer;

  public FrameBuffer(int capacity) {
    mBuffer = new LinkedBlockingQueue<>(capacity);
  }

  /**
   * 放入一帧，队列已满或已释放时返回false
   */
  public boolean add(FrameData frameData) {
    LinkedBlockingQueue<FrameData> buffer = mBuffer;
    return buffer != null && buffer.offer(frameData);
  }

  /**
   * 取出队头一帧，最多等待 FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND，超时或已释放时返回null
   */
  public FrameData poll() throws InterruptedException {
    LinkedBlockingQueue<FrameData> buffer = mBuffer;
    if (buffer == null) {
      return null;
    }
    return buffer.poll(ApplicationParameters.FRAME_BUFFER_POLL_TIMEOUT_MILLISECOND,
        TimeUnit.MILLISECONDS);
  }

  public void clear() {
    LinkedBlockingQueue<FrameData> buffer = mBuffer;
    if (buffer != null) {
      buffer.clear();
    }
  }

  public void release() {
    clear();
    // After this, add returns false and poll returns null at once, without waiting.
    mBuffer = null;
  }
}

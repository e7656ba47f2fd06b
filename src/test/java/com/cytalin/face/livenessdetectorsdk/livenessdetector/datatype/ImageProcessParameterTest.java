/*
 * Checks that ImageProcessParameter rejects a crop width, vertical offset or rotation out of range
 * with an IllegalArgumentException whose message states the allowed values, and that it accepts
 * boundary values.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessParameterTest {

  /**
   * Returns the rejection message, or fails the test if construction succeeded.
   */
  private static String rejection(float cropWidthPercent, float verticalOffsetPercent,
      int preRotationDegree) {
    try {
      new ImageProcessParameter(false, cropWidthPercent, verticalOffsetPercent, preRotationDegree);
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
    fail("accepted " + cropWidthPercent + ", " + verticalOffsetPercent + ", " + preRotationDegree);
    return null;
  }

  @Test
  public void rejectionsStateTheCheckedInterval() {
    assertEquals("cropWidthPercent应当在(0,1]区间", rejection(0f, 0f, 90));
    assertEquals("cropWidthPercent应当在(0,1]区间", rejection(1.1f, 0f, 90));
    // Both sides of each interval are tested: 0 and 1.1 fall outside (0,1], and 1 and -0.1 fall
    // outside [0,1).
    assertEquals("verticalOffsetPercent应当在[0,1)区间", rejection(0.9f, 1f, 90));
    assertEquals("verticalOffsetPercent应当在[0,1)区间", rejection(0.9f, -0.1f, 90));
    assertEquals("preRotationDegree 应当是 0 90 180 270", rejection(0.9f, 0f, 45));
    // The crop bound 1, offset 0 and rotation 270 are accepted.
    new ImageProcessParameter(true, 1f, 0f, 270);
  }
}

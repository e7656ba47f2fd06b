/*
 * Checks the resource names that FacialActionType hands out. Every hint animation name and every
 * action's string name must resolve to a non-empty string in the package, and the hint sequences
 * for head shake and capture are fixed.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.PackageNameManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacialActionTypeTest {

  /**
   * All nine action types are covered, UNKNOWN included, so each one needs resolvable resource
   * names.
   */
  private static final int[] ALL_TYPES = {FacialActionType.UNKNOWN, FacialActionType.MOUTH_OPEN,
      FacialActionType.EYE_CLOSE, FacialActionType.CAPTURE, FacialActionType.HEAD_LEFT,
      FacialActionType.HEAD_RIGHT, FacialActionType.HEAD_UP, FacialActionType.HEAD_DOWN,
      FacialActionType.HEAD_SHAKE_SIDE_TO_SIDE};

  @Test
  public void everyHintNameResolvesToAString() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    for (int type : ALL_TYPES) {
      for (String name : FacialActionType.getStepHintAnimationList(type)) {
        // getIdentifier returns 0 for an unknown name, and getString(0) throws, so a missing
        // resource fails the test.
        int id = resources.getIdentifier(name, "string", PackageNameManager.getPackageName());
        assertFalse(name, resources.getString(id).isEmpty());
      }
      int id = resources.getIdentifier(FacialActionType.getStringResourceName(type), "string",
          PackageNameManager.getPackageName());
      assertFalse(resources.getString(id).isEmpty());
    }
  }

  @Test
  public void headShakeIsShownAsLeftNeutralRight() {
    // Head shake cycles through neutral, left, neutral, right, while capture shows only the
    // neutral hint.
    List<String> names =
        FacialActionType.getStepHintAnimationList(FacialActionType.HEAD_SHAKE_SIDE_TO_SIDE);
    assertEquals(Arrays.asList("cytalin_step_hint_normal", "cytalin_step_hint_headleft",
        "cytalin_step_hint_normal", "cytalin_step_hint_headright"), names);
    assertEquals(Arrays.asList("cytalin_step_hint_normal"),
        FacialActionType.getStepHintAnimationList(FacialActionType.CAPTURE));
  }
}

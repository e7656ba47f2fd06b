/*
 * Checks LivenessDetectorConfig in three ways. Each predefined preset must validate and set its
 * action count and its pass and fail limits. validate must reject each kind of unusable setting
 * with IllegalArgumentException. toString must produce the engine JSON with the action_generator,
 * session_validator, facial_action_verifier and sdcard_path parts. In candidate mode the JSON
 * lists candidate actions. In fixed mode, which the face capture preset sets, the candidate list
 * is empty and action_list is added.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectorConfigTest {

  @Test
  public void presetsAreValidAndSetTheirRules() throws Exception {
    // In every row, minPass plus maxFail equals totalActions; for the allow-one-fail preset that
    // is 2 + 1 = 3.
    int[][] expected = { // preset, totalActions, minPass, maxFail
        {LivenessDetectorConfig.ACTION_CONFIG_3_ACTION_ALL_PASS, 3, 3, 0},
        {LivenessDetectorConfig.ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL, 3, 2, 1},
        {LivenessDetectorConfig.ACTION_CONFIG_2_ACTION_ALL_PASS, 2, 2, 0},
        {LivenessDetectorConfig.ACTION_CONFIG_1_ACTION_ALL_PASS, 1, 1, 0},
        {LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE, 1, 1, 0}};
    for (int[] row : expected) {
      LivenessDetectorConfig config = new LivenessDetectorConfig();
      config.usePredefinedConfig(row[0]);
      config.validate();
      assertEquals(row[1], config.totalActions);
      assertEquals(row[2], config.minPass);
      assertEquals(row[3], config.maxFail);
    }
    // The face capture preset also switches to fixed mode, with CAPTURE as its single action.
    LivenessDetectorConfig capture = new LivenessDetectorConfig();
    capture.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
    assertTrue(capture.fixedActions);
    assertEquals(Collections.singletonList(FacialActionType.CAPTURE), capture.fixedActionList);
  }

  @Test
  public void validateRejectsUnusableConfigs() {
    String[] cases = {"emptyCandidates", "fewCandidates", "emptyFixed", "fewFixed", "noActions",
        "minPassAboveTotal", "maxFailNotBelowTotal", "shortTimeout"};
    // Each case changes one thing on a default config. For example, fewCandidates asks for 5
    // actions from the default 4 candidates, maxFail 3 is not below the default total of 3, and a
    // timeout of 100 ms is too short.
    for (String name : cases) {
      LivenessDetectorConfig config = new LivenessDetectorConfig();
      switch (name) {
        case "emptyCandidates": config.candidateActionList = Collections.emptyList(); break;
        case "fewCandidates": config.totalActions = 5; config.minPass = 1; break;
        case "emptyFixed": config.fixedActions = true; break;
        // fewFixed gives a single fixed action while the default total is three actions.
        case "fewFixed": config.fixedActions = true; config.fixedActionList = Arrays.asList(1); break;
        case "noActions": config.totalActions = 0; config.minPass = 0; break;
        case "minPassAboveTotal": config.minPass = 4; break;
        case "maxFailNotBelowTotal": config.maxFail = 3; break;
        default: config.timeoutMs = 100; break;
      }
      try {
        config.validate();
        fail(name + " was accepted");
      } catch (Exception expectedRejection) {
        // Any other exception type fails the test as well, not only a config that is accepted.
        assertTrue(expectedRejection instanceof IllegalArgumentException);
      }
    }
  }

  @Test
  public void toStringGivesTheEngineJsonInCandidateAndFixedMode() throws Exception {
    LivenessDetectorConfig config = new LivenessDetectorConfig();
    // The default config has three actions drawn from four candidates, all must pass, none may
    // fail, the timeout is 10000 ms, and there is no action_list in candidate mode.
    JSONObject json = new JSONObject(config.toString());
    JSONObject generator = json.getJSONObject("action_generator");
    assertEquals(3, generator.getInt("total_actions"));
    assertEquals(4, generator.getJSONArray("candidate_action_list").length());
    assertFalse(generator.has("action_list"));
    JSONObject validator = json.getJSONObject("session_validator");
    assertEquals(3, validator.getInt("min_pass"));
    assertEquals(0, validator.getInt("max_fail"));
    assertEquals(10000, validator.getInt("timeout_ms"));
    assertEquals(config.modelPath,
        json.getJSONObject("facial_action_verifier").getString("model_path"));
    assertEquals(config.sdcardPath, json.getString("sdcard_path"));

    // Switching the same object to the capture preset empties the candidates and puts CAPTURE
    // first in action_list.
    config.usePredefinedConfig(LivenessDetectorConfig.ACTION_CONFIG_FACE_CAPTURE);
    generator = new JSONObject(config.toString()).getJSONObject("action_generator");
    assertEquals(0, generator.getJSONArray("candidate_action_list").length());
    assertEquals(FacialActionType.CAPTURE, generator.getJSONArray("action_list").getInt(0));
  }
}

/*
 * Describes a liveness session: which actions may be asked, how many must be done, the pass and
 * fail limits, the timeout, and the model and storage paths. A new instance starts from the
 * three-action all-pass preset. usePredefinedConfig swaps presets, validate checks that the fields
 * agree with each other, and toString serializes them into a nested JSON string.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config used for liveness detection.
 * 需要下发的参数配置
 */
public class LivenessDetectorConfig {

  // 活检动作候选表
  public List<Integer> candidateActionList = new ArrayList<>();
  // no seed is 0
  public int actionOrderSeed = NO_SEED;
  /**
   * When true, fixedActionList is used; when false, candidateActionList is used instead. This
   * choice applies in both validate and toString.
   */
  public boolean fixedActions = false;
  // 固定的活检动作序列
  public List<Integer> fixedActionList = new ArrayList<>();
  // 需要完成的动作数目
  public int totalActions;
  // 要通过的最少动作数目
  public int minPass;
  // 最大允许的失败动作数目，
  public int maxFail;
  // 超时时间，ms
  public int timeoutMs;
  // 模型路径
  public String modelPath;
  // sdcard路径
  public String sdcardPath;

  /**
   * The paths are set after the preset is applied, so no preset changes modelPath or sdcardPath.
   */
  public LivenessDetectorConfig() {
    // 默认使用三动作全通过的配置
    usePredefinedConfig(ACTION_CONFIG_3_ACTION_ALL_PASS);
    modelPath = ApplicationParameters.MODEL_PATH;
    sdcardPath = ApplicationParameters.STORAGE_PATH;
  }

  /**
   * 预定义的配置
   */
  public static final String TAG = "LivenessDetectorConfig";
  /**
   * These are the preset ids for usePredefinedConfig. Any other value, including
   * ACTION_CONFIG_MAX_VALUE, falls through to the three-action all-pass default.
   */
  public static final int NO_SEED = 0;  // no random seed
  public static final int ACTION_CONFIG_3_ACTION_ALL_PASS = 0; // 三动作全通过
  public static final int ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL = 1; // 三动作允许一个错误
  public static final int ACTION_CONFIG_2_ACTION_ALL_PASS = 2; // 两个动作全通过
  public static final int ACTION_CONFIG_1_ACTION_ALL_PASS = 3; // 一个动作全通过
  public static final int ACTION_CONFIG_FACE_CAPTURE = 4; // face capture
  public static final int ACTION_CONFIG_MAX_VALUE = 5;

  /**
   * Throws IllegalArgumentException on the first rule broken, and checks only the list that
   * fixedActions selects.
   */
  public void validate() throws Exception {
    if (fixedActions) {
      if (fixedActionList == null || fixedActionList.isEmpty()) {
        throw new IllegalArgumentException("动作列表不能为空或null");
      }
      // 如果fixAction List < totalActions 非法
      if (fixedActionList.size() < totalActions) {
        throw new IllegalArgumentException("动作列表中的动作数少于需要完成的动作数");
      }
    } else {
      if (candidateActionList == null || candidateActionList.isEmpty()) {
        throw new IllegalArgumentException("候选动作列表不能为空或null");
      }
      // 如果candidateActionList < totalActions 非法
      if (candidateActionList.size() < totalActions) {
        throw new IllegalArgumentException("候选动作列表中的动作少于需要完成的动作数。无法生成合法的动作序列");
      }
    }

    // This runs after the list-size checks, so a config with totalActions 0 and a non-empty list
    // passes those and fails here.
    if (totalActions <= 0 || maxFail < 0 || minPass < 0) {
      throw new IllegalArgumentException("需要完成的动作数、最少通过动作数、最多允许失败动作数不能<0");
    }

    if (minPass > totalActions) { // minpass数目应该不超过totalActions
      throw new IllegalArgumentException("最少通过动作数不能大于需要完成的动作数");
    }

    // Example: with totalActions 3, maxFail may be 0 to 2, and maxFail 3 throws.
    if (maxFail >= totalActions) { // 最多失败数必须小于totalActions
      throw new IllegalArgumentException("最多允许失败的动作数不能大于需要完成的动作数，否则用户永远不会失败");
    }

    // Timeouts of 100 ms or less throw; the capture preset's Integer.MAX_VALUE passes.
    if (timeoutMs <= 100) {
      throw new IllegalArgumentException("超时时间不能太小");
    }

  }

  /**
   * 将配置序列化为json字符串
   */
  @Override
  public String toString() {
    // Output shape: action_generator holds total_actions, candidate_action_list and, in fixed mode
    // only, action_list. session_validator holds min_pass, max_fail, max_actions (the same value
    // as total_actions) and timeout_ms. facial_action_verifier holds model_path, and sdcard_path
    // sits at the top level.
    JSONObject param = new JSONObject();
    JSONObject action_generator = new JSONObject();
    JSONObject action_verifier = new JSONObject();
    JSONObject facial_action_verifier = new JSONObject();
    JSONArray candidate_action_list_json = new JSONArray();
    JSONArray fixed_action_list_json = new JSONArray();
    // Only the active list is copied, so in fixed mode candidate_action_list is still written, but
    // as an empty array.
    if (fixedActions) {
      for (int i = 0; i < fixedActionList.size(); i++) {
        fixed_action_list_json.put(fixedActionList.get(i));
      }
    } else {
      for (int i = 0; i < candidateActionList.size(); i++) {
        candidate_action_list_json.put(candidateActionList.get(i));
      }
    }
    try {
      //此数组必须包含足够数量的动作以完成整个活检过程。
      action_generator.put("total_actions", totalActions);
      action_generator.put("candidate_action_list", candidate_action_list_json);
      if (fixedActions) {
        action_generator.put("action_list", fixed_action_list_json);
      }

      action_verifier.put("min_pass", minPass);
      action_verifier.put("max_fail", maxFail);
      action_verifier.put("max_actions", totalActions);
      action_verifier.put("timeout_ms", timeoutMs);

      facial_action_verifier.put("model_path", modelPath);

      param.put("action_generator", action_generator);
      param.put("session_validator", action_verifier);
      param.put("facial_action_verifier", facial_action_verifier);
      param.put("sdcard_path", sdcardPath);

    } catch (JSONException e) {
      // On a JSON error, the partly built object is still returned as a string.
      LogUtil.e(TAG, "JSONException at LivenessDetector::init", e);
    }
    return param.toString();
  }

  /**
   * Each preset overwrites fixedActions, the active list, the seed, the counts and the timeout.
   * The inactive list keeps whatever it held before.
   */
  public void usePredefinedConfig(int config) {
    switch (config) {
      case ACTION_CONFIG_FACE_CAPTURE:
      {
        // capture
        fixedActions = true;
        // Arrays.asList returns a fixed-size list, so a later add or remove on this list or on the
        // candidate lists below throws UnsupportedOperationException.
        fixedActionList =  Arrays.asList(FacialActionType.CAPTURE);
        actionOrderSeed = NO_SEED;
        totalActions = 1;
        minPass = 1;
        maxFail = 0;
        timeoutMs = Integer.MAX_VALUE;
      }
      break;
      case ACTION_CONFIG_1_ACTION_ALL_PASS:
      {
        // This preset and the ones below leave fixed mode, so the candidate actions are used even
        // after a capture config.
        fixedActions = false;
        candidateActionList =
            Arrays.asList(FacialActionType.HEAD_UP, // 点头
            FacialActionType.HEAD_LEFT, // head left
            FacialActionType.HEAD_RIGHT,
                FacialActionType.MOUTH_OPEN,
                FacialActionType.EYE_CLOSE);
        actionOrderSeed = NO_SEED;
        totalActions = 1;
        minPass = 1;
        maxFail = 0;
        timeoutMs = 10000;
      }
      break;
      case ACTION_CONFIG_2_ACTION_ALL_PASS:
      {
        candidateActionList =
            Arrays.asList(FacialActionType.HEAD_UP, // 点头
                FacialActionType.HEAD_LEFT, // head left
                FacialActionType.HEAD_RIGHT,
                FacialActionType.MOUTH_OPEN,
                FacialActionType.EYE_CLOSE);
        actionOrderSeed = NO_SEED;
        fixedActions = false;
        totalActions = 2;
        minPass = 2;
        maxFail = 0;
        timeoutMs = 10000;
      }
      break;
      case ACTION_CONFIG_3_ACTION_ALLOW_1_FAIL:
      {
        // Three actions with minPass 2 and maxFail 1 tolerate exactly one failed action.
        candidateActionList =
            Arrays.asList(FacialActionType.HEAD_UP, // 点头
                FacialActionType.HEAD_LEFT, // head left
                FacialActionType.HEAD_RIGHT,
                FacialActionType.MOUTH_OPEN,
                FacialActionType.EYE_CLOSE);
        actionOrderSeed = NO_SEED;
        fixedActions = false;
        totalActions = 3;
        minPass = 2;
        maxFail = 1;
        timeoutMs = 10000;
      }
      break;
      case ACTION_CONFIG_3_ACTION_ALL_PASS:
      default:
      {
        fixedActions = false;
        totalActions = 3;
        // HEAD_SHAKE_SIDE_TO_SIDE stands in for separate left and right turns, leaving four
        // candidates for three required actions.
        candidateActionList =
            Arrays.asList(FacialActionType.HEAD_UP, // 点头
                FacialActionType.HEAD_SHAKE_SIDE_TO_SIDE,    // left -> right
                FacialActionType.MOUTH_OPEN,
                FacialActionType.EYE_CLOSE);
        actionOrderSeed = NO_SEED;
        minPass = 3;
        maxFail = 0;
        timeoutMs = 10000;
      }
    }

  }

}

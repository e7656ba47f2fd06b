/*
 * Parses one per-frame JSON result from the native session into public fields and two integer
 * lists. The worker creates a fresh instance for each frame, calls fromString, and reads the
 * fields only when it returns true; toString gives a short form for logging.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静默活体检测 帧返回值
 */
public class LivenessFrameResult {
  /**
   * Value of "rtn"; the worker logs any nonzero value but still processes the frame.
   */
  public int returnCode;
  public int sessionState;
  public boolean actionChanged;
  public int currentActionIndex;
  public ArrayList<Integer> actionTypes;
  /**
   * Holds only the "state" field of each object in "actionResults", in array order.
   */
  public ArrayList<Integer> actionResults;
  public int remainTimeoutMilliSecond;



  /**
   * Both lists start empty so fromString can append to them without null checks.
   */
  public LivenessFrameResult() {
    actionTypes = new ArrayList<Integer>();
    actionResults = new ArrayList<Integer>();
  }


  /**
   * Returns false when any key is missing or has the wrong type; fields assigned before the
   * failing key keep their new values. Values are appended to the lists, so two calls on one
   * instance accumulate both results.
   */
  public boolean fromString(String frameResult) {
    try {
      LogUtil.d("LivenessFrameResult", "Read LivenessFrameResult from String: " + frameResult);
      JSONObject jsonFrameResult = new JSONObject(frameResult);
      returnCode = jsonFrameResult.getInt("rtn");
      sessionState = jsonFrameResult.getInt("sessionState");
      actionChanged = jsonFrameResult.getBoolean("isActionChanged");
      currentActionIndex = jsonFrameResult.getInt("currentActionIndex");
      remainTimeoutMilliSecond = jsonFrameResult.getInt("remainTimeoutMilliSecond");
  
      JSONArray jsonArrayActionTypes = jsonFrameResult.getJSONArray("actionTypes");
      for (int i = 0; i < jsonArrayActionTypes.length(); ++i) {
        actionTypes.add(jsonArrayActionTypes.getInt(i));
      }
      JSONArray jsonArrayActionResults = jsonFrameResult.getJSONArray("actionResults");
      for (int i = 0; i < jsonArrayActionResults.length(); ++i) {
        JSONObject jsonObjectActionResult = jsonArrayActionResults.getJSONObject(i);
        actionResults.add(jsonObjectActionResult.getInt("state"));
      }
      return true;
    } catch (JSONException e) {
      LogUtil.e("LivenessFrameResult",
          "JSONException at LivenessFrameResult::fromString, frameResult = " + frameResult, e);
    }
    return false;
  }


  @Override
  public String toString() {
    return "SessionState: " + sessionState + ", actionTypes: " + actionTypes.toString()
        + ", actionResults: " + actionResults.toString();
  }
}

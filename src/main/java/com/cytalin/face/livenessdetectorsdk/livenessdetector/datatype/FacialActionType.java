package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to describe facial action type
 *
 */
public class FacialActionType {
  /**
   * TAG for logging
   */
  private static String TAG = "FacialActionType";

  /**
   * unknown type
   */
  public static final int UNKNOWN = 0;

  /**
   * mouth open action
   */
  public static final int MOUTH_OPEN = 1;

  /**
   * eye close action
   */
  public static final int EYE_CLOSE = 3;

  /**
   * face capture
   */
  public static final int CAPTURE = 50;

  /**
   * head left action
   */
  public static final int HEAD_LEFT = 51;

  /**
   * head right action
   */
  public static final int HEAD_RIGHT = 52;

  /**
   * head up action
   */
  public static final int HEAD_UP = 53;

  /**
   * head down action
   */
  public static final int HEAD_DOWN = 54;

  /**
   * head shake action
   */
  public static final int HEAD_SHAKE_SIDE_TO_SIDE = 60;

  /**
   * map facial action type to string resource name
   * @param facialActionType given facial action type
   * @return string resource name
   */
  public static String getStringResourceName(
      int facialActionType) {

    // Resource names are the prefix plus a suffix, for example cytalin_step_hint_headleft; the
    // resources must exist under these exact names.
    String stringResourcePrefix = "cytalin_step_hint_";
    switch(facialActionType){
     case MOUTH_OPEN:
       return stringResourcePrefix + "mouthopen";
     case EYE_CLOSE:
         return stringResourcePrefix + "eyeclose";
     case HEAD_LEFT:
       return stringResourcePrefix + "headleft";
     case HEAD_RIGHT:
       return stringResourcePrefix + "headright";
     case HEAD_UP:
       return stringResourcePrefix + "headup";
     case HEAD_DOWN:
       return stringResourcePrefix + "headdown";
     case HEAD_SHAKE_SIDE_TO_SIDE:
       return stringResourcePrefix + "headshake";
     case UNKNOWN:
     // CAPTURE and any unlisted value fall back to the normal hint.
     default:
       return stringResourcePrefix + "normal";
    }
  }

  /**
   * map facial action type to sequence of string resource names
   * this api is used to hack the fact that some action need above 2 action to complete
   * @param facialActionType given facial action type
   * @return sequence of string resource names
   */
  public static List<String> getStepHintAnimationList(
      int facialActionType) {

    List<String> retList = new ArrayList();
    // Every sequence starts with the neutral hint, so the list is never empty.
    retList.add(getStringResourceName(FacialActionType.UNKNOWN));
    switch(facialActionType){
      case MOUTH_OPEN:
        retList.add(getStringResourceName(FacialActionType.MOUTH_OPEN));
        break;
      case EYE_CLOSE:
        retList.add(getStringResourceName(FacialActionType.EYE_CLOSE));
        break;
      case HEAD_LEFT:
        retList.add(getStringResourceName(FacialActionType.HEAD_LEFT));
        break;
      case HEAD_RIGHT:
        retList.add(getStringResourceName(FacialActionType.HEAD_RIGHT));
        break;
      case HEAD_UP:
        retList.add(getStringResourceName(FacialActionType.HEAD_UP));
        break;
      case HEAD_DOWN:
        retList.add(getStringResourceName(FacialActionType.HEAD_DOWN));
        break;
      case HEAD_SHAKE_SIDE_TO_SIDE:
        // A head shake is shown as left, then neutral, then right, making four entries in all.
        retList.add(getStringResourceName(FacialActionType.HEAD_LEFT));
        retList.add(getStringResourceName(FacialActionType.UNKNOWN));
        retList.add(getStringResourceName(FacialActionType.HEAD_RIGHT));
        break;
      // UNKNOWN, CAPTURE and unlisted types return only the neutral hint.
      case UNKNOWN:
        break;
      default:

    }
    return retList;
  }
}

/*
 * An enum-like class whose two constants take their integer values from
 * idcard_captor_android_wrapperJNI when the class loads. swigValue turns a constant into its
 * integer, which IDCardCaptorAndroidWrapper.Init passes on, and swigToEnum turns an integer back
 * into a constant.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public final class CardTypeForJava {
  public final static CardTypeForJava IDCARD_FRONT = new CardTypeForJava("IDCARD_FRONT", idcard_captor_android_wrapperJNI.IDCARD_FRONT_get());
  public final static CardTypeForJava IDCARD_BACK = new CardTypeForJava("IDCARD_BACK", idcard_captor_android_wrapperJNI.IDCARD_BACK_get());

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static CardTypeForJava swigToEnum(int swigValue) {
    // Fast path: if the values are 0 and 1, value 1 indexes swigValues[1] directly. Otherwise a
    // linear scan runs, and an unknown value throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CardTypeForJava.class + " with value " + swigValue);
  }

  private CardTypeForJava(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CardTypeForJava(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CardTypeForJava(String swigName, CardTypeForJava swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Static fields initialize in textual order, so this array sees both constants already built.
   * The next line then resets swigNext to 0, overwriting what the two-argument constructor set.
   */
  private static CardTypeForJava[] swigValues = { IDCARD_FRONT, IDCARD_BACK };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

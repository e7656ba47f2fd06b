/*
 * An empty public class with no fields or methods.
 */
package com.cytalin.face.idcardcaptorsdk.nativecode.session_manager;

public class idcard_captor_android_wrapper {
}

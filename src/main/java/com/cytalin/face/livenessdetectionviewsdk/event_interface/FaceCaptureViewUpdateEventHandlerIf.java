/*
 * Callback contract for the face capture view: prestart events plus notice of SDK initialization
 * success or failure.
 */
package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartEventListenerIf;

public interface FaceCaptureViewUpdateEventHandlerIf extends PrestartEventListenerIf {

    void onInitializeSucc();


    void onInitializeFail(Throwable exceptionMayCauseFailure);

}

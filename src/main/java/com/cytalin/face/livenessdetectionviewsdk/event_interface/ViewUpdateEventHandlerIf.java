/*
 * Listener for the liveness view that joins liveness status and prestart event callbacks with
 * notices of SDK initialization success or failure, the failure carrying its cause.
 */
package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.PrestartEventListenerIf;

public interface ViewUpdateEventHandlerIf extends LivenessStatusListenerIf, PrestartEventListenerIf {

    void onInitializeSucc();


    void onInitializeFail(Throwable exceptionMayCauseFailure);

}

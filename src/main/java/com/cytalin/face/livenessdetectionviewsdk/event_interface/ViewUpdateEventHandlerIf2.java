package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.prestartdetectorsdk.prestartdetector.PrestartStatusListenerIf;

/**
 * Used to handle all events generated during the whole
 * face liveness detection's prestart and start process.
 */
public interface ViewUpdateEventHandlerIf2 extends LivenessStatusListenerIf, PrestartStatusListenerIf {

    /**
     * Called when SDK initialization success.
     */
    void onInitializeSucc();

    /**
     * Called when SDK initialization fail.
     */
    void onInitializeFail(Throwable exceptionMayCauseFailure);

}

package com.example.uitest;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's telecom service, counting the calls it ended. */
@Implements(TelecomManager.class)
public class RecordingTelecom {

    static int endedCalls;
    /** The call cannot be ended, as when the permission to end calls is missing. */
    static boolean refuses;

    @Implementation
    protected boolean endCall() {
        if (refuses) {
            return false;
        }
        endedCalls++;
        return true;
    }
}

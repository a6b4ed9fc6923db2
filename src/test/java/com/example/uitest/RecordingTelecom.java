package com.example.uitest;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's telecom service, counting the calls it was asked to end. */
@Implements(TelecomManager.class)
public class RecordingTelecom {

    static int endedCalls;

    @Implementation
    protected boolean endCall() {
        endedCalls++;
        return true;
    }
}

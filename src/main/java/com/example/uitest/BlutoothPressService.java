package com.example.uitest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared service that ReceiverPositioningAlarm stops when driving ends; nothing in the app
 * starts it.
 */
public class BlutoothPressService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

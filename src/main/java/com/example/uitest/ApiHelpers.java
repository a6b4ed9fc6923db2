/*
 * Static one-call wrappers forward to framework methods that need a newer API level. They cover
 * creating a notification channel, registering a broadcast receiver with flags, and starting a
 * foreground service with a type. Each overload takes a concrete component type, so the call binds
 * to the method that component inherits.
 */
package com.example.uitest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/*
 * Thin wrappers around framework calls that need a newer API level.
 */
public final class ApiHelpers {

    /**
     * Returns a new channel with the given id, display name and importance. The channel is not
     * registered with any notification manager here.
     */
    public static NotificationChannel createNotificationChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }

    // the following are starightforward convenient methods; no checks take place
    public static Intent registerReceiver(final MainActivity context, final BroadcastReceiver receiver, final IntentFilter filter, final int flags) {
        // Returns what the framework registerReceiver returns: the first sticky intent that
        // matches the filter, or null.
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(final MusicPlayingService context, final BroadcastReceiver receiver, final IntentFilter filter, final int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * Has an empty body and returns at once.
     */
    public static void noop() {
    }

    /**
     * The id, notification and foreground service type pass straight through, so the framework's
     * own rules for these arguments apply unchanged.
     */
    public static void startForeground(final DrivingNotifTtsService context, final int id, final Notification notification, final int foregroundServiceType) {
        context.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(final MusicPlayingService context, final int id, final Notification notification, final int foregroundServiceType) {
        context.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(final VoiceActivateService context, final int id, final Notification notification, final int foregroundServiceType) {
        context.startForeground(id, notification, foregroundServiceType);
    }
}

/*
 * Starts and stops the GPS polling chain run by ReceiverPositioningAlarm. onCreate clears the
 * driving-detection flag and builds the alarm PendingIntent. Each onStartCommand sets the alarm to
 * fire at once, so the receiver runs and reschedules itself. onDestroy cancels that alarm, removes
 * location updates and clears the flag again.
 */
package com.example.uitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class SrvPositioning extends Service {

	private AlarmManager alarmManagerPositioning;
	public PendingIntent pendingIntentPositioning;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Clears any detection state left from an earlier run before polling starts.
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefsEditor.putBoolean("GPSDrivingDetection", false);
		prefsEditor.commit();

		// set the schedule alarm
		alarmManagerPositioning = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// pending intent to fire broadcast receiver
		Intent intentToFire = new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM);
		intentToFire.putExtra(ReceiverPositioningAlarm.COMMAND, ReceiverPositioningAlarm.SENDER_SRV_POSITIONING);
		// Explicit, so the alarm reaches the manifest receiver.
		intentToFire.setClass(this, ReceiverPositioningAlarm.class);

		// Matches the PendingIntent built in ReceiverPositioningAlarm.setAlarm, so cancel in
		// onDestroy also stops alarms the receiver scheduled.
		pendingIntentPositioning = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_IMMUTABLE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// A trigger time of now makes the alarm fire at once and replaces any pending
				// alarm for the same PendingIntent.
				alarmManagerPositioning.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntentPositioning);
			} else {
				alarmManagerPositioning.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntentPositioning);
			}
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			// something went wrong
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {

		// The service cannot be bound; it is only started and stopped.
		return null;
	}

	@Override
	public void onDestroy() {

		// cancel the alarm manager of the pending intent
		alarmManagerPositioning.cancel(pendingIntentPositioning);
		// Removes GPS updates that onReceive may still hold.
		ReceiverPositioningAlarm.stopLocationListener();
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefsEditor.putBoolean("GPSDrivingDetection", false);
		prefsEditor.commit();

	}

}

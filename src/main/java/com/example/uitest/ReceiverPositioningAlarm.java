/*
 * Polls GPS on an alarm, decides from the speed of each fix whether the device is being driven,
 * and switches a "GPSDrivingDetection" preference on or off. When the device counts as driving it
 * may start voice services and speak a notice; when it stops it may stop them and speak another.
 * onReceive stores the context, requests updates and passes the last known fix to gotLocation,
 * then reschedules itself through setAlarm. Fixes from locationListener take the same path. Each
 * new fix goes to registered OnNewLocationListeners, then updates are removed until the next
 * alarm. All state is static, so it carries over between alarm firings, the listener and
 * SrvPositioning.
 */
package com.example.uitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;
import com.pzlapps.bipit.R;

import java.util.ArrayList;

public class ReceiverPositioningAlarm extends BroadcastReceiver {

	// set of constants for identify sender entity of intent
	public static final int SENDER_ACT_DOCUMENT = 0;
	/**
	 * setAlarm and SrvPositioning both put this value under COMMAND in the alarm intent.
	 */
	public static final int SENDER_SRV_POSITIONING = 1;

	/**
	 * Action of the alarm broadcast; both senders also set the explicit class, so delivery does
	 * not depend on the action alone.
	 */
	public static final String ACTION_REFRESH_SCHEDULE_ALARM = "org.mabna.order.ACTION_REFRESH_SCHEDULE_ALARM";
	public static final String COMMAND = "SENDER";

	/**
	 * Set on every onReceive; gotLocation, its delayed checks and setAlarm all read _context, so
	 * they rely on onReceive having run at least once.
	 */
	private static Context _context;
	private static Intent _intent;
	private String provider = LocationManager.GPS_PROVIDER;
	/**
	 * Passed as the minimum time between updates, in milliseconds (5000 ms).
	 */
	public static final int MIN_TIME_REQUEST = 5 * 1000;

	/**
	 * Speed threshold in m/s for the driving branch: 5 until a fast fix is seen, then 3.5, then
	 * back to 5 once a delayed check finds the device slow. A 4 m/s fix therefore counts as
	 * driving only if the device was already moving fast.
	 */
	private static float minSpeed = 5;
	/**
	 * Number of consecutive new fixes above stepped thresholds; a value above 1 means at least two
	 * fast fixes in a row.
	 */
	private static int lastAboveMinSpeedCount = 0;
	private static LocationManager locationManager;
	private static Location currentLocation, prevLocation;

	/**
	 * Delay before a no-movement check runs, 150 000 ms.
	 */
	private static final int NO_MOVEMENT_TIME = 150 * 1000;
	/**
	 * Holds the pending no-movement checks; a fast fix removes all of them, so a check only acts
	 * after 150 s with no fast fix in between.
	 */
	private static Handler cancelVoiceActivationHandler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalUtils.updateConfig(context);
		_context = context;
		_intent = intent;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off nothing runs, including setAlarm, so the alarm chain stops until
		// SrvPositioning fires the alarm again.
		if (locationManager.isProviderEnabled(provider)) {
			locationManager.requestLocationUpdates(provider, // provider type
					MIN_TIME_REQUEST, // refresh time
					5, // refresh distance
					locationListener); // locationListener to manage updates
			// Gives an immediate sample, which may be null or stale; gotLocation ignores null and
			// fixes whose timestamp has already been handled.
			Location gotLoc = locationManager.getLastKnownLocation(provider);
			gotLocation(gotLoc);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			// Read after gotLocation, so a fix that has just switched detection on gives 30 s. The
			// PendingIntent matches the one inside gotLocation, so this alarm replaces any 15 s
			// alarm set there.
			boolean isInDriving = prefs.getBoolean("GPSDrivingDetection", false);
			if (isInDriving)
				setAlarm(30);
			else
				setAlarm(60);
		}
	}

	private static void gotLocation(Location location) {

		// Copies the previous fix before overwriting it, so isLocationNew can compare timestamps;
		// a null fix also becomes the next previous value.
		prevLocation = (currentLocation == null ? null : new Location(currentLocation));
		currentLocation = location;
		if (location != null) {
			if (isLocationNew()) {
				// Thresholds fall as the streak grows: above 5 m/s for the first fix, above 4 for
				// the second, above 3.5 after that, and any slower fix resets to 0. Speeds 6, 4.5
				// and 3.8 give 1, 2 and 3; a following 3.0 gives 0.
				if (lastAboveMinSpeedCount == 0 && currentLocation.getSpeed() > 5)
					lastAboveMinSpeedCount++;
				else if (lastAboveMinSpeedCount == 1 && currentLocation.getSpeed() > 4)
					lastAboveMinSpeedCount++;
				else if (lastAboveMinSpeedCount > 1 && currentLocation.getSpeed() > 3.5)
					lastAboveMinSpeedCount++;
				else {
					lastAboveMinSpeedCount = 0;
				}

				// Age of the fix in seconds. A fast fix 240 s old or older takes the slow branch,
				// because it says nothing about current motion.
				long timeDiffSeconds = (System.currentTimeMillis() - currentLocation.getTime()) / 1000;
				if (currentLocation.getSpeed() > minSpeed && timeDiffSeconds < 240) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
					boolean isInDriving = prefs.getBoolean("GPSDrivingDetection", false);
					// Samples again in 15 s while not yet in driving mode, so a second fast fix
					// can confirm driving sooner.
					if (!isInDriving)
						setAlarm(15);

					TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

					// The voice service starts only if its preference is DRIVING, no activity is
					// in front, no call is active, the music service is not running, and at least
					// two fast fixes came in a row.
					if (SettingsUtil.getVoiceActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING && !MyApplication.isActivityFront()
							&& telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && !MainActivity.isMyServiceRunning(_context, MusicPlayingService.class)
							&& lastAboveMinSpeedCount > 1) {
						Intent i = new Intent(_context, VoiceActivateService.class);
						_context.startService(i);
					}

					boolean manual_driving_mode = prefs.getBoolean("driving_mode", false);
					// Automatic entry into driving mode needs the same two-fix streak and is
					// skipped when driving mode was set by hand.
					if (!isInDriving && !manual_driving_mode && lastAboveMinSpeedCount > 1) {

						if (SettingsUtil.getAutoDrivingNotif(_context)) {
							AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
							// The entry notice is spoken only in normal ringer mode, through
							// DrivingNotifTtsService when googleTTS is set and through
							// MainActivity.textToSpeach otherwise.
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								if (MainActivity.googleTTS) {
									Intent intent = new Intent(_context, DrivingNotifTtsService.class);
									intent.putExtra("text", _context.getString(R.string.bipit_in_driving_mode));
									intent.putExtra("completion", false);
									_context.startService(intent);
								} else {
									MainActivity.textToSpeach(_context.getString(R.string.bipit_in_driving_mode), _context.getApplicationContext(), null, null, null);
								}
							}
						}
						// commit writes synchronously, so the onReceive that called this method
						// reads the new flag when it picks the alarm interval.
						SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
						prefsEditor.putBoolean("GPSDrivingDetection", true);
						prefsEditor.putBoolean("manual_shut_down", false);
						prefsEditor.commit();
					}
					// Movement is confirmed, so every queued no-movement check is dropped.
					cancelVoiceActivationHandler.removeCallbacksAndMessages(null);

					// Lowers the threshold so that speeds between 3.5 and 5 m/s keep the device in
					// the driving branch.
					minSpeed = 3.5f;
				} else {
					boolean manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("driving_mode", false);
					if (!manual_driving_mode) {
						// Each slow fix posts another check, so several may be queued; the first
						// one that finds the device slow clears the rest.
						cancelVoiceActivationHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Reads the newest fix at run time, not the fix that posted this
								// check. No fix at all is no fast fix either.
								if (currentLocation == null || currentLocation.getSpeed() < 5) {
									// Stops the voice and Bluetooth services only if their
									// preference ties them to driving.
									if (SettingsUtil.getVoiceActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING) {
										Intent i = new Intent(_context, VoiceActivateService.class);
										_context.stopService(i);
									}
									if (SettingsUtil.getBluetoothActivationPrefs(_context) == SettingsUtil.ReadingPref.DRIVING) {
										Intent i = new Intent(_context, BlutoothPressService.class);
										_context.stopService(i);
									}

									// Exit is announced only if detection was on, so later slow
									// checks stay silent.
									if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("GPSDrivingDetection", false)) {
										SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
										prefsEditor.putBoolean("GPSDrivingDetection", false);
										prefsEditor.commit();

										// Optional custom text, spoken after the exit notice or on
										// its own when automatic notices are off.
										final String customNotif = SettingsUtil.getCustomDrivingNotif(_context);

										AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
										if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
											// Three ways to chain the custom text after the exit
											// notice: extras for DrivingNotifTtsService, the
											// Vocalizer's onSpeakingDone, or the MediaPlayer
											// completion callback.
											if (SettingsUtil.getAutoDrivingNotif(_context)) {
												if (MainActivity.googleTTS) {
													Intent intent = new Intent(_context, DrivingNotifTtsService.class);
													intent.putExtra("text", _context.getString(R.string.bipit_out_driving_mode));
													if (customNotif != null) {
														intent.putExtra("completion", true);
														intent.putExtra("extra", customNotif);
													} else
														intent.putExtra("completion", false);
													_context.startService(intent);
												} else if (MainActivity.nuance) {
													MainActivity.textToSpeach(_context.getString(R.string.bipit_out_driving_mode), _context.getApplicationContext(),
															new Vocalizer.Listener() {
																@Override
																public void onSpeakingBegin(Vocalizer vocalizer, String s, Object o) {
																}

																@Override
																public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError speechError, Object o) {
																	// After a speech error the custom text is skipped.
																	if (speechError != null) {
																		Log.d("speech error", speechError.getErrorDetail());
																	} else if (customNotif != null) {
																		MainActivity.textToSpeach(customNotif, _context, null, null, null);
																	}
																}
															}, null, null);
												} else {
													MainActivity.textToSpeach(_context.getString(R.string.bipit_out_driving_mode), _context, new MediaPlayer.OnCompletionListener() {
														@Override
														public void onCompletion(MediaPlayer mp) {
															// The player is released before the custom text
															// starts a new one.
															mp.reset();
															mp.release();
															if (customNotif != null)
																MainActivity.textToSpeach(customNotif, _context, null, null, null);
														}
													}, null, null);
												}
											} else {
												if (customNotif != null) {
													if (MainActivity.googleTTS) {
														Intent intent = new Intent(_context, DrivingNotifTtsService.class);
														intent.putExtra("text", customNotif);
														intent.putExtra("completion", false);
														_context.startService(intent);
													} else {
														MainActivity.textToSpeach(customNotif, _context.getApplicationContext(), null, null, null);
													}
												}
											}
										}
									}
									// Resets even when detection was already off, then drops the
									// other queued checks.
									minSpeed = 5;
									cancelVoiceActivationHandler.removeCallbacksAndMessages(null);
								}
							}
						}, NO_MOVEMENT_TIME);
					} else {
						// With manual driving mode on, a slow period only clears the detection
						// flag, without stopping services or speaking.
						cancelVoiceActivationHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (currentLocation == null || currentLocation.getSpeed() < 5) {
									SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
									prefsEditor.putBoolean("GPSDrivingDetection", false);
									prefsEditor.commit();
									minSpeed = 5;
									cancelVoiceActivationHandler.removeCallbacksAndMessages(null);
								}
							}
						}, NO_MOVEMENT_TIME);
					}
				}

				// Listeners get the fix before updates stop, so updates are removed after the
				// first fix with a new timestamp; null or repeated fixes leave the listener
				// registered.
				OnNewLocationReceived(location);
				stopLocationListener();
			}
		}
	}

	/**
	 * True when a fix exists and either no earlier fix was kept or the timestamps differ. For
	 * fixes at t=1000 and then again t=1000, the second returns false.
	 */
	private static boolean isLocationNew() {
		if (currentLocation != null) {
			if (prevLocation == null)
				return true;
			else {
				if (currentLocation.getTime() != prevLocation.getTime())
					return true;
				else
					return false;
			}
		}
		return false;
	}

	/**
	 * Safe to call before any onReceive, since locationManager is null until then.
	 */
	public static void stopLocationListener() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	/**
	 * Exceptions from gotLocation are swallowed here, so a failure in one fix does not reach the
	 * location framework.
	 */
	private static LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			try {
				gotLocation(loc);
			} catch (Exception e) {

			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			try {
				switch (status) {
				case LocationProvider.AVAILABLE:
					break;
				case 3:
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					break;
				case 4:
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Listeners notified of every new location, newest registered first.
	static ArrayList<OnNewLocationListener> arrOnNewLocationListener = new ArrayList<OnNewLocationListener>();

	/**
	 * Duplicates are allowed; a listener added twice is called twice, and each clear call removes
	 * one occurrence.
	 */
	public static void setOnNewLocationListener(OnNewLocationListener listener) {
		arrOnNewLocationListener.add(listener);
	}

	public static void clearOnNewLocationListener(OnNewLocationListener listener) {
		arrOnNewLocationListener.remove(listener);
	}

	/**
	 * Iterates from the end, so the newest listener is called first.
	 */
	private static void OnNewLocationReceived(Location loc) {
		if (arrOnNewLocationListener != null)
			for (int i = arrOnNewLocationListener.size() - 1; i >= 0; i--)
				arrOnNewLocationListener.get(i).onNewLocationReceived(loc);
	}

	/**
	 * Schedules the next onReceive after the given seconds. The PendingIntent has the same action,
	 * class and request code as the one SrvPositioning builds, so the system keeps one alarm, and
	 * each call replaces the last.
	 */
	private static void setAlarm(int seconds) {

		AlarmManager alarmManagerPositioning = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

		// pending intent to fire broadcast receiver
		Intent intentToFire = new Intent(ACTION_REFRESH_SCHEDULE_ALARM);
		intentToFire.putExtra(COMMAND, SENDER_SRV_POSITIONING);
		// Explicit, so the alarm reaches the manifest receiver.
		intentToFire.setClass(_context, ReceiverPositioningAlarm.class);

		PendingIntent pendingIntentPositioning = PendingIntent.getBroadcast(_context, 0, intentToFire, PendingIntent.FLAG_IMMUTABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Exact from API 19 on, where set() may be delayed. ELAPSED_REALTIME_WAKEUP wakes the
			// device; 30 gives elapsedRealtime() + 30000 ms.
			alarmManagerPositioning.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (seconds * 1000), pendingIntentPositioning);
		} else {
			alarmManagerPositioning.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (seconds * 1000), pendingIntentPositioning);
		}

	}

}

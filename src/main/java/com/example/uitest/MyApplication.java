/*
 * Keeps the main activity's visibility in static flags and picks the app locale when the process
 * starts. onCreate stores the SIM country code in preferences, or falls back to the stored code
 * when the SIM reports none. It then applies the language chosen in settings if the user changed
 * it, or Hebrew when the country is il. Configuration changes reapply the locale through
 * LocalUtils.updateConfig.
 */
package com.example.uitest;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class MyApplication extends Application {
	/**
	 * activityVisible is cleared only on destroy, while activityFront is cleared on pause. A
	 * paused activity that is still alive therefore reads as visible but not in front.
	 */
	private static boolean activityVisible=false;
	private static boolean activityFront=false;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static boolean isActivityFront() {
		return activityFront;
	}

	
	
	public static void activityResumed() {
		activityVisible = true;
		activityFront = true;
	}
	public static void activityDestroyed() {
		activityVisible = false; 
	}
	
	public static void activityPaused() {
		activityFront = false;// false now app in bak
	}


    @Override
    public void onCreate() {
		super.onCreate();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String iso = tm.getSimCountryIso();
		// If the SIM gives no country code, the code saved on an earlier start is used instead.
		if (iso != null && !iso.equals("")) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("iso", iso).commit();
		} else {
			iso = PreferenceManager.getDefaultSharedPreferences(this).getString("iso", "");
		}
		
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("language_changed", false)){
			// check new language shall be
			SettingsUtil.AppLanguages local = SettingsUtil.getAppLanguage(getBaseContext());
			// A language outside these three cases leaves the locale unchanged.
			switch (local) {
			case HEBREW:
				LocalUtils.setLocale(new Locale("iw"));
				break;
			case ENGLISH:
				LocalUtils.setLocale(new Locale("en"));
				break;
			case ARABIC:
				LocalUtils.setLocale(new Locale("ar"));
				break;

			default:
				break;
			}
		}else{
			if(iso.equalsIgnoreCase("il")){
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("iw")){
					// do nothing lang already set to hebrew
				}else{
					// set language to hebrew
					LocalUtils.setLocale(new Locale("iw"));
				}
		    }
		}
		// Runs after any setLocale call, so the configuration reflects the locale chosen above.
		LocalUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());
		
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        LocalUtils.updateConfig(this, newConfig);

    }
    

	

}

/*
 * Shows a frame animation while an interstitial ad loads, then opens MainActivity. A 4 s Timer
 * opens MainActivity if no ad event comes first, and the load, fail, open and leave-app callbacks
 * cancel it. interstitialCanceled records that the ad should no longer be shown, either because
 * the timer fired or because the activity was paused. onResume then shows a loaded ad when
 * MainActivity.showAd is set, or continues to MainActivity.
 */
package com.example.uitest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pzlapps.bipit.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity{

	public static final String AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000";	
	public static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	InterstitialAd mInterstitialAd;
	/**
	 * Set by the timer or by onPause; onAdLoaded then skips showing, and onResume moves on to
	 * MainActivity.
	 */
	boolean interstitialCanceled = false;
	boolean userLeftApp=false;
	Timer waitTimer;

	public SplashScreen() {
		LocalUtils.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		final ImageView loadingImageView = (ImageView)findViewById(R.id.loading_animation);
		// Started from a posted runnable so it runs after the view is attached; started directly
		// in onCreate it may not animate.
		final AnimationDrawable frameAnimation =
				(AnimationDrawable) loadingImageView.getDrawable();
		loadingImageView.post(new Runnable() {
			public void run() {
				frameAnimation.start();
			}
		});
		mInterstitialAd=new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(AD_UNIT_ID);
		mInterstitialAd.setAdListener(new InterstitialAdListener());
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitialAd.loadAd(adRequest);
		waitTimer = new Timer();
		// TimerTask runs on the timer's thread, so starting the activity is moved to the UI
		// thread.
		waitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						interstitialCanceled = true;
						Intent i = new Intent(SplashScreen.this,MainActivity.class);
						startActivity(i);
						finish();
					}
				});
			}
		}, 4000);
	}

	private class InterstitialAdListener extends AdListener{
		@Override
		public void onAdLoaded() {
			waitTimer.cancel();
			userLeftApp=false;
			// A loaded ad is shown only if the timer has not fired and showAd is set; if showAd is
			// false, the method goes straight on to MainActivity.
			if (mInterstitialAd.isLoaded() && !interstitialCanceled) {
				FlurryAgent.logEvent("interstitial_ad_shown");
				if(MainActivity.showAd)
					mInterstitialAd.show();
			}
			// The timer may have moved on to MainActivity already.
			if(!MainActivity.showAd && !isFinishing())
			{
				Intent i = new Intent(SplashScreen.this,MainActivity.class);
				startActivity(i);
				finish();
			}
		}	

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			waitTimer.cancel();
			// Skips a second start of MainActivity if the timer has already finished this
			// activity.
			if (isFinishing()) return;
			Intent i = new Intent(SplashScreen.this,MainActivity.class);
			startActivity(i);
			finish();
		}

		@Override
		public void onAdOpened() {
			waitTimer.cancel();
		}

		@Override
		public void onAdLeftApplication() {
			userLeftApp=true;
			waitTimer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// A paused splash, for example under the opened ad, cancels the timer; since a cancelled
		// Timer cannot be rescheduled, onResume decides what happens next.
		interstitialCanceled = true;
		waitTimer.cancel();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the user returns, a loaded ad is shown, or MainActivity is opened if the ad flow
		// was cut short.
		if (mInterstitialAd.isLoaded() && MainActivity.showAd)
			mInterstitialAd.show();
		else if(interstitialCanceled)
		{
			Intent i = new Intent(SplashScreen.this,MainActivity.class);
			startActivity(i);
			finish();
		}
	}
}

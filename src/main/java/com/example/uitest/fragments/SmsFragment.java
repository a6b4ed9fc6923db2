/*
 * Counts down on screen before sending a text message, then hands the number and message to the
 * host through onSendSms. newInstance stores both values in the arguments. onResume starts a Timer
 * that posts one message per second to timerHandler. The handler decrements the number in the
 * progress view and, at zero, calls the host and removes the fragment. Cancelling removes the
 * fragment without calling the host, and a paused fragment resumes counting from the value still
 * shown.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SmsFragment extends Fragment {
	/**
	 * The host does the actual sending; this fragment only delays it and shows the countdown.
	 */
	public interface OnSmsFragment {
		public void onSendSms(String number, String message);
	}

	private OnSmsFragment mCallBack;
	Timer timer = null;
	boolean removed = false;
	private TextView progress;

	public static SmsFragment newInstance(String number, String message) {
		SmsFragment sf = new SmsFragment();

		Bundle args = new Bundle();
		args.putString("number", number);
		args.putString("message", message);
		sf.setArguments(args);

		return sf;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host without OnSmsFragment fails here, and the exception is rethrown with the
			// host's toString() in its message.
			mCallBack = (OnSmsFragment) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sms,
				container, false);
		
		// The font is loaded for every language but applied only inside the Hebrew locale check
		// below.
		Typeface btnFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		
		TextView messageText = (TextView) rootView.findViewById(R.id.sms_message_tv);
		messageText.setText(message);
		TextView sms_in = (TextView) rootView.findViewById(R.id.sms_in);
		
		progress = (TextView) rootView.findViewById(R.id.progress);
		// The starting value comes from SettingsUtil.getTimerValue, and timerHandler reparses this
		// text on every tick.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView seconds = (TextView) rootView.findViewById(R.id.seconds_tv);
		String language = Locale.getDefault().getLanguage();
    	if (language.equals("iw")) {
    		messageText.setTypeface(btnFont);
    		sms_in.setTypeface(btnFont);
    		progress.setTypeface(btnFont);
    		seconds.setTypeface(btnFont);
    	}
				
		ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_sms_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only stops the Timer and removes the fragment; onSendSms is not
				// called.
				timer.cancel();
				getActivity().getSupportFragmentManager().beginTransaction()
							 .remove(SmsFragment.this).commit();
			}
		});
		
    	ImageView bipitIcon = (ImageView) rootView.findViewById(R.id.imageView2);
    	bipitIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
    	
		return rootView;
	}

	@Override
	public void onResume() {
		startTimer();
		removed = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		// The null check lets onPause run safely when no Timer is live; setting the field to null
		// marks the countdown as stopped.
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		removed = true;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every exception in a tick is swallowed. For example, a message handled after the
			// view is gone gets null from getView(), and that tick is simply dropped.
			try{
				TextView progress = (TextView) getView().findViewById(
						R.id.progress);

				int sec = Integer.parseInt(progress.getText().toString());
				sec--;
				if (sec == 0) {
					timer.cancel();
					// Worked example: with a timer value of 3, the ticks show 2 and then 1, and
					// the third tick, about two seconds after resume, sends the message.
					mCallBack.onSendSms(getArguments().getString("number"), getArguments().getString("message"));
					getActivity().getSupportFragmentManager().beginTransaction()
							.remove(SmsFragment.this).commit();
				} else {
					progress.setText(((Integer) sec).toString());
				}
			}
			catch (final Exception e) {}
		};
	};

	private void startTimer() {
		timer = new Timer();
		// Zero delay and a 1000 ms period, so the first decrement comes immediately on resume.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}
	
	
	

}

/*
 * Shows an ongoing call with the contact's name and a running minutes:seconds clock. While the
 * fragment is resumed, mUpdateTimeTask runs on mHandler about once a second and works out the time
 * from the wall clock since mStartTime. When the telephony call state is idle and the seconds part
 * is above zero, it replaces itself with a MessageFragment that reports the call has finished. The
 * hang-up button ends the call through TelecomManager and makes the same swap only when that
 * succeeds. onPause stops the clock updates and sends a headset-plug broadcast with state 0.
 */
package com.example.uitest.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import android.telecom.TelecomManager;
import com.pzlapps.bipit.R;

import java.util.Locale;
import java.util.Timer;

public class CallInProgressFragment extends Fragment {
	Timer timer;
	TextView callTimerTextView;
	/**
	 * Zero means the clock hasn't started; it keeps its value across pause and resume on the same
	 * instance.
	 */
	long mStartTime;
	/**
	 * Bound to the creating thread, so every clock update and view change runs there.
	 */
	private Handler mHandler = new Handler();
	
    public CallInProgressFragment() {
	}

	public static CallInProgressFragment newInstance(String name ) {
        CallInProgressFragment fragment = new CallInProgressFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the main layout of this fragment
    	ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_call_in_progress, container, false);
        Typeface ttfBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
    	callTimerTextView = ((TextView) view.findViewById(R.id.call_timer));
        TextView call_name_in_progress = ((TextView) view.findViewById(R.id.call_name_in_progress));
        // Joins the call_with string and the name argument with a space.
        call_name_in_progress.setText(getString(R.string.call_with) + " " + getArguments().getString("name"));
        if (Locale.getDefault().getLanguage().equals("iw")) {
            // Make text according to selected language
            call_name_in_progress.setTypeface(ttfBold);
            callTimerTextView.setTypeface(ttfBold);
        }
        ImageButton hangup_call_button = (ImageButton) view.findViewById(R.id.hangup_call_button);
        hangup_call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The call screen stays while the call could not be ended.
              if (!disconnectCall()) return;
              // The removal and the add are separate transactions, committed in that order.
              getActivity().getSupportFragmentManager().beginTransaction().remove(CallInProgressFragment.this).commit();
              getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.call_finished), null, true ,false)).commit();
            }
        });
        ImageView close_btn = (ImageView) view.findViewById(R.id.imageView2);
        close_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }
    
    @Override
	public void onResume() {
    	// The clock starts at the first resume and keeps counting from there.
    	if (mStartTime == 0) mStartTime = System.currentTimeMillis();
        // Removing any pending update first keeps repeated resumes from running two update loops;
        // the first update comes 100 ms later.
        mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
		super.onResume();
	}
    
	@Override
	public void onPause() {  
		// Stops the loop so no update touches the activity while paused.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		// Broadcast a headset state change (state 0)
		Intent headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
	    // Only receivers registered at runtime get this broadcast.
	    headsetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
	    headsetIntent.putExtra("state", 0);
	    headsetIntent.putExtra("name", "Headset");
	    // Any exception while sending is ignored, so the pause still completes.
	    try
	    {
	        getActivity().sendOrderedBroadcast(headsetIntent, null);
	    } 
	    catch (Exception e)
	    {
	    }
		super.onPause();
	}

	/**
	 * Ends the current call through the platform's TelecomManager. A failure is printed and
	 * answers false, and the caller then leaves the call screen up.
	 */
	private boolean disconnectCall(){
		try {
			return ((TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE)).endCall(); //End call
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		   public void run() {
		       // Example: 125300 ms gives 125 s, so minutes is 2 and seconds is 5, shown as
		       // "2:05".
		       long millis = System.currentTimeMillis() - mStartTime;
		       int seconds = (int) (millis / 1000);
		       int minutes = seconds / 60;
		       seconds     = seconds % 60;
		       TelephonyManager tm =
		     	        (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	       
		       // With the seconds part at 0, as on the first check 100 ms after the clock starts
		       // or at a whole minute such as 1:00, an idle state does not close the screen.
		       if(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE&&seconds > 0)
		       {
			      	// This branch doesn't post itself again, so the update loop ends here.
			      	getActivity().getSupportFragmentManager().beginTransaction().remove(CallInProgressFragment.this).commit();
			      	getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.call_finished), null, true ,false)).commit();
		       }
		       else
		       {
		    	   // Pads one-digit seconds, so 65 s shows "1:05" and not "1:5".
		    	   if(seconds < 10)
		    	   {
		    		   callTimerTextView.setText(minutes + ":" + "0" + seconds);
		    	   }
				   else
				   {
					   callTimerTextView.setText(minutes + ":" + seconds);
				   }
				   // The delay may drift, but each tick computes the time from mStartTime, so the
				   // shown time doesn't.
				   mHandler.postDelayed(this, 1000);
		       }
		   }
	};
}

/*
 * Shows a recording animation and reports the user's choice to the host. Tapping the animation
 * asks the host to finish recording, and the cancel button asks it to cancel. The host must
 * implement OnRecordingScreenPressed; the fragment keeps no recording state of its own.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pzlapps.bipit.R;

import java.util.Locale;

public class RecordingFragment extends Fragment{
    OnRecordingScreenPressed  mCallBack;



	/**
	 * A host that does not implement OnRecordingScreenPressed makes attach throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnRecordingScreenPressed) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	public interface OnRecordingScreenPressed {
		public void onFinnishRecordingPressed();
		public void onCancelRecordingPressed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_recording, container, false);

		
		 // The image's drawable must be an AnimationDrawable, since it is cast to one below. Its
		 // start is posted to the view, so it runs from the message queue after onCreateView has
		 // returned.
		 ImageView animation = (ImageView) rootView.findViewById(R.id.recording_image_animation);
		 TextView save = (TextView) rootView.findViewById(R.id.imageView2);
		 
		 // Only the "iw" language swaps the save label to the bold font from assets.
		 if(Locale.getDefault().getLanguage().equals("iw")){
		 Typeface myBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		
		
		
		 	save.setTypeface(myBoldFont);
		
	
		
		
		 }
		 
		 
		 
		 
		    // Loading Frame Animation
		    final AnimationDrawable frameAnimation = (AnimationDrawable) animation.getDrawable();
		   
		    // Starting Frame Animation
		    animation.post(new Runnable() {
		        @Override
		        public void run() {
		            frameAnimation.start();
		        }
		    });
		    
		    // Tapping the animation finishes the recording
		    animation.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	mCallBack.onFinnishRecordingPressed();
		        }
		    });

		    
		// Cancel only forwards to the host; this fragment does not remove itself, and that is left
		// to the host.
		ImageButton cancel = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);		
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				mCallBack.onCancelRecordingPressed();
			
			}
		});
		return rootView;
	}

	

	
	
	
	
	

}

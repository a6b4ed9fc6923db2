/*
 * Shows a spoken countdown and then runs a web search for a query. The query arrives in the
 * arguments, is displayed and read aloud, and a Timer posts one message per second to
 * timerHandler, which decrements the number shown in the progress view. When that number reaches
 * zero, the handler opens the search through a view intent, removes the fragment and finishes the
 * host activity. The cancel button instead stops everything and reports onSearchCancelled. The
 * progress text is the only countdown state, so a fragment resumed after onPause continues from
 * the value still on screen.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFragment extends Fragment {
	
	/**
	 * Implemented by the host, which is told that the user dismissed the countdown before the
	 * search ran.
	 */
	public interface OnSearchFragment{
	
		public void onSearchCancelled();
	}
	
	private OnSearchFragment callBack;
	
	/**
	 * Both onAttach overloads cast the host to OnSearchFragment, so a host that does not implement
	 * it fails with ClassCastException when attached.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		callBack = (OnSearchFragment) context;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callBack = (OnSearchFragment) activity;
	}
	
	
	/**
	 * The query is kept in the arguments bundle, not a field, and is read back with getArguments()
	 * by the view, the announcement and the final search.
	 */
	public static SearchFragment newInstance(String query){
		SearchFragment sf = new SearchFragment();
		
		Bundle args = new Bundle();
		args.putString("query", query);
		sf.setArguments(args);
		
		return sf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_search, container, false);
		
		final TextView searchIn = (TextView) rootView.findViewById(R.id.searchIn);
		final TextView progress = (TextView) rootView.findViewById(R.id.progress);
		// The countdown starts from the configured timer value, and timerHandler parses this text
		// as an integer on every tick.
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView seconds = (TextView) rootView.findViewById(R.id.seconds_tv);
		final TextView searchResult = (TextView) rootView.findViewById(R.id.search_result);
		
		searchResult.setText(getArguments().getString("query"));
		
		String language = Locale.getDefault().getLanguage();
    	// Under the Hebrew locale, reported as "iw", the bundled Alef font is applied to all four
    	// text views.
    	if (language.equals("iw")) {
    		Typeface btnFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
    		searchIn.setTypeface(btnFont);
    		progress.setTypeface(btnFont);
    		searchResult.setTypeface(btnFont);
    		seconds.setTypeface(btnFont);
    	}
		
		
		ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						
				// Stops further ticks, then restores the saved stream volume unless nuance is set
				// and stops speech, the same cleanup the other exit paths do.
				timer.cancel();
				if(!MainActivity.nuance){
					AudioManager amanager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
					amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
				getActivity().getSupportFragmentManager().beginTransaction().remove(SearchFragment.this)
				.commit();
				
				callBack.onSearchCancelled();
			}
			
		});
		
		
		// With nuance or googleTTS the announcement gets no completion listener; otherwise a
		// MediaPlayer listener restores the saved volume and releases the player once the phrase
		// has played.
		if(MainActivity.nuance || MainActivity.googleTTS){
			MainActivity.textToSpeach(getString(R.string.search_voice_prefix) + " " + getArguments().getString("query"), getActivity().getApplicationContext(), null , null, null);
		}else{
			MainActivity.textToSpeach(getString(R.string.search_voice_prefix) + " " + getArguments().getString("query"), 
								getActivity().getApplicationContext(),
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										AudioManager amanager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
										amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
										mp.reset();
										mp.release();
										
									}
								},
								null, null);
		}
		
		ImageView bipitIcon = (ImageView) rootView.findViewById(R.id.imageView2);
    	bipitIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
    	
		return rootView;
	}
	
	Timer timer;
	
	@Override
	public void onResume() {
		// A new Timer is created on each resume because onPause cancels the previous one, and a
		// cancelled java.util.Timer cannot schedule again.
		startTimer();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		timer.cancel();
		timer.purge();
		if(!MainActivity.nuance){
			AudioManager amanager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
		}
		MainActivity.stopTTS(getActivity());
		super.onPause();
	}
	
	/**
	 * The TimerTask thread only posts messages; the decrement and all view changes happen here on
	 * the handler's looper thread. Worked example: with a timer value of 5, the first tick is
	 * immediate and shows 4, and the fifth tick, about four seconds later, reaches 0 and starts
	 * the search.
	 */
	public Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			TextView progress = (TextView)SearchFragment.this.getView().findViewById(R.id.progress);
			
			int sec = Integer.parseInt(progress.getText().toString());
			sec--;
			if(sec == 0){
				timer.cancel();
				if(!MainActivity.nuance){
					AudioManager amanager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
					amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
				// Uri.encode escapes spaces and symbols in the query so it survives as the q
				// parameter.
				String url = "http://www.google.com/search?q=" + Uri.encode(getArguments().getString("query"));
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				getActivity().getSupportFragmentManager().beginTransaction().remove(SearchFragment.this).commit();
				getActivity().finish();
			}
			else{
				progress.setText(((Integer)sec).toString());
			}
		};
	};
	
	/**
	 * Zero delay and a 1000 ms period, so the first decrement happens as soon as the fragment
	 * resumes.
	 */
	private void startTimer(){
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}
}

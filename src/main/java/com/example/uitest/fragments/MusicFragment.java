/*
 * Shows a "now playing" screen in one of two modes picked by the "web" argument. In web mode it
 * speaks the chosen title, counts down once a second in the progress view and then opens the video
 * for "videoId" and finishes the activity. In list mode it saves the song list to default shared
 * preferences, starts MusicPlayingService at a track index and lets forward and back buttons
 * restart the service at another index. The host activity must implement OnMusicFragment, which is
 * told when playback starts and when the screen is closed.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.MusicPlayingService;
import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFragment extends Fragment {
	/**
	 * Callbacks to the host: onMusicPlayed fires after list playback is started in onResume, and
	 * onClosedMusic fires after the cancel button removes this fragment.
	 */
	public interface OnMusicFragment {
		public void onMusicPlayed();
		public void onClosedMusic();
	}
	
	/**
	 * Set in onAttach by casting the host, so a host that does not implement OnMusicFragment fails
	 * there with a ClassCastException.
	 */
	private OnMusicFragment callBack; 
	/**
	 * Created only by startTimer in web mode, then cancelled by onPause, by the cancel button or
	 * by the handler when the count reaches zero.
	 */
	Timer timer;
	private String titleString;
	/**
	 * Index into the song and title lists; reloaded from the "track" preference before each button
	 * action rather than kept across clicks.
	 */
	private int track_number = 0;
	
	public MusicFragment() {
        // Required empty public constructor
    }
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callBack = (OnMusicFragment) context;
    }
	
	/**
	 * Older Activity overload of onAttach; both overloads store the same host, so whichever runs
	 * last leaves the same value.
	 */
	@Override  
    public void onAttach(Activity activity) {  
			super.onAttach(activity);  
			callBack = (OnMusicFragment) activity;
    }
	
	/**
	 * Nullable values are only put into the bundle when present, so readers get null back from
	 * getString or getStringArrayList for any that were left out.
	 */
	public static MusicFragment newInstance(ArrayList<String> songFileName,
			ArrayList<String> songTitle,
			String musicName,
			String currentSongPlaying,
			String videoId,
			boolean fromWeb,
			boolean isMusicPaying) {
		MusicFragment fragment = new MusicFragment();
		Bundle args = new Bundle();
        args.putString("title", musicName);
        args.putBoolean("web", fromWeb);
        args.putBoolean("playing", isMusicPaying);
        if(currentSongPlaying != null)
        	args.putString("song_title", currentSongPlaying);
        if(songFileName != null)
        	args.putStringArrayList("list", songFileName);
        if(songTitle != null)
        	args.putStringArrayList("title_list", songTitle);
        if(videoId != null)
       	 	args.putString("videoId", videoId);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView;
		// Declared final so the cancel listener below can capture it.
		final boolean fromWeb = getArguments().getBoolean("web");
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_music, container, false);
		
		TextView playIn = (TextView) rootView.findViewById(R.id.playIn);
		TextView progress = (TextView) rootView.findViewById(R.id.progress);
		// read timer value from shared preferences and set the timer view 
		progress.setText(SettingsUtil.getTimerValue(getActivity()));
		TextView play = (TextView) rootView.findViewById(R.id.music_playing);
		TextView seconds = (TextView) rootView.findViewById(R.id.seconds_tv);
		// Java reports Hebrew as the legacy code "iw", so this branch loads the bundled Alef fonts
		// only for a Hebrew locale.
		if (Locale.getDefault().getLanguage().equals("iw")) {
			Typeface plainBoldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
        	Typeface plainRegularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
        	playIn.setTypeface(plainBoldTypeface);
        	play.setTypeface(plainRegularTypeface);
        	progress.setTypeface(plainBoldTypeface);
        	seconds.setTypeface(plainBoldTypeface);
		}
		
		final TextView musicTitle = (TextView) rootView.findViewById(R.id.music_song_title);
		final SharedPreferences preferences;
		if(fromWeb) {
			play.setText(getArguments().getString("title"));
		}
		else {
			
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String lastMusicPlayed = preferences.getString("last_played", null);
			// A new collection title replaces the stored lists and leaves track_number at 0; the
			// same title as last time keeps the stored lists and resumes from the saved "track"
			// index.
			if(lastMusicPlayed == null || !lastMusicPlayed.equals(getArguments().getString("title"))) {
				SharedPreferences.Editor editor = preferences.edit();
				// save last music played (use to return it if the user want to continue playing it)
				editor.putString("last_played", getArguments().getString("title"));
				// save list of music
				String musicList = MainActivity.setSongsToString(getArguments().getStringArrayList("list"));
				editor.putString("music_list", musicList);
				// save song title list
				String musicTitleList = MainActivity.setSongsToString(getArguments().getStringArrayList("title_list"));
				editor.putString("music_title_list", musicTitleList);
				// commit writes synchronously, so the button handlers below read the lists just
				// stored.
				editor.commit();
			}
			else {
				track_number = preferences.getInt("track", 0);
			}
			
			progress.setVisibility(View.GONE);
			seconds.setVisibility(View.GONE);
			playIn.setText(getString(R.string.enjoy_listenning));
			play.setText(getString(R.string.playing) + " " + 
						 getArguments().getString("title"));
			// An explicit "song_title" argument wins; otherwise the title at track_number is
			// shown, which needs "title_list" to hold at least track_number + 1 entries.
			String song = null;
			if(getArguments().getString("song_title")!= null)
				song = getArguments().getString("song_title");
			else 
				song = getArguments().getStringArrayList("title_list").get(track_number);
			titleString = song;
			musicTitle.setText(song); 
			ImageButton forward = (ImageButton) rootView.findViewById(R.id.music_forward_button);
			forward.setVisibility(View.VISIBLE);
			forward.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Plays the stored "track" index as is, while the back button subtracts two,
					// so the two buttons move in opposite directions from the same stored value.
					track_number = preferences.getInt("track", 0);
					ArrayList<String> musicList = MainActivity.getSongs(preferences.getString("music_list", null));
					// With a five-song list, a stored index of 3 restarts the service at track 3,
					// and a stored index of 5 plays nothing and only sets track_number to 4.
					if(track_number < musicList.size()) {
						// The running service is stopped first so the new start intent begins a
						// fresh playback of the chosen track.
						Intent stopService = new Intent(getActivity(), MusicPlayingService.class);
						getActivity().stopService(stopService);
						Intent intent = new Intent(
								getActivity().getApplicationContext(),
								MusicPlayingService.class);
						intent.putExtra(MusicPlayingService.START_PLAY, true);
						intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, musicList);
						intent.putExtra("track", track_number);
						intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
						getActivity().startService(intent);
						ArrayList<String> musicTitleList = MainActivity.getSongs(preferences.getString("music_title_list", null));
						musicTitle.setText(musicTitleList.get(track_number));
						// Writes to the activity's own preference file, which is separate from the
						// default preferences that hold the lists and the index.
						SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putString("currentSongPlayingMusic", musicTitleList.get(track_number));
						editor.commit();
					}
					else 
						track_number = musicList.size() - 1;
							
				}
			});
			ImageButton backward = (ImageButton) rootView.findViewById(R.id.music_back_button);
			backward.setVisibility(View.VISIBLE);
			backward.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					track_number = preferences.getInt("track", 0);
					// A stored index of 5 restarts playback at track 3; a stored index of 1 gives
					// -1, so nothing plays and track_number is reset to 0.
					track_number = track_number - 2; 
					ArrayList<String> musicList = MainActivity.getSongs(preferences.getString("music_list", null));
					if(track_number >= 0) {
						Intent stopService = new Intent(getActivity(), MusicPlayingService.class);
						getActivity().stopService(stopService);
						Intent intent = new Intent(
								getActivity().getApplicationContext(),
								MusicPlayingService.class);
						intent.putExtra(MusicPlayingService.START_PLAY, true);
						intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, musicList);
						intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
						intent.putExtra("track", track_number);
						getActivity().startService(intent);
						ArrayList<String> musicTitleList = MainActivity.getSongs(preferences.getString("music_title_list", null));
						musicTitle.setText(musicTitleList.get(track_number));
						SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putString("currentPlayingMusic", getArguments().getString("title"));
						editor.putString("currentSongPlayingMusic", musicTitleList.get(track_number));
						editor.commit();
					}
					else 
						track_number = 0;
				}
			});

			
			
		}

		
		// Ends whichever mode is active: web mode stops the countdown, restores the saved stream
		// volume unless MainActivity.nuance is set and stops speech, while list mode stops the
		// playing service.
		ImageButton cancelRecording = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelRecording.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fromWeb) {
					timer.cancel();
					if(!MainActivity.nuance) {
		    			AudioManager amanager=(AudioManager)getActivity().getSystemService(
			                    Context.AUDIO_SERVICE);
						amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
					}
					MainActivity.stopTTS(getActivity());
				}
				else {
					Intent stopService = new Intent(getActivity().getApplicationContext(), MusicPlayingService.class);
					getActivity().stopService(stopService);
				}
				// The fragment is removed before the host is notified through onClosedMusic.
				getActivity().getSupportFragmentManager().beginTransaction().remove(MusicFragment.this).commit();
				callBack.onClosedMusic();
			}
		});
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.imageView2); 
		icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so in web mode a new timer and a new spoken prompt start each time
		// the fragment comes back to the foreground.
		if(getArguments().getBoolean("web")){
			// The generic play-all title has no single video to open, so the screen is replaced by
			// a prompt asking the user to name the music, and no timer is started.
			if(getArguments().get("title").equals(getActivity().getString(R.string.play_all_music))) {
				getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.root_layout,
						MessageFragment.newInstance(
								getString(R.string.please_say_music_to_play),
								null,
								true, 
								false)).commit();
				return;
			}
			startTimer();
			// Only in this case does the completion listener restore the saved stream volume and
			// release the MediaPlayer after speaking.
			if(!MainActivity.nuance && !MainActivity.googleTTS) {
				MainActivity.textToSpeach(getString(R.string.playing_voice) + " " + getArguments().getString("title"), getActivity().getApplicationContext(), new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
		    			AudioManager amanager=(AudioManager)getActivity().getSystemService(
			                    Context.AUDIO_SERVICE);
						amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
						mp.reset();
						mp.release();
					}
				}, null, null);
			}
			else {
				MainActivity.textToSpeach(getString(R.string.playing_voice) + " " + getArguments().getString("title"), getActivity().getApplicationContext(), null, null, null);

			}
		}
		else {
			// A true "playing" argument means playback is already running, so the service is not
			// started again and the host is not told.
			if(getArguments().getBoolean("playing")) {
				return;
			}
			Intent intent = new Intent(
					getActivity().getApplicationContext(),
					MusicPlayingService.class);
			intent.putExtra(MusicPlayingService.START_PLAY, true);
			intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY,
					getArguments().getStringArrayList("list"));
			intent.putExtra("track", track_number);
			intent.putExtra(MusicPlayingService.MUSIC_TITLE, getArguments().getString("title"));
			getActivity().startService(intent);
			// Records what is playing in the activity's preference file, using the same keys the
			// forward and back buttons update.
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("currentPlayingMusic", getArguments().getString("title"));
			editor.putString("currentSongPlayingMusic", getArguments().getStringArrayList("title_list").get(track_number));
			editor.commit();
			// Each list playback started here adds two to the shared counter in MainActivity.
			MainActivity.numOfAdDisplayAcions = MainActivity.numOfAdDisplayAcions + 2;
			callBack.onMusicPlayed();
		}
	}
	
	@Override
	public void onPause() {
		// Only web mode holds a timer; when onResume returned early without one, the null check
		// leaves volume and speech alone.
		if(getArguments().getBoolean("web")){
			if(timer != null) {
				timer.cancel();
				timer.purge();
				if(!MainActivity.nuance) {
	    			AudioManager amanager=(AudioManager)getActivity().getSystemService(
		                    Context.AUDIO_SERVICE);
					amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
				}
				MainActivity.stopTTS(getActivity());
			} 
		}
		super.onPause();
	}
	
	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * fragment, so ticks posted from the Timer's background thread are handled there, where views
	 * can be updated when that is the main thread.
	 */
	public Handler timerHandler = new Handler() {
		 
	    @SuppressWarnings("deprecation")
		@Override
	    public void handleMessage(Message msg) {
	    	
	    	try {
		    	TextView textView = (TextView) getView().findViewById(R.id.progress);
		    	// The remaining seconds live only in the progress view's text, so a missing view
		    	// or non-numeric text throws and the tick is silently dropped by the empty catch.
		    	int neededTime = (Integer.parseInt(textView.getText().toString()));
		    	
		    	neededTime = neededTime - 1;
		        
		    	// if needed time is 0  
		        if(neededTime == 0){
	    			timer.cancel();
	    			if(!MainActivity.nuance) {
		    			AudioManager amanager=(AudioManager)getActivity().getSystemService(
			                    Context.AUDIO_SERVICE);
						amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
	    			}
					MainActivity.stopTTS(getActivity());
					// open the video
					String url = "http://www.youtube.com/watch?v=" + getArguments().getString("videoId");
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The video is opened with a generic ACTION_VIEW intent, after which this
					// fragment is removed and the whole activity is finished.
					startActivity(i);
	    			getActivity().getSupportFragmentManager().beginTransaction().remove(MusicFragment.this).commit();
	        		getActivity().finish();
		        }
		        else{
		        	textView.setText(((Integer) neededTime).toString()); 
		        }
	    	}
	    	catch (Exception e) {
			}
	    }
	};
	
	/**
	 * Each call replaces the timer field with a new Timer that fires at once and then every 1000
	 * ms at a fixed rate.
	 */
	private void startTimer() {
        //set a new Timer
        timer = new Timer();
 
        //schedule the timer, to wake up every 1 second
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() 
            {
               // Only posts a message, so all view work happens in timerHandler rather than on the
               // Timer thread.
               timerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }	
	
}

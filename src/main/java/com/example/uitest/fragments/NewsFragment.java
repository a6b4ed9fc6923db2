/*
 * Plays a single audio stream through MusicPlayingService as soon as the view is created, and
 * records in the activity's private preferences what is playing. It also offers buttons to stop
 * playback or open a website. onCreateView starts the service, and the cancel button stops the
 * same service and removes the fragment.
 */
package com.example.uitest.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.example.uitest.MusicPlayingService;
import com.pzlapps.bipit.R;

import java.util.ArrayList;

public class NewsFragment extends Fragment{

	
	public static NewsFragment  newInstance() {
		NewsFragment  myFragment = new NewsFragment ();
	
		return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A one-item playlist. The service gets it with track index 0 and a fixed title, so it
		// starts with this entry.
		ArrayList<String> stringList=new ArrayList<String>();
		stringList.add("http://kolfix.israelhayom.co.il/webreader.audio/israelhayom-news_n_sivan.mp3");
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_news, container, false);
		Intent intent = new Intent(getActivity().getApplicationContext(),
				MusicPlayingService.class);
		intent.putExtra(MusicPlayingService.START_PLAY, true);
		intent.putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, stringList);
		intent.putExtra("track", 0);
		intent.putExtra(MusicPlayingService.MUSIC_TITLE,"מבזקי חדשות ישראל היום");
		// Every onCreateView call sends a new start intent, so a recreated view starts playback
		// again.
		getActivity().startService(intent);
		// getPreferences uses a file private to the host activity, so only code reading that
		// activity's preferences sees this key. commit writes it synchronously.
		SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("currentPlayingMusic", "מבזקים");
		editor.commit();
		ImageButton cancel = (ImageButton) rootView
				.findViewById(R.id.cancel_recording_button);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent names only the service class, which is enough for stopService to stop
				// it.
				Intent intent = new Intent(getActivity().getApplicationContext(),
						MusicPlayingService.class);
				getActivity().stopService(intent);
				getActivity().getSupportFragmentManager().beginTransaction().remove(NewsFragment.this).commit();
			}
		});
		
		ImageButton news = (ImageButton) rootView
				.findViewById(R.id.link_to_news_website);
		news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.israelhayom.co.il"));
				startActivity(intent);
			}
		});
		ImageView unsave = (ImageView) rootView.findViewById(R.id.imageView2);
		unsave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
			}
		});
		return rootView;
	}

	

	@Override
	public void onResume() {
		
		super.onResume();
	}
}

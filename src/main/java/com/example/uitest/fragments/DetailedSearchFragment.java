/*
 * Shows one place search result, passed in as a serializable map, with actions to search the query
 * on the web, call the place's phone or navigate to its coordinates. newInstance stores the map
 * and the chosen navigation preference as an ordinal. onCreateView reads the map back, fills three
 * text views and wires each button, and navigate picks the navigation intent from the stored
 * preference. The map must carry query, name, address and phone values, plus Double values under
 * longitue and latitude. The web search and call actions remove this fragment and finish the host
 * activity after launching their intent.
 */
package com.example.uitest.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.example.uitest.enums.NavigationPrefs;
import com.pzlapps.bipit.R;

import java.util.HashMap;
import java.util.Locale;

public class DetailedSearchFragment extends Fragment {

	/**
	 * The pref ordinal is decoded with NavigationPrefs.values() in navigate, so the enum order
	 * must match when it is read.
	 */
	public static DetailedSearchFragment newInstance(
			HashMap<String, Object> result,
			NavigationPrefs currentNavPref) {
		DetailedSearchFragment searchFragment = new DetailedSearchFragment();
		Bundle b = new Bundle();
		b.putSerializable("result", result);
		b.putInt("pref", currentNavPref.ordinal());
		searchFragment.setArguments(b);
		return searchFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final HashMap<String, Object> resultHashMap = (HashMap<String, Object>)getArguments().getSerializable("result");
		// Increments the shared static counter MainActivity.numOfAdDisplayAcions each time the
		// view is created, including on recreation.
		MainActivity.numOfAdDisplayAcions++;

		ViewGroup fragmentView = (ViewGroup) inflater.inflate( R.layout.fragment_detailed_search,
				container, false);
		Typeface alef_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		Typeface alef_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");

		
		TextView tv = (TextView)fragmentView.findViewById(R.id.search_result);
		// toString() is called on each value, so a missing query, name or address key throws here
		// instead of showing blank text.
		tv.setText(resultHashMap.get("query").toString());
		
		TextView tv2 = (TextView)fragmentView.findViewById(R.id.search_result_place_name);
		tv2.setText(resultHashMap.get("name").toString());
		
		TextView tv3 = (TextView)fragmentView.findViewById(R.id.search_result_place_address);
		tv3.setText(resultHashMap.get("address").toString());
		
		if (Locale.getDefault().getLanguage().equals("iw"))
		{
			tv.setTypeface(alef_bold);
			tv2.setTypeface(alef_regular);
			tv3.setTypeface(alef_regular);
		}
		
		
		ImageButton cancelSearchBtn = (ImageButton)fragmentView.findViewById(R.id.cancel_recording_button);
		cancelSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel only removes the fragment; the activity stays open.
				getActivity().getSupportFragmentManager().beginTransaction().remove(DetailedSearchFragment.this).commit();
				
			}
		});
		
		ImageButton searchBrowserBtn = (ImageButton)fragmentView.findViewById(R.id.search_browser_btn);
		searchBrowserBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uri.encode escapes the query, so "coffee shop" becomes "coffee%20shop" in the
				// search URL.
				String url = "http://www.google.com/search?q=" + Uri.encode(resultHashMap.get("query").toString());

	            Intent i = new Intent(Intent.ACTION_VIEW,
	                     Uri.parse(url));

	            startActivity(i);
	            getActivity().getSupportFragmentManager().beginTransaction().remove(DetailedSearchFragment.this).commit();
	            getActivity().finish();
			}
		});
		
		ImageButton callBtn = (ImageButton)fragmentView.findViewById(R.id.search_call_btn);
		callBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// As in the contact list, the speaker flag is set only from the user's setting and
				// only to true.
				if (SettingsUtil.should_turn_speaker_on(getActivity()))
				{
					MainActivity.shouldTurnSpeakerOn = true;
				}
				String phoneUri = "tel:" + resultHashMap.get("phone").toString().trim(); 
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
				MainActivity.manulayCancelVoiceCommadActivation = true;
				// Without CALL_PHONE the dialog is shown and the method returns before the
				// fragment is removed or the activity finished.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CALL_PHONE)
						!= PackageManager.PERMISSION_GRANTED)
				{
					MainActivity.showMissingPermissionDialog(DetailedSearchFragment.this.getActivity(), getString(R.string.action_phone_call));
					// The activity stays open under the dialog.
					return;
				}
				else
				{
					startActivity(callIntent);
				}
					
				// The fragment is removed and the activity finished once the call is started.
				getActivity().getSupportFragmentManager().beginTransaction().remove(DetailedSearchFragment.this).commit();
				getActivity().finish();
			}
		});
		
		ImageButton navBtn = (ImageButton)fragmentView.findViewById(R.id.search_nav_btn);
		navBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both Doubles are unboxed into navigate's double parameters, longitue first and
				// then latitude, so both keys must be present.
				navigate((Double)resultHashMap.get("longitue"), (Double)resultHashMap.get("latitude"));
				getActivity().getSupportFragmentManager().beginTransaction().remove(DetailedSearchFragment.this).commit();
			}
		});
		
		ImageView img = (ImageView)fragmentView.findViewById(R.id.imageView2);
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	private void navigate(double longitue, double latitude) {


		if (NavigationPrefs.values()[getArguments().getInt("pref")] == NavigationPrefs.NAV_WAZE) {
			try
			{
			    String url = "waze://?ll=" + latitude + "," + longitue + "&navigate=yes";
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity( intent );
			    getActivity().finish();
			}
			catch ( ActivityNotFoundException ex  )
			{
			    // startActivity throws ActivityNotFoundException when nothing handles the waze
			    // scheme; the store page for com.waze is then opened and the activity is not
			    // finished.
			    Intent intent = 
			       new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
			    startActivity(intent);
			}
		}
		else // Google Maps is selected
		{
			// Any other preference uses the google.navigation scheme with the same
			// latitude,longitue order, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
			Intent navigation = new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + latitude + ","
							+ longitue));
			navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(navigation);
			getActivity().finish();
		}

	}

}

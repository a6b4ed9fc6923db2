/*
 * Lets the user pick one of a contact's phone numbers, then either places a call or hands the
 * number on for a message, depending on the state passed to newInstance. newInstance packs the
 * number map, the contact name, an optional photo URI string and a MainActivity.State ordinal into
 * the arguments. onCreateView turns the map into list rows and shows the name and photo, and
 * onListItemClick acts on the chosen row. The host must implement
 * ContactSelectionListFragment.OnContactListClicked, which receives both the record-again and the
 * record-message calls.
 */
package com.example.uitest.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.example.uitest.ImageHelper;
import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PhoneSelectionFragment extends ListFragment {
	private ContactSelectionListFragment.OnContactListClicked mCallBack;

	/**
	 * The host cast happens here, so a host without OnContactListClicked turns attach into a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (ContactSelectionListFragment.OnContactListClicked) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	
	
	
	public static PhoneSelectionFragment newInstance(HashMap<String, String> phones, String name, String contactPhoto, MainActivity.State state) {
		PhoneSelectionFragment myFragment = new PhoneSelectionFragment();

		Bundle args = new Bundle();
		args.putSerializable("phones", phones);	
		args.putString("name",name);
		// Stored with putSerializable but read back with getString, which works because the stored
		// value is a String. A null photo stays null and skips the photo step.
		args.putSerializable("image", contactPhoto);
		// The state is kept as its ordinal and turned back with MainActivity.State.values() in
		// onListItemClick.
		args.putInt("state", state.ordinal());
		myFragment.setArguments(args);

		return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_phone_selection, container, false);
		Typeface myBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		Typeface myRegFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
		TextView headging = (TextView) rootView.findViewById(R.id.phone_selection_headline);
		TextView name = (TextView) rootView.findViewById(R.id.contact_name);
		name.setText(getArguments().getString("name"));
		if (Locale.getDefault().getLanguage().equals("iw")) {
			headging.setTypeface(myRegFont);
			name.setTypeface(myBoldFont);

		}
		String image_path = getArguments().getString("image");
		if(image_path!=null){
			ImageView contactPhoto = (ImageView) rootView.findViewById(R.id.conact_photo);
			Uri image = Uri.parse(image_path);
			
			// A photo that cannot be read only prints the stack trace and leaves the layout's
			// default image.
			try {
				contactPhoto.setImageBitmap(ImageHelper.getRoundedCornerBitmap(
					MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), image), 50));
	
		
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int[] views = new int[]{R.id.contact_cell_name, R.id.contact_cell_phone};
		String[] keys = new String[]{"ContactName", "ContactPhone"};

		@SuppressWarnings("unchecked")
		HashMap<String, String> phones = (HashMap<String, String>) getArguments().getSerializable("phones");
		List<HashMap<String, String>> phonesList = new ArrayList<HashMap<String,String>>();
		
		// Each map entry becomes one row: the key fills the phone cell and its value the name
		// cell. Rows follow HashMap iteration order, not the order in which the caller added
		// numbers.
		Iterator<String> it = phones.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ContactPhone", key);
			map.put("ContactName", phones.get(key));
			phonesList.add(map);
		}

		ImageButton cancel = (ImageButton) rootView
				.findViewById(R.id.recordImageButtonContactList);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The fragment is removed before the host is asked to record again.
				getActivity().getSupportFragmentManager().beginTransaction().remove(PhoneSelectionFragment.this).commit();
				mCallBack.onRecordAgainPressed();
			}
		});

		
		setListAdapter(new SimpleAdapter(getActivity(), phonesList,
				R.layout.contact_cell, keys, views){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A row is inflated only when no recycled view is given. super.getView then binds
				// the ContactName and ContactPhone values into that same view, so the layout
				// changes made here stay on the row.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.contact_cell,null);
				}

				TextView name = (TextView) convertView.findViewById(R.id.contact_cell_name);
				TextView phone = (TextView) convertView.findViewById(R.id.contact_cell_phone);
				ImageView contactPic = (ImageView) convertView.findViewById(R.id.contact_table_image);
				// In every row the picture is hidden and both texts are pinned to the parent's
				// right edge.
				contactPic.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) name.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				name.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) phone.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				phone.setLayoutParams(params);

				if(Locale.getDefault().getLanguage().equals("iw")){
					Typeface myBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
					Typeface myRegFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
					name.setTypeface(myBoldFont);
					phone.setTypeface(myRegFont);
				}
				return ( super.getView(position, convertView, parent) );

			}

		});
		return rootView;
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// A null row view is replaced by a freshly inflated cell, whose phone text is then
		// whatever the layout holds.
		if(v == null){
			
			v = getActivity().getLayoutInflater().inflate(R.layout.contact_cell, null);
		}
		TextView phone = (TextView) v.findViewById(R.id.contact_cell_phone);
		if(MainActivity.State.values()[getArguments().getInt("state")] == MainActivity.State.STATE_CALL){
			
			if(SettingsUtil.should_turn_speaker_on(getActivity())){
				MainActivity.shouldTurnSpeakerOn = true;
			}
			
			// The row text is trimmed, so " 5551234 " becomes "tel:5551234".
			String uri = "tel:" + phone.getText().toString().trim() ;
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			MainActivity.manulayCancelVoiceCommadActivation = true;
			// Without CALL_PHONE permission no call starts and a dialog is shown instead. The code
			// after this branch still saves the number and finishes the activity.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
				MainActivity.showMissingPermissionDialog(getActivity(), getString(R.string.action_phone_call));
			}else{
				startActivity(intent);
			}

		}else{
			// In any other state the trimmed number goes to the host for recording a message.
			mCallBack.recordMessage(phone.getText().toString().trim());
		}
	
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The trimmed contact name is the key, so picking another number for the same name
		// overwrites the saved one. This runs for calls and messages alike.
		editor.putString(getArguments().getString("name").trim(), phone.getText().toString().trim());
		editor.commit();
		Toast.makeText(getActivity(), getString(R.string.phone_favourites_saved), Toast.LENGTH_LONG).show();
		// The activity is finished before the fragment removal is committed.
		getActivity().finish();

		getActivity().getSupportFragmentManager().beginTransaction().remove(PhoneSelectionFragment.this).commit();
		super.onListItemClick(l, v, position, id);
	}
}

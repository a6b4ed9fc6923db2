/*
 * Shows a list of contacts, passed in as flat name, phone and photo triples. When one is tapped it
 * either places a call or hands the number to the host activity for recording, depending on the
 * state given at creation. newInstance packs the list and the state ordinal into the arguments,
 * and onCreateView turns each triple into a row map that a SimpleAdapter and its ViewBinder bind
 * to the contact_cell layout. onListItemClick reads the number back from the tapped row's phone
 * view, adds it to the favourites_contacts string set in default shared preferences and removes
 * the fragment. The host must implement OnContactListClicked, which is captured in onAttach and
 * called by both buttons and by non-call taps.
 */
package com.example.uitest.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ContactSelectionListFragment extends ListFragment {

	/**
	 * Set in onAttach; the two buttons and non-call row taps report through it, so it must be set
	 * before any click.
	 */
	private OnContactListClicked mCallBack;
	
	// Container Activity must implement this interface
    public interface OnContactListClicked {
        public void onCloseConatacts();
        public void recordMessage(String phoneNumber);
		public void onRecordAgainPressed();
    }
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail as soon as the fragment
            // attaches, not on the first click.
            mCallBack = (OnContactListClicked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
	
	/**
	 * The state is stored as its ordinal and decoded with State.values(), so the enum order must
	 * stay the same between writing and reading; the list must hold three entries per contact.
	 */
	public static ContactSelectionListFragment newInstance(ArrayList<String> contactsInfo, MainActivity.State state){
		ContactSelectionListFragment contactsListFragment = new ContactSelectionListFragment();
		Bundle b = new  Bundle();
		b.putStringArrayList("contacts", contactsInfo);
		b.putInt("state", state.ordinal()); 
		contactsListFragment.setArguments(b);
		return contactsListFragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup fragmentView = (ViewGroup) inflater.inflate( R.layout.fragmentlist_contact_selection,
				container, false);
		
		Typeface alef_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		
		TextView tv = (TextView)fragmentView.findViewById(R.id.contact_table_headline);
		// "iw" is Java's language code for Hebrew; only then is the bundled bold font applied to
		// the headline.
		if (Locale.getDefault().getLanguage().equals("iw"))
			tv.setTypeface(alef_bold);
		
		// Using contact_cell as custom layout for ListView's row
		int[] cellViewIds = new int[] { R.id.contact_table_image, R.id.contact_cell_name,R.id.contact_cell_phone };
		// The item map's keys, in the order of the 'cellViewIds' array
		String[] cellMapKeys = new String[] { "ContactPhoto", "ContactName" ,"ContactPhone"};
		// The layout-items list
		ArrayList<HashMap<String,Object>> listItems = new ArrayList<HashMap<String,Object>>();

		ArrayList<String> contactsInfo = getArguments().getStringArrayList("contacts");
		
		// Each contact takes three entries: name, phone and photo URI
		for (int i = 0; i < contactsInfo.size();i+=3){
			// For example six entries give two rows, built at i = 0 and i = 3; a size that is not
			// a multiple of three makes get(i+1) or get(i+2) run past the end.
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(cellMapKeys[1],contactsInfo.get(i));
			item.put(cellMapKeys[2],contactsInfo.get(i+1));
			String photoURI = contactsInfo.get(i+2);
			// The literal string "null" marks a contact with no photo, and the bundled
			// contact_icon drawable is used instead.
			if (photoURI.equals("null"))
			{
				item.put( cellMapKeys[0],  BitmapFactory.decodeResource(
						getResources(),
			            R.drawable.contact_icon));
			}
			else
			{
				Uri myUri = Uri.parse(photoURI);
				Bitmap bitmap;
				// If the photo cannot be read the exception is only printed and the row is added
				// without a ContactPhoto entry.
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), myUri);
					item.put( cellMapKeys[0],  ImageHelper.getRoundedCornerBitmap(bitmap, 400));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			listItems.add(item);
		}
		ImageButton recordAgainBtn = (ImageButton)fragmentView.findViewById(R.id.recordImageButtonContactList);
		recordAgainBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The fragment removes itself first, then tells the host to record again.
				getActivity().getSupportFragmentManager().beginTransaction().remove(ContactSelectionListFragment.this).commit();
				
				mCallBack.onRecordAgainPressed();
			}
		});
		
		ImageButton closeContactTableBtn = (ImageButton)fragmentView.findViewById(R.id.close_contact_table_btn);
		closeContactTableBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getActivity().getSupportFragmentManager().beginTransaction().remove(ContactSelectionListFragment.this).commit();
				
				mCallBack.onCloseConatacts();
			}
		});
		
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,
				R.layout.contact_cell, cellMapKeys, cellViewIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new contact_cell is inflated only when no recycled row is offered;
				// super.getView then fills the fields through the ViewBinder below.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.contact_cell, null);
				}
				TextView txtName = (TextView) convertView.findViewById(R.id.contact_cell_name);
				TextView txtPhone = (TextView) convertView.findViewById(R.id.contact_cell_phone);
				Typeface alef_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
				Typeface alef_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
				// The fonts are applied again for each row, only when the default language is
				// "iw".
				if (Locale.getDefault().getLanguage().equals("iw")) {
					txtName.setTypeface(alef_bold);
					txtPhone.setTypeface(alef_regular);
				}
				return super.getView(position, convertView, parent);
			}
		};

		// Setting an ViewBinder to handle the TextView & ImageView's setText/setImage
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Names and phones were stored as Strings and photos as Bitmaps in the row maps,
				// so these casts match them; returning false leaves any other view to
				// SimpleAdapter's default binding.
				if (view.getId() == R.id.contact_cell_name|| view.getId() == R.id.contact_cell_phone) {
					((TextView) view).setText( (String)data);
					return true;
				} else if (view.getId() == R.id.contact_table_image) {
					((ImageView) view).setImageBitmap( (Bitmap )data );
					return true;
				}
				return false;
			}
		});

		setListAdapter(adapter);
		return fragmentView;
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		
		
        // Guards against a null row by inflating a bare contact_cell, so the phone lookup below
        // has a view to search.
        if (v == null) { 
            LayoutInflater vi = getActivity().getLayoutInflater();
            v = vi.inflate(R.layout.contact_cell, null);
        } 
        
		TextView contactPhoneTextView = (TextView)v.findViewById(R.id.contact_cell_phone);

		// In STATE_CALL the tap dials the number; in any other state the number goes to the host
		// for recording.
		if (MainActivity.State.values()[getArguments().getInt("state")] == MainActivity.State.STATE_CALL)
		{
			if (SettingsUtil.should_turn_speaker_on(getActivity()))
			{
				// A shared static flag, set here from the user's setting; this method only ever
				// sets it to true.
				MainActivity.shouldTurnSpeakerOn = true;
			}
			// The phone text is trimmed, so " 12345 " becomes "tel:12345".
			String phoneUri = "tel:" + contactPhoneTextView.getText().toString().trim(); 
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
			MainActivity.manulayCancelVoiceCommadActivation = true;
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED)
			{
				// Without CALL_PHONE the method returns here, so the number is not saved to
				// favourites and the fragment stays in place.
				MainActivity.showMissingPermissionDialog(getActivity(), getString(R.string.action_phone_call));
				// The activity stays open under the dialog.
				return;
			}
			else
			{
				startActivity(callIntent);
			}
			
		}
		else
			mCallBack.recordMessage(contactPhoneTextView.getText().toString());
		
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Set<String> favouritesContactsPhoneNumber = prefs.getStringSet("favourites_contacts", null);
			// copy of the set, the stored one must not be modified
			if (favouritesContactsPhoneNumber== null)
			{
				favouritesContactsPhoneNumber = new HashSet<String>();	
			}
			else
			{
				favouritesContactsPhoneNumber = new HashSet<String>(favouritesContactsPhoneNumber);	
			}
			
			// The number is trimmed before storing, and the set keeps only one copy if it is
			// already present.
			favouritesContactsPhoneNumber.add(contactPhoneTextView.getText().toString().trim());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet("favourites_contacts", favouritesContactsPhoneNumber);
			// commit() writes synchronously, so the favourite is stored before the activity may be
			// finished below.
			editor.commit();
			Toast.makeText(getActivity(), getString(R.string.contact_added_to_favorites), Toast.LENGTH_LONG).show();

		
			// Only the call path finishes the host activity; in the recording path only this
			// fragment is removed.
			if (MainActivity.State.values()[getArguments().getInt("state")] == MainActivity.State.STATE_CALL)
				getActivity().finish();
			getActivity().getSupportFragmentManager().beginTransaction().remove(ContactSelectionListFragment.this).commit();
			super.onListItemClick(l, v, position, id);
    }

}

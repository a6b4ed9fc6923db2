/*
 * Overlay with a fixed layout that removes itself from the fragment manager when its close button
 * is tapped.
 */
package com.example.uitest.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pzlapps.bipit.R;

public class MoreRemindersFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_more_reminders, container, false);

        ImageButton ok = (ImageButton) rootView.findViewById(R.id.close_more_reminders);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing this fragment shows again the page it was added on top of.
                getActivity().getSupportFragmentManager().beginTransaction().remove(MoreRemindersFragment.this).commit();
            }
        });

        ImageView dummyInside = (ImageView) rootView.findViewById(R.id.imageView2);
        // An empty listener makes the inner image clickable, so taps on it are consumed and do not
        // fall through to views behind the overlay.
        dummyInside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return rootView;
    }
}

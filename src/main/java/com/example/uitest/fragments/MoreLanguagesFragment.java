/*
 * Overlay that lists the languages from R.array.languages as one comma-separated line, with the
 * bold Alef font for the "iw" language code, and removes itself when its close button is tapped.
 */
package com.example.uitest.fragments;

import android.graphics.Typeface;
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

public class MoreLanguagesFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_show_languages, container, false);
        TextView translateToLanguages = (TextView)rootView.findViewById(R.id.translate_to_languages);
        TextView languagesList = (TextView)rootView.findViewById(R.id.languages_list);
        StringBuilder sb = new StringBuilder();

        // The separator goes before every item except the first: {"A","B","C"} gives "A, B, C",
        // and an empty array leaves the text empty.
        for (String s : getResources().getStringArray(R.array.languages))
        {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }

        languagesList.setText(sb.toString());

        if (Locale.getDefault().getLanguage().equals("iw")) {
            Typeface boldAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            languagesList.setTypeface(boldAlefFont);
            translateToLanguages.setTypeface(boldAlefFont);
        }

        ImageButton ok = (ImageButton) rootView.findViewById(R.id.close_more_reminders);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only this fragment, so the page it was added over shows again.
                getActivity().getSupportFragmentManager().beginTransaction().remove(MoreLanguagesFragment.this).commit();
            }
        });

        ImageView dummyInside = (ImageView) rootView.findViewById(R.id.imageView2);
        // An empty listener makes the inner image clickable, so taps inside the panel are consumed
        // instead of reaching the view beneath.
        dummyInside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rootView;
    }
}

/*
 * Fills the fragment_info layout. It shows the installed version name, switches the name and text
 * to the Alef bold font when the default language is Hebrew, and wires three clicks. Share opens a
 * chooser with a plain-text store link, close removes this fragment with a plain transaction, and
 * an empty listener on the inner image swallows taps.
 */
package com.example.uitest.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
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

/**
 * Overlay with the app's name, version and what it does. It is added without a back stack entry,
 * so it is closed by its own button. Sharing goes through the activity with request code 1234,
 * so MainActivity shows the overlay again when the user comes back.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_info, container, false);
        TextView name = (TextView) rootView.findViewById(R.id.info_name);
        TextView version = (TextView) rootView.findViewById(R.id.info_version);
        TextView text = (TextView) rootView.findViewById(R.id.info_text);
        // The version comes from the package manager's entry for this app. If the package is not
        // found, the version line is hidden so the label never shows without a number.
        try {
            version.setText(getString(R.string.version) + " " + getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setVisibility(View.GONE);
        }
        // Java reports Hebrew under the language code "iw", so that is the value compared here.
        if (Locale.getDefault().getLanguage().equals("iw")) {
            // The font is loaded from assets each time the view is built. It is applied to the
            // name and the description, not to the version line.
            Typeface boldAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            name.setTypeface(boldAlefFont);
            text.setTypeface(boldAlefFont);
        }

        ImageButton share = (ImageButton) rootView.findViewById(R.id.share_info);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                // The shared text is the app name, a space, then the store page address built from
                // the package name.
                send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                        + " https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                // Started from the activity, not the fragment, so the result reaches the
                // activity's onActivityResult with request code 1234 unchanged.
                getActivity().startActivityForResult(Intent.createChooser(send, getString(R.string.translation_share_with)), 1234);
            }
        });

        ImageButton close = (ImageButton) rootView.findViewById(R.id.close_info);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removed through the support fragment manager of the host activity.
                getActivity().getSupportFragmentManager().beginTransaction().remove(InfoFragment.this).commit();
            }
        });

        ImageView dummyInside = (ImageView) rootView.findViewById(R.id.imageView2);
        // Taps inside the panel must not reach the page beneath.
        dummyInside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return rootView;
    }
}

/*
 * Fills the fragment_privacy layout and uses the Alef regular font for the text when the default
 * language is Hebrew ("iw"). The close button is passed on to an OnPrivacyFragment host given
 * through setCallback before the fragment is shown. An empty listener on the inner image swallows
 * taps.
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

/**
 * Overlay with the privacy agreement. Its close button tells the host, which pops the back stack.
 */
public class PrivacyFragment extends Fragment {

    /**
     * Set by the host through setCallback. It is not saved with the fragment's state.
     */
    private OnPrivacyFragment callback;

    public void setCallback(OnPrivacyFragment callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_privacy, container, false);
        // Only the body text gets the Hebrew font.
        if (Locale.getDefault().getLanguage().equals("iw")) {
            TextView text = (TextView) rootView.findViewById(R.id.privacy_text);
            text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf"));
        }
        ImageButton close = (ImageButton) rootView.findViewById(R.id.close_privacy);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is lost when the fragment is recreated; the back key still closes it.
                if (callback != null) {
                    callback.onPrivacyClosed();
                }
            }
        });
        // The empty listener makes this image consume taps, so they never reach the screen beneath
        // the panel.
        ImageView dummyInside = (ImageView) rootView.findViewById(R.id.imageView2);
        dummyInside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return rootView;
    }

    /**
     * The host implements this and does the actual closing.
     */
    public interface OnPrivacyFragment {
        void onPrivacyClosed();
    }
}

/*
 * Shows a loading screen: it inflates the layout, starts a scale animation on the image and, when
 * the default language code is "iw", sets the bold Alef font on the loading text.
 */
package com.example.uitest.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pzlapps.bipit.R;

import java.util.Locale;

public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_loading, container, false);
        ImageView bipImage = (ImageView)rootView.findViewById(R.id.loading_animation_image);
        // The font is loaded for every locale but used only in the "iw" branch below.
        Typeface boldAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");

        if (Locale.getDefault().getLanguage().equals("iw")){
            TextView loadingText = (TextView)rootView.findViewById(R.id.loading_text);
            loadingText.setTypeface(boldAlefFont);
        }

        Animation animationZoomOutIn = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        // Overrides whatever duration the animation resource declares, so one run of the animation
        // takes 1000 ms.
        animationZoomOutIn.setDuration(1000);
        bipImage.startAnimation(animationZoomOutIn);

        ImageView loadingBtn = (ImageView)rootView.findViewById(R.id.loading_btn);
        // An empty listener still makes the view clickable, so taps on it are consumed here and do
        // not reach views behind the loading screen.
        loadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        return rootView;
    }
}

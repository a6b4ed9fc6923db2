/*
 * Shows a message with optional details and can remove itself. When the "selfRemove" argument is
 * set, onResume schedules a runnable that removes the fragment after MESSAGE_REMOVE_INTERVAL, and
 * onPause cancels it. If "notify" is also set, the removal is reported to the host through
 * OnMessageFragment, which onAttach casts the host to.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pzlapps.bipit.R;

import java.util.Locale;

public class MessageFragment extends Fragment {

    /**
     * Delay in milliseconds, as postDelayed expects.
     */
    public static final int MESSAGE_REMOVE_INTERVAL = 3000;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The remove transaction is scheduled first, and the host is told afterwards.
            getActivity().getSupportFragmentManager().beginTransaction().remove(MessageFragment.this).commit();

            // "notify" is written only by the five-argument factory. With the four-argument one,
            // the default false applies and nothing is reported.
            if (getArguments().getBoolean("notify", false)){
                callback.onMessageRemoved();
            }
        }
    };


    public static MessageFragment newInstance(String message, String details, boolean selfRemove, boolean record) {
        MessageFragment fragment = new MessageFragment();

        // Supply message data as arguments.
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("selfRemove", selfRemove);
        args.putBoolean("record", record);
        // Details are stored only when non-null, so onCreateView can detect their absence with a
        // null check on the read value.
        if(details != null){
            args.putString("details", details);
        }
        fragment.setArguments(args);

        return fragment;
    }

    public static MessageFragment newInstance(String message, String details, boolean selfRemove, boolean record, boolean notify) {
        MessageFragment fragment = new MessageFragment();

        // Supply message data as arguments.
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("selfRemove", selfRemove);
        args.putBoolean("record", record);
        args.putBoolean("notify", notify);
        if(details != null){
            args.putString("details", details);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String message = getArguments().getString("message");
        String details = getArguments().getString("details");

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_message, container, false);

        TextView messageText = (TextView)rootView.findViewById(R.id.message_text);
        messageText.setText(message);
        TextView detailsText = null;
        // Without details, the detail view keeps its layout content and detailsText stays null,
        // which is why the font step checks details again.
        if(details != null){
            detailsText = (TextView)rootView.findViewById(R.id.detail_message_text);
            detailsText.setText(details);
        }

        if (Locale.getDefault().getLanguage().equals("iw")) {
            // Apply Alef font
            Typeface boldAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            messageText.setTypeface(boldAlefFont);
            if(details != null){
                detailsText.setTypeface(boldAlefFont);
            }
        }
        ImageView ok = (ImageView) rootView.findViewById(R.id.imageView2);
        // An empty listener makes the image clickable, so taps on it are consumed here.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Each resume restarts the full interval: a message paused after 2 seconds waits another 3
        // seconds once resumed, not 1.
        if (getArguments().getBoolean("selfRemove")){
            handler.postDelayed(runnable, MESSAGE_REMOVE_INTERVAL);
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        // A null token removes every callback and message on this handler, including the pending
        // removal runnable.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private OnMessageFragment callback;

    public interface OnMessageFragment{
        void onMessageRemoved();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads cast the host, and a host without OnMessageFragment fails here
        // with ClassCastException.
        callback = (OnMessageFragment) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (OnMessageFragment) activity;
    }
}

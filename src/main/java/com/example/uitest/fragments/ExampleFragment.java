/*
 * Builds one page of a set of voice-command examples. The factory stores an index in the
 * arguments. onCreateView maps that index to a constant of ExampleOptions when the default
 * language code is "iw", or of ExampleOptionsLoc otherwise. It then fills an icon, a headline, up
 * to two example sentences and their colored command words for that constant. The arrow buttons
 * pass page turning back to the host activity through OnExampleFragment, which onAttach captures
 * before any view exists. Two taps open MoreRemindersFragment or MoreLanguagesFragment on top of
 * R.id.root_layout, and those overlays remove themselves when closed.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
import com.pzlapps.bipit.R;

import java.util.Locale;

public class ExampleFragment extends Fragment {


    /**
     * The page index is kept in the argument Bundle under "num", so it is still there when the
     * framework recreates the fragment, and onCreateView reads it back from there. Callers must
     * pass zero or more, because only indices at or past the enum length are clamped, to the first
     * constant.
     */
    public static ExampleFragment newInstance(int num) {
        ExampleFragment fragment = new ExampleFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);

        return fragment;
    }

    // Container Activity must implement this interface
    public interface OnExampleFragment {
        public void onLeftViewPressed();

        public void onRightViewPressed();
    }
    /**
     * Assigned in onAttach and read only by the arrow click listeners, which cannot fire before
     * the view exists, so it is set by then.
     */
    private OnExampleFragment mCallBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement OnExampleFragment fails this cast, and the exception
            // is rethrown with the activity's string form in its message.
            mCallBack = (OnExampleFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Holds a constant of either enum type, so the branches below compare it by identity
        // against constants of the enum chosen by the same language test.
        Enum currOption;

        // Out-of-range indices fall back to the first constant. If the enum had five constants,
        // num 5 or 7 would show values()[0], while num 3 shows values()[3].
        if (Locale.getDefault().getLanguage().equals("iw")){
            if(getArguments().getInt("num") >= ExampleOptions.values().length){
                currOption = ExampleOptions.values()[0];
            } else {
                currOption = ExampleOptions.values()[getArguments().getInt("num")];
            }
        } else {
            if(getArguments().getInt("num") >= ExampleOptionsLoc.values().length){
                currOption = ExampleOptionsLoc.values()[0];
            } else {
                currOption = ExampleOptionsLoc.values()[getArguments().getInt("num")];
            }
        }



        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_example, container, false);

        ImageView exampleTypeIcon = (ImageView)rootView.findViewById(R.id.example_type_icon);
        TextView exampleHeadline = (TextView)rootView.findViewById(R.id.example_headline);
        final TextView firstExample = (TextView)rootView.findViewById(R.id.example_first_example);
        final TextView secondExample = (TextView)rootView.findViewById(R.id.example_second_example);
        TextView moreExamples = (TextView)rootView.findViewById(R.id.more_examples);
        TextView exampleOfFirstExampleCommand = (TextView)rootView.findViewById(R.id.example_example_command_first);
        TextView exampleOfSecondExampleCommand = (TextView)rootView.findViewById(R.id.example_example_command_second);
        ImageButton moreText = (ImageButton)rootView.findViewById(R.id.example_text_more_reminders);
        // Uses add, not replace, so this page stays underneath the reminders overlay until the
        // overlay's own close button removes it.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create reminders fragment
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new MoreRemindersFragment()).commit();
            }
        });
        // This listener is attached for every option, so tapping the second example opens the
        // languages overlay whichever page is shown. Only the translation branch styles that text
        // with a color and an underline.
        secondExample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create tranlate fragment
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new MoreLanguagesFragment()).commit();
            }
        });
        // Both arrows only forward to the host through mCallBack and keep no paging state here.
        final ImageButton arrowRight = (ImageButton)rootView.findViewById(R.id.example_right_arrow);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onRightViewPressed();

            }
        });
        ImageButton arrowLeft = (ImageButton)rootView.findViewById(R.id.example_left_arrow);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onLeftViewPressed();
            }
        });

        // Each branch compares against the constant of whichever enum the language test selects,
        // repeating the test used at selection time. A branch sets the icon, headline, example
        // texts and command colors. Views a branch leaves alone keep their layout values, and if
        // no branch matches, the whole page shows the layout defaults.
        if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_CALL : ExampleOptionsLoc.OPT_CALL)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.call_icon));
            exampleHeadline.setText(getResources().getString(R.string.call));
            firstExample.setText(getResources().getString(R.string.call_first_example));
            secondExample.setText(getResources().getString(R.string.call_second_example));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.call));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.call));
            exampleOfSecondExampleCommand.setText(getResources().getString(R.string.call));
            exampleOfSecondExampleCommand.setTextColor(getResources().getColor(R.color.call));
            moreText.setVisibility(View.GONE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_MESSAGE : ExampleOptionsLoc.OPT_MESSAGE)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.sms_icon));
            exampleHeadline.setText(getResources().getString(R.string.message));
            firstExample.setText(getResources().getString(R.string.message_first_example));
            secondExample.setText(getResources().getString(R.string.message_second_example));
            secondExample.setTypeface(Typeface.DEFAULT);
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.message));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.message));
            moreText.setVisibility(View.GONE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_NAV : ExampleOptionsLoc.OPT_NAV)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.nav_icon));
            exampleHeadline.setText(getResources().getString(R.string.navigate));
            firstExample.setText(getResources().getString(R.string.navigate_first_example));
            secondExample.setText(getResources().getString(R.string.navigate_second_example));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.navigate));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.navigate));
            exampleOfSecondExampleCommand.setText(getResources().getString(R.string.navigate));
            exampleOfSecondExampleCommand.setTextColor(getResources().getColor(R.color.navigate));
            moreText.setVisibility(View.GONE);
        } else if (Locale.getDefault().getLanguage().equals("iw") && currOption == ExampleOptions.OPT_REMINDER){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.reminder_icon));
            exampleHeadline.setText(getResources().getString(R.string.reminder));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.reminder));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.reminder));
            // setText with a resource id loads the string itself, giving the same result as
            // getString in the other branches.
            firstExample.setText(R.string.reminder_first_example);
            // Hides the whole second example row, its sentence and its command label together, so
            // this page shows a single example.
            LinearLayout secondExampleLayout = (LinearLayout)rootView.findViewById(R.id.second_example_layout);
            secondExampleLayout.setVisibility(View.GONE);

            // The only branch that shows the more-reminders button; every other branch sets it to
            // GONE.
            moreText.setVisibility(View.VISIBLE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_SEARCH : ExampleOptionsLoc.OPT_SEARCH)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.search_icon));
            exampleHeadline.setText(getResources().getString(R.string.search));
            firstExample.setText(getResources().getString(R.string.search_first_example));
            secondExample.setText(getResources().getString(R.string.search_second_example));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.search));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.search));
            exampleOfSecondExampleCommand.setText(getResources().getString(R.string.search));
            exampleOfSecondExampleCommand.setTextColor(getResources().getColor(R.color.search));
            moreText.setVisibility(View.GONE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_MUSIC : ExampleOptionsLoc.OPT_MUSIC)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.playmusic_gray));
            exampleHeadline.setText(getResources().getString(R.string.play));
            firstExample.setText(getResources().getString(R.string.play_first_example));
            secondExample.setText(getResources().getString(R.string.play_second_example));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.play));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.music));
            exampleOfSecondExampleCommand.setText(getResources().getString(R.string.play));
            exampleOfSecondExampleCommand.setTextColor(getResources().getColor(R.color.music));
            moreText.setVisibility(View.GONE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_WHATSAPP : ExampleOptionsLoc.OPT_WHATSAPP)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_gray));
            exampleHeadline.setText(getResources().getString(R.string.whatsapp));
            firstExample.setText(getResources().getString(R.string.whatsapp_first_example));
            secondExample.setText(getResources().getString(R.string.whatsapp_second_example));
            // As in the message branch, the second command label is left untouched and the
            // typeface is reset.
            secondExample.setTypeface(Typeface.DEFAULT);
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.whatsapp));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.whatsapp));
            moreText.setVisibility(View.GONE);
        } else if (currOption == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_TRANSLATION : ExampleOptionsLoc.OPT_TRANSLATION)){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.translate_icon));
            exampleHeadline.setText(getResources().getString(R.string.translate));
            firstExample.setText(getResources().getString(R.string.translate_first_example));
            secondExample.setText(getResources().getString(R.string.translate_second_example));
            secondExample.setTextColor(getResources().getColor(R.color.translate));
            // OR-ing keeps whatever paint flags the view already has and adds only the underline.
            secondExample.setPaintFlags(secondExample.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.translate));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.translate));
            moreText.setVisibility(View.GONE);
        } else if (Locale.getDefault().getLanguage().equals("iw") && currOption == ExampleOptions.OPT_WAKEUP){
            exampleTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.wakeup_icon));
            exampleHeadline.setText(getResources().getString(R.string.alarm));
            exampleOfFirstExampleCommand.setText(getResources().getString(R.string.alarm));
            exampleOfFirstExampleCommand.setTextColor(getResources().getColor(R.color.wakeup));
            firstExample.setText(R.string.alarm_first_example);
            exampleOfSecondExampleCommand.setText(getResources().getString(R.string.alarm));
            exampleOfSecondExampleCommand.setTextColor(getResources().getColor(R.color.wakeup));
            secondExample.setText(R.string.alarm_second_example);
            moreText.setVisibility(View.GONE);
        }

        // Apply Alef font
        if (Locale.getDefault().getLanguage().equals("iw")){
            Typeface boldAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            Typeface regularAlefFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");

            exampleHeadline.setTypeface(boldAlefFont);
            firstExample.setTypeface(boldAlefFont);
            secondExample.setTypeface(boldAlefFont);
            exampleOfFirstExampleCommand.setTypeface(boldAlefFont);
            exampleOfSecondExampleCommand.setTypeface(boldAlefFont);
            moreExamples.setTypeface(regularAlefFont);
            // For message and WhatsApp, the second example goes back from the bold face set just
            // above to the regular one.
            if (currOption == ExampleOptions.OPT_MESSAGE || currOption == ExampleOptions.OPT_WHATSAPP){
                secondExample.setTypeface(regularAlefFont);
            }
        }

        return rootView;
    }
}

package com.example.uitest;
import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.PrivacyFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.SmsFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import com.pzlapps.bipit.R;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
                                                            ContactSelectionListFragment.OnContactListClicked,
                                                            MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment,
                                                            SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment,
                                                            MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment,
                                                            TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment,
                                                            NavigationFragment.OnNavigationFragment , SearchFragment.OnSearchFragment {

    /**
     * Starts empty rather than null. An empty list triggers a contact load after the initial
     * permission request.
     */
    private ArrayList<Person> allContacts = new ArrayList<>();

    final String[] INITIAL_PERMISSIONS_NO_SMS_33 = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    final String[] INITIAL_PERMISSIONS_NO_SMS_31 = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    final String[] INITIAL_PERMISSIONS_NO_SMS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    final String[] INITIAL_PERMISSIONS_NO_SMS_29 = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
    };

    private boolean checkAndShowWelcomeMessage() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the first launch shows the dialog. Both buttons write false, so it
        // appears once.
        if (sp.getBoolean("welcome_whatsapp",true)) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            TextView title=new TextView(this);
            title.setText(R.string.welcome_note);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                title.setTextSize(30);
            else
                title.setTextSize(25);
            title.setTextColor(getResources().getColor(R.color.message));
            // "iw" is the language code Locale reports for Hebrew. Those users get the bundled
            // bold font on the title.
            if(Locale.getDefault().getLanguage().equals("iw"))
            {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                title.setTypeface(typeface);
            }
            builder.setCustomTitle(title);
            // Stays empty except on the matched manufacturer, where extra text with two trailing
            // line breaks is appended after the welcome text.
            String message = "";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                message = getString(R.string.whatsapp_samsung_notification)+ "\n\n";
            builder.setMessage(getString(R.string.welcome_whatsapp) + message);
            builder.setPositiveButton(R.string.welcome_enable, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        // The positive path opens notification listener settings, turns on the two
                        // reading and answering preferences, and does not go on to the permission
                        // dialog. Only the negative path chains to it.
                        sp.edit().putBoolean("welcome_whatsapp",false).putBoolean("whatsapp_driving_reading_prefs",true).putBoolean("whatsapp_driving_answering_prefs",true).commit();
                }
            });
            builder.setNegativeButton(R.string.welcome_not_enable, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // commit() writes synchronously, so the flag is stored before the next dialog
                    // opens.
                    sp.edit().putBoolean("welcome_whatsapp",false).commit();
                    dialog.dismiss();
                    checkAndShowPermissionDialog();
                }
            });
            // Not cancelable, so the user must press a button and the flag always gets written.
            builder.setCancelable(false);
            AlertDialog dialog=builder.show();
            // getButton only returns a view after show(), so this must stay below builder.show().
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(getResources().getColor(R.color.message));
            ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            // Returns true when a dialog was shown, so the caller can hold off other prompts.
            return true;
        }
        return false;
    }

    private boolean checkAndShowPermissionDialog(){
        // Picks the permission set by API level. 33 and up adds POST_NOTIFICATIONS and
        // BLUETOOTH_CONNECT, 31–32 adds only BLUETOOTH_CONNECT, 29–30 asks for the core four, and
        // below 29 adds WRITE_EXTERNAL_STORAGE. The same choice is repeated in the positive
        // button, and both must stay identical.
        if (!hasPermissions(this, (Build.VERSION.SDK_INT >= 29) ?
                (Build.VERSION.SDK_INT >= 31) ?
                        (Build.VERSION.SDK_INT >= 33) ?
                                INITIAL_PERMISSIONS_NO_SMS_33 :
                        INITIAL_PERMISSIONS_NO_SMS_31
                        : INITIAL_PERMISSIONS_NO_SMS_29 : INITIAL_PERMISSIONS_NO_SMS)){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            TextView title=new TextView(this);
            title.setText(R.string.permission_dialog_headline);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextSize(25);
            title.setTextColor(getResources().getColor(R.color.message));
            if(Locale.getDefault().getLanguage().equals("iw"))
            {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                title.setTypeface(typeface);
            }
            builder.setCustomTitle(title);
            builder.setMessage(R.string.permission_dialog_body);

            builder.setPositiveButton(R.string.permission_dialog_positive_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Request code 1 routes the result to the first branch of
                    // onRequestPermissionsResult.
                    requestPermissions(

                            (Build.VERSION.SDK_INT >= 29) ?
                                    (Build.VERSION.SDK_INT >= 31)?
                                            (Build.VERSION.SDK_INT >= 33)?
                                                    INITIAL_PERMISSIONS_NO_SMS_33 :
                                            INITIAL_PERMISSIONS_NO_SMS_31
                                            : INITIAL_PERMISSIONS_NO_SMS_29 : INITIAL_PERMISSIONS_NO_SMS
                            , 1);
                }
            });
            builder.setNegativeButton(R.string.permission_dialog_negative_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Toast.makeText(MainActivity.this, R.string.missin_permission_toast, Toast.LENGTH_LONG).show();
                }
            }).setNeutralButton(R.string.privacy_agreement, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrivacyFragment privacyFragment = new PrivacyFragment();
                    // On close, the permission dialog is shown again and the privacy fragment is
                    // popped. The button press has already dismissed the original dialog.
                    privacyFragment.setCallback(new PrivacyFragment.OnPrivacyFragment() {
                        @Override
                        public void onPrivacyClosed() {
                            checkAndShowPermissionDialog();
                            getSupportFragmentManager().popBackStack();
                        }
                    });
                    // Added to the back stack so that popBackStack in the callback removes exactly
                    // this fragment.
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, privacyFragment)
                            .addToBackStack(null).commit();
                }
            });
            AlertDialog dialog=builder.show();
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(getResources().getColor(R.color.message));
            ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            // The sense is the reverse of checkAndShowWelcomeMessage: false means the dialog was
            // shown because something is missing, and true means all permissions are held.
            return false;
        }else {
            return true;
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array counts as granted, and so does an empty array, because
        // nothing is checked.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the initial set from the permission dialog, 2 opens
        // TakePictureFragment and 3 opens VideoRecordFragment. These numbers must match the
        // requestPermissions callers.
        if (requestCode == 1) {
            // Contacts are loaded whenever code 1 returns, before any denial check, so partial
            // grants still trigger a load.
            if(allContacts == null || allContacts.size() == 0)
                getContacts();
            // The first denied entry shows a toast and returns, so the vendor dialogs only follow
            // when every permission was granted. If the request is interrupted, both arrays are
            // empty, the loop finds no denial and the vendor check still runs.
            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, R.string.missin_permission_toast, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            checkAndShowXiaomiDialogs();
        }else if(requestCode == 2){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // commitAllowingStateLoss lets the transaction go through after state has been
                // saved. The fragment may then not survive a restore.
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new TakePictureFragment()).commitAllowingStateLoss();
            }
        }else if(requestCode == 3){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new VideoRecordFragment()).commit();
            }
        }
    }

    public boolean checkAndShowXiaomiDialogs(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs only for the matched manufacturer while "autostart" is unset.
        if("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !sp.getBoolean("autostart",false)){
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            // The dialogs are shown only if the autostart screen resolves, otherwise the method
            // returns false.
            if (getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(R.string.another_message_xiaomi);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(25);
                title.setTextColor(getResources().getColor(R.color.message));
                if (Locale.getDefault().getLanguage().equals("iw")) {
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                    title.setTypeface(typeface);
                }
                builder.setCustomTitle(title);
                builder.setMessage(R.string.another_message_xiaomi_body);
                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Two editor activity names are tried in order. A toast appears only if
                        // both fail to launch.
                        try {
                            Intent intent2 = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent2.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent2.putExtra("extra_pkgname", getPackageName());
                            startActivity(intent2);
                        } catch (Exception e) {
                            try {
                                Intent intent2 = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                intent2.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                                intent2.putExtra("extra_pkgname", getPackageName());
                                startActivity(intent2);
                            } catch (Exception e1) {
                                Toast.makeText(MainActivity.this, R.string.no_need_autostart, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton("המשך ללא הפעלה קולית", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.message));
                ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

                // The no-argument Handler binds to the calling thread's looper, here the main
                // thread, which dialogs need.
                final Handler h = new Handler();

                // Show the autostart dialog shortly after the permissions dialog
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder= new AlertDialog.Builder(MainActivity.this);
                        TextView title= new TextView(MainActivity.this);
                        title.setText(R.string.xiaomi_headline);
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.setTextSize(25);
                        title.setTextColor(getResources().getColor(R.color.message));
                        if(Locale.getDefault().getLanguage().equals("iw"))
                        {
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                            title.setTypeface(typeface);
                        }
                        builder.setCustomTitle(title);
                        builder.setMessage(R.string.xiaomi_text);
                        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try {
                                    // Reuses the autostart intent checked above, so it needs to
                                    // stay effectively final.
                                    startActivity(intent);
                                }catch(ActivityNotFoundException e){
                                    Toast.makeText(MainActivity.this, R.string.no_need_autostart, Toast.LENGTH_SHORT).show();
                                }
                                // Stored even when the launch failed, so these dialogs are not
                                // offered again.
                                sp.edit().putBoolean("autostart",true).commit();
                            }
                        });
                        builder.setNegativeButton(R.string.xiaomi_dialog_negativel_txt, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                        // The neutral button exists only for Hebrew.
                        if(Locale.getDefault().getLanguage().equals("iw")) {
                            builder.setNeutralButton(R.string.xiaomi_dialog_neutral_txt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String fb = "vnd.youtube:XRBkKNtkJmw";
                                    String url = "http://www.youtube.com/watch?v=XRBkKNtkJmw";
                                    Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(fb));
                                    Intent facebookweb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // Tries the app URI first and falls back to the web URL if no
                                    // app handles it.
                                    try {
                                        startActivity(facebook);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(facebookweb);
                                    }
                                    // "autostart" is still false here, so both dialogs are shown
                                    // again.
                                    checkAndShowXiaomiDialogs();
                                }
                            });
                        }
                        AlertDialog dialog1 = builder.show();
                        Button nbutton1 = dialog1.getButton(DialogInterface.BUTTON_POSITIVE);
                        nbutton1.setTextColor(getResources().getColor(R.color.message));
                        ((TextView) dialog1.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    }
                }, 500);

                return true;
            }
        }
        return false;
    }

    /**
     * Static so any Context can use it. The permission name sits between the two resource strings,
     * with one space before it.
     */
    public static void showMissingPermissionDialog(final Context context, String permission){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        TextView title=new TextView(context);
        title.setText(R.string.permission_missing_dialog_headline);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(25);
        title.setTextColor(context.getResources().getColor(R.color.message));
        if(Locale.getDefault().getLanguage().equals("iw"))
        {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/alef_bold.ttf");
            title.setTypeface(typeface);
        }
        builder.setCustomTitle(title);
        builder.setMessage(context.getString(R.string.permission_missing_dialog_text_pre_action) + " " + permission + context.getString(R.string.permission_missing_dialog_post_action));
        builder.setPositiveButton(R.string.permission_missing_dialog_possitive_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK lets startActivity work from a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });
        builder.setNegativeButton(R.string.permission_missing_dialog_negative_btn, null);
        AlertDialog dialog=builder.show();
        Button nbutton1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton1.setTextColor(context.getResources().getColor(R.color.message));
        ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    /**
     * Channel IDs must match the ones used when posting notifications. Creating an existing
     * channel again does not reset the user's settings.
     */
    private void createNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.O) {

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationHighChannel = new NotificationChannel("bipit_channel_id_high",
                    getString(R.string.notification_channel_name_high),
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationChannel notificationLowChannel = new NotificationChannel("bipit_channel_id_low",
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager =this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationHighChannel);
            notificationManager.createNotificationChannel(notificationLowChannel);

        }
    }

    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // A null handler means onChange runs on an arbitrary thread rather than the main
            // thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }

    public enum State {

        STATE_CALL,
        STATE_NAV,
        STATE_MESSAGE,
        STATE_REMINDER,
        STATE_SEARCH,
        STATE_MUSIC,
        STATE_WHATSAPP,
        STATE_WAKEUP,
    }
    private class ExamplePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed when the adapter is built. The example set depends on whether the language is
         * Hebrew, and an empty enum would make the modulo below throw.
         */
        private final int NUM_ITEMS = (Locale.getDefault().getLanguage().equals("iw"))?ExampleOptions.values().length:ExampleOptionsLoc.values().length;

        public ExamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // A near-endless count lets the pager scroll indefinitely. Positions wrap through the
            // examples by modulo.
            return Integer.MAX_VALUE;
        }

        // Returns the fragment to display for that page

        @Override
        public Fragment getItem(int position) {
            // For example, with 5 examples, position 12 shows example 2.
            return ExampleFragment.newInstance(position % NUM_ITEMS);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter indexes its saved fragments by the wrapped position, so
            // instantiate and destroy must wrap the same way as getItem.
            return super.instantiateItem(container, position % NUM_ITEMS);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position % NUM_ITEMS, object);
        }
    }
}

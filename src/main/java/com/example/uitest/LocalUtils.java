package com.example.uitest;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Keeps the language the app chose (MyApplication) and applies it to every context. With no
 * language chosen, nothing changes and the device language applies.
 */
public class LocalUtils {

    private static Locale sLocale;

    public static void setLocale(Locale locale) {
        sLocale = locale;
        // The code branches on Locale.getDefault(), so the chosen language becomes the default.
        if (sLocale != null) {
            Locale.setDefault(sLocale);
        }
    }

    public static void updateConfig(Context context) {
        if (sLocale == null) {
            return;
        }
        // An activity's constructor runs before its base context is attached: its resources do
        // not exist yet, so the locale goes in as an override configuration.
        if (context instanceof ContextThemeWrapper && ((ContextWrapper) context).getBaseContext() == null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            ((ContextThemeWrapper) context).applyOverrideConfiguration(configuration);
        } else {
            updateResources(context.getResources(), context.getResources().getConfiguration());
        }
    }

    public static void updateConfig(Application app, Configuration configuration) {
        if (sLocale == null) {
            return;
        }
        updateResources(app.getBaseContext().getResources(), configuration);
    }

    private static void updateResources(Resources resources, Configuration configuration) {
        Configuration config = new Configuration(configuration);
        config.setLocale(sLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

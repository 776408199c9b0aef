package com.app.clutchaura.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The language that the user chose, kept in SharedPreferences ("en" until one is chosen). */
public class LocaleHelper {

    private static final String SP_NAME = "locale";
    private static final String SELECTED_LANGUAGE = "selected_language";

    public static String getPersist(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(SELECTED_LANGUAGE, "en");
    }

    public static Context setLocale(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Works on a copy of the current configuration, so the given context keeps its locale.
        // Callers must use the returned context to get resources in the chosen language.
        configuration.setLocale(new Locale(getPersist(context)));
        return context.createConfigurationContext(configuration);
    }
}

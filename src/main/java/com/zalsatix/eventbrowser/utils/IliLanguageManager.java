package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Switches the app's language: the default locale and the resources' configuration, layout
 * direction included (right-to-left for Arabic and the other right-to-left languages).
 */
public class IliLanguageManager {

    private IliLanguageManager() {
    }

    /**
     * Makes the language with the given code (e.g. "en", "ar", "pt-BR") the default locale and
     * applies it to the resources of the given context and of its application.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context, String languageCode) {
        Locale locale = toLocale(languageCode);
        Locale.setDefault(locale);

        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateResources(appContext.getResources(), locale);
        }
    }

    /**
     * The locale for a language code, with an optional region after '-' or '_'.
     */
    public static Locale toLocale(String languageCode) {
        String[] parts = languageCode.trim().split("[-_]");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

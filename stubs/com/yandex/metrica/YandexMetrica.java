package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppMetrica analytics service: its served SDK refuses the app's placeholder API key at
 * activate(), so the app could not start with it. Events are logged with the tag "AppMetrica".
 */
public class YandexMetrica {
    private static final String TAG = "AppMetrica";

    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activate");
    }

    /**
     * Empty here; AppMetrica itself tracks sessions through the application's activity callbacks.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName) {
        Log.i(TAG, "reportEvent " + eventName);
    }
}

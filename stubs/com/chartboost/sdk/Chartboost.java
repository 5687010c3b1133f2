package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad service, whose SDK is not served: only the members that MainActivity calls.
 * It shows no ads; an interstitial's location is logged with the tag "Chartboost".
 */
public class Chartboost {
    private static final String TAG = "Chartboost";

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId);
    }

    /**
     * Lifecycle calls that log nothing are empty here; the SDK itself follows the host activity
     * through them.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** No ad is ever on screen, so the back key is never taken. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial " + location);
    }
}

/*
 * Stand-in for com.google.android.gms.analytics (Google Play services analytics), which no
 * registry here serves. It records nothing and sends nothing: it hands out Trackers, and its
 * activity reports do nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * One instance for the whole process, as the real service has.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker for the given tracking id (App passes its name).
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}

/*
 * Stand-in for com.google.android.gms.analytics (Google Play services analytics), which no
 * registry here serves. It sends nothing: it hands out Trackers and keeps in memory how many
 * activities are between reportActivityStart and reportActivityStop.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * One instance for the whole process, as the real service has.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private int activitiesStarted = 0;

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

    public synchronized void reportActivityStart(Activity activity) {
        activitiesStarted++;
    }

    /**
     * Never goes below 0, whatever order the calls come in.
     */
    public synchronized void reportActivityStop(Activity activity) {
        if (activitiesStarted > 0) {
            activitiesStarted--;
        }
    }
}

/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics), which no
 * registry here serves. The app only obtains one; it keeps its tracking id and sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * Made by GoogleAnalytics.newTracker(String).
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}

/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics), which no
 * registry here serves. The app only obtains one; it sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * Made by GoogleAnalytics.newTracker(String).
 */
public class Tracker {

    Tracker(String trackingId) {
    }
}

/*
 * Caches analytics trackers in an instance map keyed by TrackerName: the first request for a key
 * builds a tracker through the application's GoogleAnalytics instance, and later requests for that
 * key return that same object.
 */
package ru.velronex.shobla.utils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.velronex.shobla.ShoblaApplication;

/**
 * Hands out one analytics tracker per tracker name, created on first use.
 */
public class AnalyticsHelper {

    private static final String TRACKING_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            // Every key gets a tracker for the same tracking ID.
            Tracker tracker = GoogleAnalytics.getInstance(ShoblaApplication.getInstance()).newTracker(TRACKING_ID);
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}

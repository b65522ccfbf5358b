/*
 * Lazily builds one analytics tracker and keeps it for the whole app, so every caller reports
 * through the same tracker.
 */
package ru.cd.emojiletters;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker that the keyboard sends its screen view and events through.
 */
public class EmojiLettersApplication extends Application {

    private Tracker mTracker;

    /**
     * Makes the tracker on the first call, for the tracking id in R.string.ga_trackingId.
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so two first calls racing each other still create only one
        // tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}

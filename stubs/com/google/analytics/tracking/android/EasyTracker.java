package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics v3 SDK (not served by any registry here): tracks nothing.
 */
public class EasyTracker extends Tracker {

    public static EasyTracker getInstance(Context context) {
        return new EasyTracker();
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}

// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (Play services, not
// served here): hands out Trackers and logs activity starts and stops to the Android log under the
// tag "GoogleAnalytics", unless in dry-run mode.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    public void reportActivityStart(Activity activity) {
        if (!dryRun) {
            Log.i("GoogleAnalytics", "activity start " + activity);
        }
    }

    public void reportActivityStop(Activity activity) {
        if (!dryRun) {
            Log.i("GoogleAnalytics", "activity stop " + activity);
        }
    }
}

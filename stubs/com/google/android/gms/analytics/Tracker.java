// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (Play services, not served
// here): there is no analytics host, so each hit goes to the Android log under the tag
// "GoogleAnalytics", and none in dry-run mode.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final int configResId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (!analytics.isDryRunEnabled()) {
            Log.i("GoogleAnalytics", "tracker " + configResId + " screen " + screenName + " hit " + params);
        }
    }
}

// Stand-in for Google Analytics' com.google.android.gms.analytics.ExceptionParser (Play services,
// not served here): turns an uncaught exception into the description a tracker reports.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}

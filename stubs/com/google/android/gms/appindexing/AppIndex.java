// Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndex (not served here):
// only the API token that GoogleApiClient.Builder.addApi takes; app indexing itself has no host here.
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final Object API = "AppIndex.API";
}

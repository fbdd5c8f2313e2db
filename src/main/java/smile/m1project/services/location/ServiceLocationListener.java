package smile.m1project.services.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;

/**
 * Gathers fixes from the GPS, network and passive providers and keeps the best one according to
 * isBetterLocation.
 */
public class ServiceLocationListener implements LocationListener{

     protected Location currentBestLocation;
     private Handler handler = new Handler();
    private LocationManager locationManager;
    /**
     * Runs on timeout or from finish(). It removes all updates registered by this listener, and
     * when a fix exists the broadcast carries it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Intent broadcastIntent = new Intent(ClientSingleton.PackageName+".action.LOCATION_FOUND");
            locationManager.removeUpdates(ServiceLocationListener.this);
            if(currentBestLocation!=null){
                broadcastIntent.putExtra("location", currentBestLocation);
            }
            ClientSingleton.getApplicationContext().sendBroadcast(broadcastIntent);
        }
    };
    /**
     * 120,000 ms. Used both as the listening timeout and as the significantly newer or older
     * threshold.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;



    /**
     * Starts listening at once: seeds the best fix from the last known ones and asks the
     * providers for updates until the timer runs.
     */
    public ServiceLocationListener(Context context){
         locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Get the best most recent location currently available
        try {
            LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
            LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            LocationProvider passiveProvider = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER);

            // Seeds the best fix from the last known fixes in GPS, network, passive order. A later
            // provider replaces the seed only if isBetterLocation prefers it.
            if (gpsProvider != null) {
                Location gpsLastLocation = locationManager.getLastKnownLocation(gpsProvider.getName());
                if (isBetterLocation(gpsLastLocation, currentBestLocation)) {
                    currentBestLocation = gpsLastLocation;
                }
            }
            if (networkProvider != null) {
                Location networkLastLocation = locationManager.getLastKnownLocation(networkProvider.getName());
                if (isBetterLocation(networkLastLocation, currentBestLocation)) {
                    currentBestLocation = networkLastLocation;
                }
            }
            if (passiveProvider != null) {
                Location passiveLastLocation = locationManager.getLastKnownLocation(passiveProvider.getName());
                if (isBetterLocation(passiveLastLocation, currentBestLocation)) {
                    currentBestLocation = passiveLastLocation;
                }
            }

            MobileApplication.toLog("MobileApplication.toLog(toString()", "currentBestLocation = " + currentBestLocation);

            // minTime 0 and minDistance 0 ask for every update the provider produces.
            if (gpsProvider != null)
                locationManager.requestLocationUpdates(gpsProvider.getName(), 0, 0, this);

            if (networkProvider != null)
                locationManager.requestLocationUpdates(networkProvider.getName(), 0, 0, this);

            if (passiveProvider != null)
                locationManager.requestLocationUpdates(passiveProvider.getName(), 0, 0, this);

            // With no providers there is nothing to wait for, so the timer runs at once rather
            // than after two minutes.
            if (gpsProvider == null && networkProvider == null && passiveProvider == null) {
                handler.post(timerRunnable);
            } else {
                // stop waiting for better locations after two minutes
                handler.postDelayed(timerRunnable, TWO_MINUTES);
            }
        } catch (SecurityException ex ) {
            // Reached when location permission is missing. finish() then runs the timer
            // immediately.
            finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Takes the same lock as finish().
        synchronized (this) {
            if (isBetterLocation(location, currentBestLocation)) {
                currentBestLocation = location;
                MobileApplication.toLog(this.toString(), "ServiceLocationListener onLocationChanged currentBestLocation = " + currentBestLocation);
                if (currentBestLocation.hasAccuracy()) {
                    // A fix within 100 metres ends the search early.
                    if (currentBestLocation.getAccuracy() <= 100) {
                        this.finish();
                    }
                }
            }
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Removing the pending delayed run first keeps the two-minute timer from firing again later.
     */
    private synchronized void finish() {
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    protected boolean isBetterLocation(Location newLocation, Location bestLocation) {
        if (newLocation == null) {
            // No location is never better
            return false;
        }
        if (bestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - bestLocation.getTime();
        // Example: a fix 150,000 ms newer gives timeDelta 150,000 > 120,000, so it wins regardless
        // of accuracy.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - bestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: 250 m against 30 m gives 220, which is significantly less accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                bestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // Checked in order. A more accurate fix wins even if older, within two minutes. A
            // newer fix wins if it is not less accurate, or if it comes from the same provider and
            // is at most 200 m worse.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}

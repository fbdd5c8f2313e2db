/*
 * Tracks the device position through a fused-location GoogleApiClient and pushes it to
 * SendRequest.setLocation. The latest fix lives in the static mLastLocation, and the static
 * getters read it back. Whenever sending is off, the location service is off or setup fails,
 * (MAX_LOCATION, MAX_LOCATION) is sent instead; 1000 lies outside any valid latitude or longitude.
 * The constructor or startLocationService builds and connects a client, and onConnected then seeds
 * the last location and registers for updates. onLocationChanged keeps the cache current and
 * broadcasts SET_LOCATION once per connection. Enabling and disabling through
 * setModeOfSendLocation persists the "keyGeoEnable" setting and rebuilds or tears down the client.
 */
package smile.android.api.location;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.m1.M1Utils;

public class ContactLocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private String TAG = "ContactLocation";

    /**
     * Static although set per instance, so the most recently constructed instance's context is
     * used by every instance and by the broadcasts.
     */
    private static Context context;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Shared last fix, written by onConnected and onLocationChanged and read by the static
     * getters; null until a first location arrives.
     */
    public static Location mLastLocation;

    private LocationRequest mLocationRequest;
    private static final int LOCATION_RADIUS = 5 * 1000;
    /**
     * 15 * 60 * 1000 = 900000 ms, the preferred gap between fused updates.
     */
    private long UPDATE_INTERVAL = 15 * 60 * 1000;
    /**
     * 20000 ms, the fastest rate the app accepts when other clients trigger updates sooner.
     */
    private long FASTEST_INTERVAL = 20000;
    /**
     * True only when the constructor itself connected the client; onConnected uses it to tell that
     * path apart from a later startLocationService.
     */
    private boolean onCreate = false;
    /**
     * Set on each successful connect and cleared by the first onLocationChanged, so SET_LOCATION
     * is rebroadcast once per connection.
     */
    private boolean firstCall = false;
    /**
     * Static mirror of the "keyGeoEnable" setting that gates whether fixes are forwarded to
     * SendRequest.
     */
    public static boolean isSendLocation = false;

    public static boolean isPerditionGraded = false;

    public static final double MAX_LOCATION = 1000.0;

    /**
     * Connects only when system location is on, the user setting is enabled and checkPermission
     * passes. Otherwise it sends the out-of-range coordinate and may show the enable-location
     * dialog, which appears only if both GPS and network providers are off.
     */
    public ContactLocation(Context context) {
        this.context = context;

        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "mGoogleApiClient onStart isLocationEnabled(context)=" + isLocationEnabled(context));

        ClientSingleton.toLog(TAG, "Foreground checkPermission() = " + checkPermission());
        isSendLocation = ClientSettings.getBoolean("keyGeoEnable", false);
        ClientSingleton.toLog(TAG, "Foreground ClientSettings.getBoolean(SEND_LOCATION) = " + isSendLocation);

        if (ContactLocation.isLocationEnabled(context) && isSendLocation && checkPermission()) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API).build();
            ClientSingleton.toLog(TAG, "mGoogleApiClient onStart");
            mGoogleApiClient.connect();
            onCreate = true;
        } else {
            SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
            ClientSingleton.toLog(TAG, "Foreground SendRequest.setLocation(MAX_LOCATION,MAX_LOCATION)=" + MAX_LOCATION + "," + MAX_LOCATION);
            checkLocationServiceWithDialog(context, context.getString(R.string.location_service_enable2));
        }
    }

    /**
     * Turning sending on while system location is off only shows the dialog and returns, leaving
     * the flag and stored setting unchanged.
     */
    public void setModeOfSendLocation(Context activity, boolean value) {

        if (value && !isLocationEnabled(activity)) {
            checkLocationServiceWithDialog(activity, activity.getString(R.string.location_service_enable2));
            return;
        }

        isSendLocation = value;
        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "mGoogleApiClient setModeOfSendLocation mGoogleApiClient=" + mGoogleApiClient);
        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "mGoogleApiClient setModeOfSendLocation isSendLocation=" + isSendLocation + " mLastLocation=" + mLastLocation);

        // The setting is persisted before the client is rebuilt, so a later constructor call sees
        // the new choice.
        ClientSettings.setParameter("keyGeoEnable", value);
        M1Utils.switchNearByForegroundMode(this.isSendLocation);

        if (!isSendLocation) {
            stopLocationService();
        } else {
            startLocationService();
            // Pushes the cached fix immediately so the server need not wait up to UPDATE_INTERVAL
            // for the next update.
            if (mLastLocation != null) {
                SendRequest.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }
    }

    /**
     * The client is nulled even if removing updates fails, because that exception is swallowed.
     * The out-of-range coordinate is sent even when no client existed.
     */
    public void stopLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient stopLocationService mGoogleApiClient=" + mGoogleApiClient);
        if (mGoogleApiClient != null) {

            mGoogleApiClient.disconnect();
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception e) {
            }
            mGoogleApiClient = null;
        }

        SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
    }

    /**
     * Always discards any existing client and builds a fresh one, so callbacks from the old
     * connection stop. With system location off it falls back to stopLocationService.
     */
    public void startLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService isLocationEnabled(context)=" + isLocationEnabled(context));
        if (isLocationEnabled(context)) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                } catch (Exception e) {
                }
                mGoogleApiClient = null;
            }

            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API).build();

            ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService");

            mGoogleApiClient.connect();
        } else {
            stopLocationService();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation onConnected");

        if (mGoogleApiClient != null) {
            try {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);
                startLocationUpdates();
                firstCall = true;

                if (!onCreate) {
                    isSendLocation = true;
                    ClientSettings.setParameter("keyGeoEnable", true);
                    Intent resend = new Intent(Constants.FIND_CONTACT_BY);
                    context.sendBroadcast(resend);
                }

                // The fused provider can return null right after connecting, so the platform
                // LocationManager cache is tried next.
                if (mLastLocation == null) {
                    mLastLocation = getLastKnownLocation();
                    ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation mLastLocation was null : " + mLastLocation);
                }

                // SET_LOCATION is broadcast here only when some location is known; otherwise the
                // first onLocationChanged sends it through firstCall.
                if (mLastLocation != null) {
                    Intent resend = new Intent(Constants.SET_LOCATION);
                    context.sendBroadcast(resend);
                }
            } catch (Exception e) {
                ClientSettings.setParameter("keyGeoEnable", false);
                stopLocationService();
            }
        }
    }

    /**
     * Skips registration when checkPermission fails; the request asks for high accuracy at the
     * intervals defined above.
     */
    protected void startLocationUpdates() {

        if (!checkPermission()) {
            return;
        }

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this);

        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLocationRequest=" + mLocationRequest.toString());
        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLastLocation=" + mLastLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {
        ClientSingleton.toLog(TAG, "GoogleApiClient getLastLocation onConnectionSuspended i =" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ClientSingleton.toLog(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());

        if (!connectionResult.hasResolution()) {
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    ClientSingleton.getClassSingleton().getContext(),
                    connectionResult.getErrorCode(), 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
            return;
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;

        if (isSendLocation && !ClientSingleton.registratioLostonExit) {
            ClientSingleton.toLog(TAG, "GoogleApiClient getLastLocation onLocationChanged() isSendLocation : " + isSendLocation + " " +
                    mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            SendRequest.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        if (firstCall) {
            Intent resend = new Intent(Constants.SET_LOCATION);
            context.sendBroadcast(resend);
            firstCall = false;
        }
    }

    public static Location getLocation() {
        return mLastLocation;
    }

    /**
     * Returns null without a fix; otherwise LOCATION_PREFIX followed by "lat,lng", e.g. 48.1 and
     * 11.5 give LOCATION_PREFIX + "48.1,11.5".
     */
    public static String getLastLocation() {

        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "GoogleApiClient getLastLocation mLastLocation=" + mLastLocation);
        String location = null;
        if (mLastLocation == null) {
            return location;
        }
        location = ClientSingleton.LOCATION_PREFIX + mLastLocation.getLatitude() + ',' +
                mLastLocation.getLongitude();

        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "GoogleApiClient getLastLocation location=" + location);

        return location;
    }

    /**
     * Same "lat,lng" text as getLastLocation but without the prefix, or null when no fix is
     * cached.
     */
    public static String getYourLastLocation() {

        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "GoogleApiClient getYourLastLocation mLastLocation=" + mLastLocation);
        String location = null;
        if (mLastLocation == null) {
            return location;
        }
        location = mLastLocation.getLatitude() + "," +
                mLastLocation.getLongitude();

        ClientSingleton.toLog(ContactLocation.class.getSimpleName(), "GoogleApiClient getYourLastLocation location=" + location);

        return location;
    }

    /**
     * On KitKat and later it reads LOCATION_MODE and treats a missing setting as disabled. Earlier
     * releases count as enabled when the allowed-providers string is non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                ClientApplication.errorToLog(e);
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Does nothing unless both GPS and network providers are off; a provider whose check throws
     * counts as off. The dialog's checkbox stores its state in "skipLocationService", and the
     * positive button opens the system location settings.
     */
    public static void checkLocationServiceWithDialog(final Context context, String message) {
        boolean gPSProviderEnabled = false;
        boolean nwProviderEnabled = false;

        LocationManager mlocManager = null;
        mlocManager = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));

        try {
            gPSProviderEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            nwProviderEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gPSProviderEnabled && !nwProviderEnabled) {

            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
            container.addView(checkBox);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            checkBox.setText(context.getString(getId("string", "hu_checkbox")));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ClientSettings.setParameter("skipLocationService", isChecked);
                }
            });

            // Resources are looked up by name through ClientApplication, so they resolve against
            // whichever resources the application supplies.
            AlertDialog alertDialog = new AlertDialog.Builder(context, getId("style", "AppCompatAlertDialogStyle"))
                    .setTitle(context.getString(getId("string", "app_name")))
                    .setMessage(message)
                    .setView(container)
                    .setPositiveButton(context.getString(getId("string", "location_service_yes")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton(context.getString(getId("string", "location_service_no")), null)
                    .create();

            // Margins can only be set once the dialog is shown, because getButton returns the
            // negative button only after the dialog has been created and laid out.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button cancelButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int dp = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                    negativeButtonLL.setMargins(dp, 0, dp, 0);
                    cancelButton.setLayoutParams(negativeButtonLL);
                }
            });

            alertDialog.show();
        }
    }

    private static int getId(String typeResources, String stringResource) {
        return ClientApplication.getResourceIdByName(typeResources, stringResource);
    }

    /**
     * Prefers the network provider's cached fix and asks GPS only if that yields null. Returns
     * null when both providers are off or any call throws.
     */
    private Location getLastKnownLocation() {
        Location location = null;

        try {
            LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean GPS = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean Network = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (GPS || Network) {

                if (Network && locationService != null) {
                    location = locationService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (GPS && location == null && locationService != null) {
                    location = locationService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * On Marshmallow and later it returns false only when fine-location permission is not granted
     * and "keyGeoEnable" is already false. When the permission is missing but the setting is true,
     * it still returns true, as it always does on older releases.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && !ClientSettings.getBoolean("keyGeoEnable", false)) {

                ClientSettings.setParameter("keyGeoEnable", false);
                return false;
            }
        }

        return true;
    }
}

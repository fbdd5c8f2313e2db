/*
 * Reverse-geocodes a map coordinate on a background thread and publishes the result as a broadcast
 * instead of returning it. The Geocoder is asked for at most one address. That address's lines are
 * joined with the platform line separator and sent in the "address" extra of a
 * Constants.ADDRESS_LOCATOR broadcast, with the optional MessageInfo attached. Lookup failures and
 * empty results are only logged, so listeners get no broadcast in those cases.
 */
package smile.android.api.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.cti.client.MessageInfo;

public class ContactAddress {

    /**
     * Convenience overload; the resulting broadcast carries no KEY_MESSAGE_INFO extra.
     */
    public static void getContactAddress(final Context context, final LatLng latLng) {
        getContactAddress(context, latLng, null);
    }

    /**
     * Returns at once and spawns a new thread per call, because Geocoder.getFromLocation blocks on
     * network I/O; the caller must listen for ADDRESS_LOCATOR to get the outcome.
     */
    public static void getContactAddress(final Context context, final LatLng latLng, MessageInfo messageInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A null coordinate ends the thread silently: no log and no broadcast.
                if (latLng == null) {
                    return;
                }

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Stays empty unless a catch block below fills it, which lets the no-result branch
                // keep the more specific error.
                String errorMessage = "";

                List<Address> addresses = null;

                try {
                    // Passing 1 as the maximum means the loop below runs at most once, so one
                    // broadcast at most is sent per call.
                    addresses = geocoder.getFromLocation(
                            latLng.latitude,
                            latLng.longitude,
                            // Get just a single address.
                            1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                    ioException.printStackTrace();
                    errorMessage = context.getString(R.string.service_not_available);
                    ArrayList errorMessages = new ArrayList();
                    errorMessages.add(errorMessage);
                    ClientSingleton.toLog(getClass().getSimpleName(), errorMessage);
                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    errorMessage = context.getString(R.string.invalid_lat_long_used);
                    ClientSingleton.toLog(toString(), errorMessage + ". Latitude = " + latLng.latitude +
                            ", Longitude = " + latLng.longitude);
                }

                ClientSingleton.toLog(getClass().getSimpleName(), "addresses=" + addresses);

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    // Only fall back to the generic no-address text when neither exception path
                    // already set a message.
                    if (errorMessage.isEmpty()) {
                        errorMessage = context.getString(R.string.no_address_found);
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), errorMessage);
                } else {
                    for (Address address : addresses) {

                        ArrayList<String> addressFragments = new ArrayList<String>();

                        // Inclusive bound because getMaxAddressLineIndex is the last valid index;
                        // it is -1 when the address has no lines, so nothing is added.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }

                        // Fallback for addresses reporting no lines; a null first line is skipped
                        // and any exception is only printed, leaving the list empty.
                        if (addressFragments.isEmpty()) {
                            try {
                                String firstLine = address.getAddressLine(0);
                                if (firstLine != null) {
                                    addressFragments.add(firstLine);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        // One broadcast per address found; the message info is attached only when
                        // the three-argument overload was given one.
                        Intent addressLocatorBroadcast = new Intent(Constants.ADDRESS_LOCATOR);
                        if (messageInfo != null) {
                            addressLocatorBroadcast.putExtra(IntentConstants.KEY_MESSAGE_INFO, messageInfo);
                        }
                        // Fragments "A" and "B" become "A" + separator + "B"; an empty list yields
                        // an empty string.
                        addressLocatorBroadcast.putExtra("address", TextUtils.join(
                                System.getProperty("line.separator"),
                                addressFragments)
                        );
                        context.sendBroadcast(addressLocatorBroadcast);
                    }

                }
            }
        }).start();

    }
}

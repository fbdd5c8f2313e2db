/*
 * Turns a Location into a postal address on the IntentService worker thread and reports back
 * through a ResultReceiver supplied by the caller. The caller puts the receiver under
 * Constants.RECEIVER and the location under Constants.LOCATION_DATA_EXTRA. onHandleIntent reads
 * both, asks a Geocoder for one address, and sends SUCCESS_RESULT with the address lines or
 * FAILURE_RESULT with a localized message. Every delivery goes through deliverResultToReceiver
 * under RESULT_DATA_KEY, which reads mReceiver, so that field must be assigned first.
 */
package smile.m1project.services.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smile.android.api.client.ClientApplication;
import smile.m1project.MobileApplication;

public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIS";

    /**
     * Replaced at the start of each handled intent and read by deliverResultToReceiver.
     */
    protected ResultReceiver mReceiver;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty unless the IllegalArgumentException branch sets it; the check further down
        // uses this to pick the message.
        String errorMessage = "";

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // With no receiver there is nothing to report to, and deliverResultToReceiver would fail
        // on it, so processing stops here.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        Location location = intent.getParcelableExtra(
                Constants.LOCATION_DATA_EXTRA);
        Log.e("FAI","location="+location);
        if (location == null) {
            // The message is looked up by resource name rather than a generated R id.
            errorMessage =getString(ClientApplication.getResourceIdByName("string","no_location_data_provided"));
            Log.wtf(TAG, errorMessage);
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage);
            return;
        }

        // Addresses come back in the device's current locale.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        try {

            // The last argument, maxResults, is 1, so at most one address is returned.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),

                    1);
        } catch (IOException ioException) {

            // The single message is joined with the platform line separator, the same format used
            // for success results.
            ArrayList<String> list = new ArrayList<>();
            errorMessage =getString(ClientApplication.getResourceIdByName("string","service_not_available"));
            list.add(errorMessage);
            deliverResultToReceiver(Constants.FAILURE_RESULT, TextUtils.join(System.getProperty("line.separator"),list));

            MobileApplication.toLog(TAG, errorMessage + " " + ioException);
            return;

        } catch (IllegalArgumentException illegalArgumentException) {
            // No return here: addresses stays null, so the check below sends FAILURE_RESULT with
            // this message.
            errorMessage = getString(ClientApplication.getResourceIdByName("string","invalid_lat_long_used"));
            MobileApplication.toLog(TAG, errorMessage + ". " + "Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude());
        }


        MobileApplication.toLog(TAG, "addresses="+addresses);
        // A null list covers a failed lookup; an empty list means the geocoder found nothing.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(ClientApplication.getResourceIdByName("string","no_address_found"));
                MobileApplication.toLog(TAG, errorMessage);
            }
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage);
        } else {
            // One SUCCESS_RESULT is sent per address, so with maxResults of 1 there is at most
            // one.
            for(Address address: addresses) {
                ArrayList<String> list = new ArrayList<>();
                // When an address has no lines, getMaxAddressLineIndex returns -1 and the loop
                // adds nothing.
                for(int i = 0;
                i <= address.getMaxAddressLineIndex(); i++) {
                    list.add(address.getAddressLine(i));
                }
                if(list.isEmpty()) {
                    try {
                        String s = address.getAddressLine(0);
                        list.add(s);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                deliverResultToReceiver(Constants.SUCCESS_RESULT, TextUtils.join(System.getProperty("line.separator"), list));
            }
        }
    }

    /**
     * Wraps the message in a Bundle under RESULT_DATA_KEY and sends it with the given code.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }

}

/*
 * Shows the device's last known position as text, with one button that posts it as a chat message
 * to the session named in the launching intent. The position is fixed once in onCreate, taken
 * first from ContactLocation.mLastLocation and then from the enabled location providers. With no
 * position, the button stays disabled.
 */
package smile.android.api.location.googlemap;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.android.api.location.ContactLocation;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;

/**
 * Picks the location to send to the session (IntentConstants.KEY_SESSION_ID). No map can be had
 * here: the screen shows the device's last known coordinates, and Send posts them to the chat as
 * a location message.
 */
public class GoogleMapActivity extends AppCompatActivity {

    /**
     * Fixed in onCreate. sendLocation reads it without a null check, relying on the button being
     * disabled while it is null.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = ContactLocation.mLastLocation != null ? ContactLocation.mLastLocation : lastKnownLocation();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView coordinates = new TextView(this);
        coordinates.setGravity(Gravity.CENTER);
        coordinates.setText(location != null ? getString(R.string.my_location_is) + "\n" + location.getLatitude() + ", " + location.getLongitude()
                : getString(R.string.location_service_enable3));
        layout.addView(coordinates);
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        // With no location, a click can never reach sendLocation.
        send.setEnabled(location != null);
        send.setOnClickListener(v -> sendLocation());
        layout.addView(send);
        setContentView(layout);
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked, in the order getProviders returns them; the first
            // non-null fix wins, whatever its age or accuracy.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null)
                    return l;
            }
        } catch (SecurityException e) {
            // Without location permission, getLastKnownLocation throws; the screen then shows the
            // enable-location text instead of coordinates.
            ClientSingleton.toLog("GoogleMapActivity", "no location permission");
        }
        return null;
    }

    private void sendLocation() {
        final SessionInfo sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(getIntent().getStringExtra(IntentConstants.KEY_SESSION_ID));
        // For example, latitude 52.5 and longitude 13.4 give LOCATION_PREFIX followed by
        // 52.5,13.4.
        final String text = ClientSingleton.LOCATION_PREFIX + location.getLatitude() + ',' + location.getLongitude();
        // An unknown session id sends nothing, but the screen still closes.
        if (sessionInfo != null)
            ThreadPoolManager.getInstance().execute(() -> ClientSingleton.getClientConnector().sendMessage(text, sessionInfo));
        finish();
    }
}

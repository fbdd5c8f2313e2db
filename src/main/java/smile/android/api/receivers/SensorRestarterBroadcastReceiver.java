package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.client.ClientSingleton;
import smile.android.api.services.SipService;

/**
 * Brings SipService back when it was destroyed without the app exiting. A number handed over
 * with it is dialled once the connector is there again.
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientSingleton.toLog("SensorRestarterBroadcastReceiver", "restart SipService " + intent.getAction());
        // SipService dials a number it is handed once its connector is set up.
        context.startService(new Intent(context, SipService.class).putExtra("number", intent.getStringExtra("number")));
    }
}

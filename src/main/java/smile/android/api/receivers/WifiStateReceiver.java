/*
 * Watches Wi-Fi state broadcasts and calls makeWifiOff on the client singleton once Wi-Fi reports
 * disabled.
 */
package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import smile.android.api.client.ClientSingleton;

/**
 * Wi-Fi switched off lets go of the call's Wi-Fi lock.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as WIFI_STATE_UNKNOWN, which never matches DISABLED.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        ClientSingleton.toLog("WifiStateReceiver", "wifi state=" + state);
        // Only DISABLED acts; DISABLING, ENABLING and ENABLED are just logged. Nothing runs before
        // the singleton exists.
        if (state == WifiManager.WIFI_STATE_DISABLED && ClientSingleton.getClassSingleton() != null)
            ClientSingleton.getClassSingleton().makeWifiOff();
    }
}

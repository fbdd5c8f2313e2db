package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.Connectivity;

/**
 * A change of the device's network makes the client reconnect over the new one.
 */
public class NetworkControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientSingleton.toLog("NetworkControlReceiver", intent.getAction() + " connected=" + Connectivity.isConnected(context));
        if (ClientSingleton.getClientConnector() != null)
            ClientSingleton.getClientConnector().networkConnectionChanged();
    }
}

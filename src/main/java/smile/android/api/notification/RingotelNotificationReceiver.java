package smile.android.api.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import smile.android.api.client.ClientSingleton;

/**
 * Follows the phone's own calls: while one rings or is up, the app's ringtone and vibration keep
 * quiet (ClientSingleton.isGsmCallPresent).
 */
public class RingotelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null)
            return;
        ClientSingleton.isGsmCallPresent = !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
        ClientSingleton.toLog("RingotelNotificationReceiver", "phone state=" + state);
    }
}

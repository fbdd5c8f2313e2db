/*
 * Handles media-button broadcasts while a Bluetooth or wired headset is flagged as connected in
 * ClientSingleton. A key press of hook, play or pause triggers LineActions.headsetAction(). Every
 * button broadcast that reaches the end of onReceive is then aborted, whether it was a press or a
 * release.
 */
package smile.android.api.util.headset;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;

/*
 This class is responsible with media button when device is connected with headset
 */
public class MediaButtonIntentReceiver extends MediaButtonReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        ClientSingleton.toLog("MediaButtonReceiver","onReceive - intentAction="+intentAction);
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null){
            return;
        }

        //bluetooth support
        if(!ClientSingleton.getClassSingleton().isBluetoothConnected() && !ClientSingleton.getClassSingleton().isHeadsetConnected()){
            // With neither flag set, the method returns before abortBroadcast, so the button event
            // still reaches other receivers.
            return;
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        long eventtime = event.getEventTime();

        ClientSingleton.toLog("MediaButtonReceiver","onReceive - BluetoothBroadcast event="+event+"\nkeyCode="+keyCode);

        // headsetAction runs only on the press of the key, not on its release.
        if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            try{
                LineActions.headsetAction();
            }catch (Exception e){}
        }

        // abortBroadcast stops ordered delivery to lower-priority receivers.
        abortBroadcast();
    }
}

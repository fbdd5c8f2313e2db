/*
 * Tracks whether a Bluetooth audio device is connected and stores the answer in ClientSingleton's
 * bluetooth-connected flag, which MediaButtonIntentReceiver checks before acting on buttons.
 * connectBluetooth registers broadcast receivers for ACL link, headset connection and headset
 * audio events, plus one custom action. It also asks the adapter for an A2DP proxy, which arrives
 * asynchronously in BluetoothProfileListener. The state receiver depends on the static
 * BluetoothProfileListener.mBluetoothHeadset, so it has no effect until a headset proxy has been
 * stored there. handleBluetoothButtons sets up a separate framework MediaSession that claims media
 * buttons and only logs them.
 */
package smile.android.api.util.headset.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.headset.MediaButtonIntentReceiver;

public class BluetoothConnection {



    public static void connectBluetooth() {

        // One receiver is registered under three filters; its onReceive tells the events apart by
        // action string.
        ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothACLReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothACLReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothACLReceiver,new IntentFilter("HEADSET_INTERFACE_CONNECTED"));

        BluetoothProfile.ServiceListener profileListener = new BluetoothProfileListener();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null) {
            // getProfileProxy returns immediately, and the proxy is delivered later to
            // onServiceConnected. Only A2DP is requested here, so the listener's A2DP branch is
            // the one this call drives.
            mBluetoothAdapter.getProfileProxy(ClientSingleton.getApplicationContext(), profileListener, BluetoothProfile.A2DP);

		    /* Registering our own listener */
            ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }

    }

    private static BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A missing EXTRA_STATE defaults to STATE_DISCONNECTED, so it is handled as a
            // disconnect.
            final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            final int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, 0);
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // No connection or audio event changes the flag until a headset proxy has been stored,
            // because this check returns first.
            if (BluetoothProfileListener.mBluetoothHeadset == null){
                return;
            }
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Log.e("BluetoothConnection", "\n\nDevice name = " + device.getName());
                    // When the audio link is not yet up, startVoiceRecognition asks the headset to
                    // open it. On a false result the code stops and restarts recognition once and
                    // ignores the second result. The flag becomes true either way.
                    if (!BluetoothProfileListener.mBluetoothHeadset.isAudioConnected(device)) {
                        boolean res = BluetoothProfileListener.mBluetoothHeadset.startVoiceRecognition(device);
                        if (!res) {
                            Log.e("BluetoothConnection", "maybe you do not call stopVoiceRecognition previously");
                            BluetoothProfileListener.mBluetoothHeadset.stopVoiceRecognition(device);
                            BluetoothProfileListener.mBluetoothHeadset.startVoiceRecognition(device);
                        }
                        Log.e("BluetoothConnection", "Headset audio connected");
                    } else {
                        Log.e("BluetoothConnection", "Headset audio connected already");
                    }
                    ClientSingleton.getClassSingleton().setBluetoothConnected(true);
                }
                else if(state == BluetoothHeadset.STATE_DISCONNECTED){
                    ClientSingleton.getClassSingleton().setBluetoothConnected(false);
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))  {
                int valueForStateConnected;
                // EXTRA_STATE is read again with 10 as the default, so a missing extra takes the
                // audio-disconnected case.
                valueForStateConnected = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 10);
                switch(valueForStateConnected) {
                    case 10:    // STATE_AUDIO_DISCONNECTED
                        // Stopping recognition here pairs with the start made on connect. The flag
                        // is cleared even though the profile itself may still be connected.
                        BluetoothProfileListener.mBluetoothHeadset.stopVoiceRecognition(device);
                        ClientSingleton.getClassSingleton().setBluetoothConnected(false);
                        break;
                    case 12:     // STATE_AUDIO_CONNECTED
                        break;
                    case 11:     // STATE_AUDIO_CONNECTING
                    default:
                        break;

                }
            }
        }
    };

    /**
     * Target of the reflective connect call for HEADSET_INTERFACE_CONNECTED; while it is null that
     * action has no effect.
     */
    private static IBluetoothHeadset ibth = null;

    /**
     * ACL link events set the flag for any device, not only headsets. A disconnect clears it
     * only when no headset remains connected.
     */
    private static BroadcastReceiver bluetoothACLReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("BluetoothConnection","bluetoothReceiver action "+action);
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.e("BluetoothConnection","bluetoothReceiver device "+d);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.e("BluetoothConnection","Headset ACTION_ACL_CONNECTED");
                ClientSingleton.getClassSingleton().setBluetoothConnected(true);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // For example, if a watch drops its ACL link while a headset is still connected,
                // the HEADSET state is STATE_CONNECTED and the flag stays true. A missing adapter
                // counts as no headset.
                if (adapter == null || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
                    ClientSingleton.getClassSingleton().setBluetoothConnected(false);
                }
            }
            else if("HEADSET_INTERFACE_CONNECTED".equals(action)){
                if(null != ibth){
                    try {
                        // This uses this class's mDevice, not BluetoothProfileListener.mDevice. A
                        // failure (connect is called by reflection: newer
                        // Android wants an AttributionSource too) leaves the flag unchanged.
                        ibth.getClass().getMethod("connect", BluetoothDevice.class).invoke(ibth, mDevice);
                        ClientSingleton.getClassSingleton().setBluetoothConnected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    /**
     * Public static device passed to the reflective connect call above; it starts as null and this
     * class never assigns it.
     */
    public static BluetoothDevice mDevice = null;

    /**
     * Each call creates a new MediaSession and keeps no reference to it.
     */
    public static void handleBluetoothButtons() {

        MediaSession.Callback callback = new MediaSession.Callback() {

            String TAG = "BluetoothConnection";

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String action = mediaButtonEvent.getAction();
                ClientSingleton.toLog("BluetoothReceiver","MediaSession.Callback - BluetoothBroadcast intentAction="+action);
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra( Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        ClientSingleton.toLog("BluetoothReceiver","MediaSession.Callback - BluetoothBroadcast event.getKeyCode()="+event.getKeyCode()+"\nevent.getAction()="+event.getAction());
                        int keyAction = event.getAction();
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                        }
                    }
                }
                return true;
            }

            @Override
            public void onPlay() {
                ClientSingleton.toLog(TAG,"handleBluetoothButtons onPlay");
            }

            @Override
            public void onStop() {
                ClientSingleton.toLog(TAG,"handleBluetoothButtons onStop");
            }

            @Override
            public void onPause() {
                ClientSingleton.toLog(TAG,"handleBluetoothButtons onPause");
            }
        };
        MediaSession mediaSession = new MediaSession(ClientSingleton.getApplicationContext(), "MediaSessionBluetoothConnection");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(callback);
        // Only the supported actions are declared, which lets the session advertise play and pause
        // handling; no playback state or position is set.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
                .build());
        // Only an active session is offered media-button events.
        mediaSession.setActive(true);

    }


    /**
     * Builds a compat session whose media-button fallback is MediaButtonIntentReceiver, so buttons
     * can arrive as broadcasts through that receiver instead of through this callback.
     */
    private void initMediaSession() {
        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

            String TAG = "BluetoothConnection";

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String action = mediaButtonEvent.getAction();
                Log.e("BluetoothReceiver","MediaSession.Callback - BluetoothBroadcast intentAction="+action);
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra( Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        Log.e("BluetoothReceiver","MediaSession.Callback - BluetoothBroadcast event.getKeyCode()="+event.getKeyCode()+"\nevent.getAction()="+event.getAction());
                        int keyAction = event.getAction();
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                        }
                    }
                }
                // Returning true marks every button intent as handled here.
                return true;
            }

            @Override
            public void onPlay() {
                Log.e(TAG,"handleBluetoothButtons onPlay");
            }

            @Override
            public void onStop() {
                Log.e(TAG,"handleBluetoothButtons onStop");
            }

            @Override
            public void onPause() {
                Log.e(TAG,"handleBluetoothButtons onPause");
            }
        };


        final ComponentName myEventReceiver = new ComponentName(ClientSingleton.getApplicationContext(), MediaButtonIntentReceiver.class);
        // The component name links the session to MediaButtonIntentReceiver for media-button
        // delivery.
        MediaSessionCompat mediaSession = new MediaSessionCompat(ClientSingleton.getApplicationContext(), "Tag", myEventReceiver, null);
        mediaSession.setCallback(callback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(ClientSingleton.getApplicationContext(), MediaButtonIntentReceiver.class);

        // FLAG_IMMUTABLE satisfies the rule, from Android 12 on, that every PendingIntent declares
        // its mutability; request code 0 is the only one used here.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);

        mediaSession.setMediaButtonReceiver(mbrIntent);
    }

}

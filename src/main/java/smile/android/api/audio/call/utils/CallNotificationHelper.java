/*
 * Keeps one app-wide binding to MediaSessionService and a MediaControllerCompat on its session, so
 * call state changes can reach that service as custom actions; it also manages a full-screen
 * overlay view for calls. createMediaSession binds the service, and once the bind completes the
 * controller is built from the binder's session token and the service is also started.
 * releaseMediaSession undoes the controller, binding and started state once. setNotificationState
 * is dropped until the controller exists. setCallView must come before showCallView, and the two
 * show/hide methods act only when the view's attached state changes.
 */
package smile.android.api.audio.call.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.cti.client.LineInfo;

public class CallNotificationHelper {

    private static String TAG = CallNotificationHelper.class.getSimpleName();

    /**
     * Set only while the service is connected; cleared on disconnect and on release.
     */
    private static MediaSessionService.ButtonHandlerBinder playerServiceBinder;
    private static MediaControllerCompat.Callback callback;
    private static ServiceConnection serviceConnection;
    private static MediaControllerCompat mediaController;
    /**
     * Makes releaseMediaSession run its teardown once per createMediaSession; only
     * createMediaSession sets it back to false.
     */
    private static boolean isServiceUnbound;
    /**
     * Tracks whether callView is attached, because WindowManager throws when a view is added twice
     * or a detached view is removed.
     */
    private static boolean isViewAdded;

    private static View callView;

    /**
     * lineInfo is only logged. Binding is asynchronous, so mediaController stays null, and
     * setNotificationState does nothing, until onServiceConnected runs.
     */
    public static void createMediaSession(final LineInfo lineInfo){

        ClientSingleton.toLog(TAG, "AUDIOFOCUS registerMediaButtonIntentReceiver register="+ lineInfo);

        callback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceConnected");
            }
        };

        serviceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                playerServiceBinder = (MediaSessionService.ButtonHandlerBinder) iBinder;

                ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceConnected playerServiceBinder="+ playerServiceBinder);

                try {
                    // The token-based MediaControllerCompat constructor declares RemoteException;
                    // on failure the controller stays null and later state updates are ignored.
                    mediaController = new MediaControllerCompat(ClientSingleton.getApplicationContext(), playerServiceBinder.getMediaSessionToken());
                    mediaController.registerCallback(callback);
                    // Called once by hand so the current playback state is delivered at once,
                    // since the registered callback only hears later changes.
                    callback.onPlaybackStateChanged(mediaController.getPlaybackState());


                    // Starting as well as binding keeps the service alive beyond the binding,
                    // which is why releaseMediaSession both unbinds and stops it.
                    ClientSingleton.getApplicationContext().startService(new Intent(ClientSingleton.getApplicationContext(), MediaSessionService.class));
                } catch (RemoteException e) {
                    mediaController = null;
                }
            }

            // Runs when the service is lost unexpectedly, not after unbindService; clearing the
            // controller turns setNotificationState into a no-op.
            public void onServiceDisconnected(ComponentName name) {
                playerServiceBinder = null;
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceConnected onServiceDisconnected="+ mediaController);

                if (mediaController != null) {
                    mediaController.unregisterCallback(callback);
                    mediaController = null;
                }
            }

        };

        ClientSingleton.getApplicationContext().bindService(new Intent(ClientSingleton.getApplicationContext(), MediaSessionService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        // Set after bindService so a following releaseMediaSession will unbind.
        isServiceUnbound = false;
    }

    /**
     * The flag is set first, so a second call before the next createMediaSession returns at once.
     * MediaSessionService calls this itself when it has no active line or the last call
     * disconnects.
     */
    public static void releaseMediaSession(){

        if (!isServiceUnbound) {

            isServiceUnbound = true;

            playerServiceBinder = null;
            if (mediaController != null) {
                mediaController.unregisterCallback(callback);
                mediaController = null;
            }

            // unbindService throws if the connection is not registered; catching it leaves the
            // flag set and skips stopService in that case.
            try {
                ClientSingleton.getApplicationContext().unbindService(serviceConnection);

                Intent serviceIntent = new Intent(ClientApplication.getClassSingleton(), MediaSessionService.class);
                ClientSingleton.getApplicationContext().stopService(serviceIntent);
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * state becomes the custom action name read by MediaSessionService, and lineHash lets it find
     * the line; for example GOT_ON_HOLD with a line's hash reposts that line's on-hold
     * notification.
     */
    public static void setNotificationState(String state, int lineHash){
        ClientSingleton.toLog(TAG, "AUDIOFOCUS FromNotificationReceiver action="+ state +" mediaController="+ mediaController);

        if (mediaController == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt(Constants.LINE_INFO_HASH, lineHash);
        mediaController.getTransportControls().sendCustomAction(state, bundle);

    }

    public static void setCallView(View view){
        callView = view;
    }


    public static void hideCallView(){

        if (!isViewAdded)
            return;

        WindowManager wm = (WindowManager) ClientSingleton.getClassSingleton().getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(callView);
        isViewAdded = false;
    }

    public static void showCallView(){

        if (isViewAdded)
            return;

        WindowManager wm = (WindowManager) ClientSingleton.getClassSingleton().getSystemService(Context.WINDOW_SERVICE);
        // callView must be set by setCallView before this runs.
        wm.addView(callView, getCallLayoutParams());

        isViewAdded = true;
    }

    private static WindowManager.LayoutParams getCallLayoutParams(){

        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE covers
        // older releases.
        int  floatingWindowType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;


       // The overlay never takes key focus, passes touches outside itself to windows behind, and
       // can show over the lock screen and turn the screen on.
       int FLAG_IS_FOCUSABLE =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                floatingWindowType,
                FLAG_IS_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );


        // With MATCH_PARENT size and top-left gravity, zero offsets pin the overlay to the corner
        // so it covers the whole screen.
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                return layoutParams;
    }
}

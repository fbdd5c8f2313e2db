/*
 * Bound and started service that owns the call MediaSessionCompat, holds audio focus while a call
 * is shown, and turns call state strings and headset or media keys into notifications, foreground
 * status and call commands. CallNotificationHelper binds it and sends states as custom actions;
 * onCustomAction resolves the line by hash, and refreshNotificationAndForegroundStatus picks a
 * notification for each state. onMediaButtonEvent maps key codes to answer, drop, mute, speaker
 * and conference actions on a remembered line. The first incoming or outgoing state makes the
 * service foreground, later ones only repost notifications keyed by the line's hashCode, and a
 * disconnect with no active line left stops foreground and releases the session through the
 * helper.
 */
package smile.android.api.audio.call.utils;

import static smile.android.api.client.CallConstants.GOT_CONNECT_CALL;
import static smile.android.api.client.CallConstants.GOT_DISCONNECT_CALL;
import static smile.android.api.client.CallConstants.GOT_INCOMING_CALL;
import static smile.android.api.client.CallConstants.GOT_MUTING_CALL;
import static smile.android.api.client.CallConstants.GOT_ON_CONFERENCE;
import static smile.android.api.client.CallConstants.GOT_ON_HOLD;
import static smile.android.api.client.CallConstants.GOT_OUTGOING_CALL;
import static smile.android.api.client.CallConstants.GOT_SHOW_SCREEN;
import static smile.android.api.client.CallConstants.GOT_SPEAKER_CALL;
import static smile.android.api.client.CallConstants.GOT_VIDEO_CALL;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import smile.android.api.activity.MainActivity;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.permissions.BatteryOptimization;
import smile.cti.client.LineInfo;

public final class MediaSessionService extends Service {

    private String TAG = MediaSessionService.class.getSimpleName();

    private MediaSessionCompat mediaSession;
    private final int CALL_NOTIFICATION = 119990;
    /**
     * True after the first startForeground; decides whether incoming or outgoing states call
     * startForeground or only post a notification. Reset on the final disconnect.
     */
    private boolean isForegroundStarted;

    /**
     * Built only on Android O and later; older versions use the listener-based focus calls, so
     * this stays null there.
     */
    @Nullable
    private AudioFocusRequest audioFocusRequest;

    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_REWIND |
                    PlaybackStateCompat.ACTION_FAST_FORWARD);

    private AudioManager audioManager;
    /**
     * Keeps focus from being requested twice; cleared by onStopService and by the binder methods
     * so the next onCreate asks again.
     */
    private boolean audioFocusRequested = false;

    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, ClientSingleton.getApplicationContext().getPackageName()+"."+ TAG);
        // These flags make media button and transport control events reach mediaSessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(mediaSessionCallback);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, getApplicationContext(), MediaButtonReceiver.class);
        // Button presses go to MediaButtonReceiver, which forwards them to onStartCommand; Android
        // 12 and later require an explicit mutability flag on PendingIntents.
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));


        // A session activity is set only when an activity is loaded, using that activity's class
        // so tapping the session opens it.
        if (ClientSingleton.getClassSingleton().isActivityLoaded()) {
            Context applicationContext = getApplicationContext();
            Context activityContext = ClientSingleton.getClassSingleton().getContext();

            Intent sessionIntent = new Intent(applicationContext, activityContext.getClass());
            mediaSession.setSessionActivity(PendingIntent.getActivity(applicationContext, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE));
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate audioFocusRequested="+audioFocusRequested);

        // On a fresh service the flag is false, so focus is requested; if it is denied, onCreate
        // returns before activating the session or posting any notification.
        if (!audioFocusRequested) {

            audioFocusRequested = true;
            int audioFocusResult;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
            else
                audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate audioFocusResult ="+audioFocusResult);

            if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;

        }

        mediaSession.setActive(true);

        LineInfo lineInfo = LineActions.getActiveLine();

        ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate lineInfo ="+lineInfo);

        // State 2 counts as incoming and any other state as outgoing; an active line in state 2
        // gives GOT_INCOMING_CALL and the first startForeground.
        if (lineInfo != null)
            refreshNotificationAndForegroundStatus(lineInfo.getState() == 2 ?
                    CallConstants.GOT_INCOMING_CALL : CallConstants.GOT_OUTGOING_CALL, lineInfo);
        else {
            // With no active line there is nothing to show, so the helper unbinds and stops this
            // service.
            try {
                CallNotificationHelper.releaseMediaSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The callback and button receiver are detached before release so late events do not reach a
     * released session; stopSelf ends the started state.
     */
    public void release() {
        if (mediaSession != null){
            mediaSession.setCallback(null);
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.release();
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        Log.d(TAG, "AUDIOFOCUS onStartCommand mediaSession="+mediaSession+" action="+(startIntent != null ? startIntent.getAction() : null));

        // MediaButtonReceiver.handleIntent passes ACTION_MEDIA_BUTTON intents to the session,
        // which calls onMediaButtonEvent; other intents are ignored.
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AUDIOFOCUS SErvice onDestroy");

        // Focus is abandoned and the session deactivated before release, because release leaves
        // the session unusable.
        onStopService();
        release();
    }

    private void onStopService(){

        Log.d(TAG, "AUDIOFOCUS onStopService audioFocusRequested="+audioFocusRequested);

        if (audioFocusRequested) {
            audioFocusRequested = false;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            else
                audioManager.abandonAudioFocus(audioFocusChangeListener);

            Log.d(TAG, "AUDIOFOCUS onStopService audioManager abandon");
        }

        // Runs even when no focus was requested.
        mediaSession.setActive(false);
    }

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        // The line persists between events: it is set by the last custom action, or else taken
        // from the calling line on the first button press; once that line has ended, from the
        // line still working.
        private Uri currentUri;
        private LineInfo lineInfo = null;

        @Override
        public void onPlay() {
            Log.d(TAG, "AUDIOFOCUS onStartCommand mediaSessionCallback onPlay");
        }

        @Override
        public void onCustomAction(String action, Bundle bundle) {

            // The hash comes from CallNotificationHelper.setNotificationState; if the lookup
            // yields null, the refresh does nothing.
            int lineHash = bundle.getInt(Constants.LINE_INFO_HASH);
            lineInfo = LineActions.getLineInfo(lineHash);

            Log.d(TAG, "AUDIOFOCUS onCustomAction command="+action+" lineHash="+lineHash+" lineInfo="+lineInfo);

            refreshNotificationAndForegroundStatus(action, lineInfo);
        }


        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            String intentAction = mediaButtonIntent.getAction();
            Log.d(TAG, "AUDIOFOCUS intentAction="+intentAction);

            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                // Both key down and key up arrive here, so answer and drop act only on
                // ACTION_DOWN.
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int action = event.getAction();
                int keyCode = event.getKeyCode();

                if (lineInfo == null)
                    lineInfo = LineActions.getCallingLine();
                else if (lineInfo.getState() == 0)
                    lineInfo = LineActions.getActiveLine();


                // Without any line the event gets only the default handling.
                if (lineInfo == null)
                    return super.onMediaButtonEvent(mediaButtonIntent);

                Log.d(TAG, "AUDIOFOCUS action="+action+" keyCode="+keyCode+" lineInfo="+lineInfo+" state="+lineInfo.getState());



                // For example, PLAY on key down drops a line in state 3 and answers any other;
                // PREVIOUS toggles the speaker, REWIND joins a conference, FAST_FORWARD makes the
                // line active.
                switch (keyCode){
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // For a line in state 3, HEADSETHOOK or PAUSE only shows the call screen;
                        // other states fall through to the answer-or-drop logic.
                        if (lineInfo.getState() == 3) {
                            refreshNotificationAndForegroundStatus(GOT_SHOW_SCREEN, lineInfo);
                            break;
                        }
                        // falls through to answer the call on key down
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (action == KeyEvent.ACTION_DOWN) {
                            try {
                                if (lineInfo.getState() == 3)
                                    ClientSingleton.getClientConnector().dropCall(lineInfo);
                                else
                                    ClientSingleton.getClientConnector().answerCall(lineInfo, false);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MUTE:
                        // MUTE, VOLUME_MUTE and NEXT all toggle the microphone through the refresh
                        // method, whatever the key action.
                        refreshNotificationAndForegroundStatus(GOT_MUTING_CALL, lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        refreshNotificationAndForegroundStatus(GOT_ON_CONFERENCE, lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (action == KeyEvent.ACTION_DOWN) {
                            try {
                                ClientSingleton.getClientConnector().dropCall(lineInfo);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        refreshNotificationAndForegroundStatus(GOT_SPEAKER_CALL, lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        ClientSingleton.getClientConnector().joinToConference(lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        ClientSingleton.getClientConnector().setActiveLine(lineInfo);
                        break;

                }

            }

            // The base handler always runs afterwards, so the session can still dispatch play and
            // pause keys to its own callbacks.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

    };

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            Log.d(TAG, "AUDIOFOCUS audioFocusChangeListener focusChange="+focusChange);

            // Regaining full focus only reaches onPlay, which logs; focus loss gets no handling
            // here.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                mediaSessionCallback.onPlay();
        }
    };


    /**
     * Given to CallNotificationHelper on bind; its session token lets the helper build a
     * MediaControllerCompat. restartAudioSession and unbind only clear the focus flag, so the next
     * onCreate requests focus again; neither abandons focus.
     */
    public class ButtonHandlerBinder extends Binder {

        public MediaSessionCompat.Token getMediaSessionToken(){
            return mediaSession.getSessionToken();
        }

        public void restartAudioSession(){
            audioFocusRequested = false;
            Log.d(TAG, "AUDIOFOCUS restartAudioSession mediaSession.isActive()="+mediaSession.isActive());
        }

        public void unbind(){
            audioFocusRequested = false;
            Log.d(TAG, "AUDIOFOCUS restartAudioSession mediaSession.isActive()="+mediaSession.isActive());

        }

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; every instance reads this service's session.
        return new ButtonHandlerBinder();
    }

    /**
     * Notifications are keyed by lineInfo.hashCode(), so each line's notification is replaced in
     * place and cancelled by the same id. Most branches end by passing the state to
     * notifyAudioCallInterface; mute, speaker and a disconnect that leaves an active line return
     * early.
     */
    private void refreshNotificationAndForegroundStatus(final String state, final LineInfo lineInfo){

        if (lineInfo == null)
            return;

        ClientSingleton.toLog(TAG, "refreshNotificationAndForegroundStatus state="+ state +" isForegroundStarted="+ isForegroundStarted+
                "\n"+"LineActions.getActiveLine()="+LineActions.getActiveLine()+
                " LineActions.getWorkingLines()="+LineActions.getWorkingLines()+
                "\n"+"lineInfo="+lineInfo+" lineInfo="+lineInfo.getName()+" lineInfo.getContacts()="+lineInfo.getContacts()+
                "\n"+" Foreground.currentResumedActivity="+Foreground.currentResumedActivity+
                "\n"+" Foreground.isDeviceLockedAndSecure="+ ClientSingleton.isDeviceLockedAndSecure() +
                "\n"+" ClientSingleton.isDeviceInBackground="+ ClientSingleton.isDeviceInBackground()
        );


        if (GOT_INCOMING_CALL.equals(state)){

            if (!isForegroundStarted) {
                isForegroundStarted = true;

                // On Android Q and later, when the device is locked and secure or no activity is
                // resumed, the full call notification is used unless MainActivity is in front.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                        (ClientSingleton.isDeviceLockedAndSecure() || Foreground.currentResumedActivity == null)) {

                    if (Foreground.currentResumedActivity == null || !(Foreground.currentResumedActivity instanceof MainActivity)) {
                        startForeground(lineInfo.hashCode(), CallNotification.onNotificationCall26(lineInfo, false, mediaSession));
                    } else
                        startForeground(lineInfo.hashCode(), CallNotification.smallInOutLineNotification(lineInfo, true, mediaSession));

                } else if (BatteryOptimization.isMiui(ClientSingleton.getApplicationContext())) {

                    // On MIUI devices the full notification is used only when no activity is
                    // resumed.
                    if (Foreground.currentResumedActivity == null)
                        startForeground(lineInfo.hashCode(), CallNotification.onNotificationCall(lineInfo, false, mediaSession));
                    else
                        startForeground(lineInfo.hashCode(), CallNotification.smallInOutLineNotification(lineInfo, true, mediaSession));

                    ClientSingleton.getClassSingleton().getContext();
                } else {
                    startForeground(lineInfo.hashCode(), CallNotification.smallInOutLineNotification(lineInfo, true, mediaSession));

                    ClientSingleton.getClassSingleton().getContext();
                }
            } else
                NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.smallInOutLineNotification(lineInfo, true, mediaSession));

            // Incoming calls also ask the interface to show the call screen before the final state
            // notification.
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(GOT_SHOW_SCREEN, lineInfo);
        }else if (GOT_OUTGOING_CALL.equals(state)){

            if (!isForegroundStarted) {
                isForegroundStarted = true;
                startForeground(lineInfo.hashCode(), CallNotification.smallInOutLineNotification(lineInfo, false, mediaSession));
            }else
                NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.repaintNotification(lineInfo, mediaSession));

        }else if (GOT_ON_HOLD.equals(state)){

            NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.smallOnHoldLineNotification(lineInfo));
        }else if (GOT_CONNECT_CALL.equals(state) || GOT_VIDEO_CALL.equals(state)){
            NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.repaintNotification(lineInfo, mediaSession));

            ClientSingleton.getClassSingleton().notifyAudioCallInterface(GOT_SHOW_SCREEN, lineInfo);
        }else if (GOT_ON_CONFERENCE.equals(state)){
            NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.repaintNotification(lineInfo, mediaSession));

        }else if (GOT_MUTING_CALL.equals(state)){
            // Toggles from the current microphone state, so each call flips mute once.
            ClientSingleton.getClassSingleton().setMicrophoneMute(!ClientSingleton.isMicrophoneMute());

            NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.repaintNotification(lineInfo, mediaSession));

            return;
        }else if (GOT_SPEAKER_CALL.equals(state)){
            ClientSingleton.getClassSingleton().setSpeakerphoneOn(!ClientSingleton.isSpeackerphoneOn());

            NotificationManagerCompat.from(MediaSessionService.this).notify(lineInfo.hashCode(), CallNotification.repaintNotification(lineInfo, mediaSession));
            return;
        }else if (GOT_DISCONNECT_CALL.equals(state)){

            // If another line is still active, only this line's notification is cancelled and the
            // interface is told this line ended and the active line is connected; otherwise
            // foreground stops, the notification is removed and the helper unbinds and stops the
            // service.
            if (LineActions.getActiveLine() != null) {
                NotificationManagerCompat.from(this).cancel(lineInfo.hashCode());

                ClientSingleton.getClassSingleton().notifyAudioCallInterface(GOT_DISCONNECT_CALL, lineInfo);

                LineInfo activeLine = LineActions.getActiveLine();
                if (activeLine != null)
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(GOT_CONNECT_CALL, activeLine);

                return;
            }else {
                stopForeground(true);
                isForegroundStarted  = false;

                CallNotificationHelper.releaseMediaSession();
            }
        }

        ClientSingleton.getClassSingleton().notifyAudioCallInterface(state, lineInfo);
    }

    /**
     * True when any of the four checks holds: no loaded activity, a locked secure device, or
     * either background flag.
     */
    private boolean isAppBackground(){
        return !ClientSingleton.getClassSingleton().isActivityLoaded() ||
                ClientSingleton.isDeviceLockedAndSecure() ||
                ClientSingleton.isDeviceInBackground() ||
                ClientSingleton.getClassSingleton().isAppInBackground();
    }
}

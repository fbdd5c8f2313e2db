/*
 * Inflates a call screen with an ActiveLineBase panel and a hidden video pane, and registers
 * itself with ClientSingleton as an audio listener. Line events from hasCall, connectCall,
 * gotConnected and disconnectCall store the current line and its first contact and pass the line
 * on to the panel. showVideoCallWindow either answers a pending call with video or swaps the panel
 * for the video pane and starts video. The global ClientSingleton.videoCallActivityVisible flag is
 * shared with other code. create() must run first, because the event methods use views and the
 * panel that it sets.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.audio.call.video.VideoCallScreen;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.LineActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallLayoutAlert extends CallLayoutBase implements AudioLineListener {
    /**
     * First contact of the latest line given to hasCall; it is not cleared by disconnectCall, so
     * it can outlive the call.
     */
    private ContactInfo contactInfo;
    /**
     * Set by hasCall and cleared by disconnectCall; while null, makeAudioCall and
     * showVideoCallWindow do nothing.
     */
    private LineInfo currentLineInfo;
    private View mView;
    private LinearLayout content_body;
    private ActiveLineBase activeLineBase = null;
    private String TAG = "CallActivity_smile";


    /**
     * Add contact to call
     */
    public static final int ADD_CONTACT_TO_CALL = 10198;
    /**
     * Set true by gotConnected and initVideo, reset to false only by disconnectCall.
     */
    private boolean isConnected = false;

    private View videoCallPane;
    /**
     * Non-null only from initVideo until disconnectCall; isVideoScreenAvailable reports exactly
     * this.
     */
    private VideoCallScreen videoCallScreen;
    protected WindowManager.LayoutParams params;

    public CallLayoutAlert(Context context) {
        super(context);
    }


    /**
     * Builds and returns the call view; the listener is registered only after activeLineBase and
     * both panes exist, so early callbacks find them set.
     */
    public View create() {
        LayoutInflater mInflater =
                (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );
        // A null parent with attachToRoot false means the returned view is not attached to this
        // layout; the caller must place it.
        mView = mInflater.inflate(R.layout.call_phone_layout, null, false);
        long timeStart = System.currentTimeMillis();
        ClientSingleton.toLog(TAG, "onCreateed");
        activeLineBase = new ActiveLineBase();
        content_body =  mView.findViewById(R.id.content_body);
        videoCallPane =  mView.findViewById(R.id.llVideoLayout);
        // The video pane starts hidden; initVideo and disconnectCall swap its visibility with
        // content_body.
        videoCallPane.setVisibility(View.GONE);
        content_body.addView(activeLineBase);
        ClientSingleton.getClassSingleton().addAudioListener(this);
        long timeEnd = System.currentTimeMillis();
        ClientSingleton.toLog(TAG, "onCreateed done: " + (timeEnd - timeStart) + " ms");
        return mView;
    }



    /**
     * Takes the contact from the first element the contact set yields; with an empty set the
     * previous contactInfo is kept.
     */
    @Override
    public void hasCall(LineInfo lineInfo) {
        currentLineInfo = lineInfo;
        ClientSingleton.toLog(getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
        if (lineInfo.getContacts().size() > 0) {
            contactInfo = lineInfo.getContacts().iterator().next();
        }
        activeLineBase.onCall(lineInfo);
    }


    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Errors from the panel update or from stopping the ringtone are printed, not thrown. The log
     * line reads currentLineInfo, not the argument.
     */
    public synchronized void gotConnected(LineInfo lineInfo) {
        isConnected = true;
        ClientSingleton.toLog(getClass().getSimpleName(), "gotConnected" + " bigActiveline.connect( lineInfo) " + " lineInfo=" + currentLineInfo.toString());
        try {
            activeLineBase.onCall(lineInfo);
            LineActions.stopRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isVideoScreenAvailable() {
        return videoCallScreen != null;
    }


    /**
     * Closes any video screen and shows the audio panel again before giving the panel the final
     * line state. It then clears the line, resets isConnected and hides the window.
     */
    public void disconnectCall(LineInfo lineInfo) {
        ClientSingleton.toLog(this.toString(), "gotDisconnected currentLineInfo " + currentLineInfo + " state=" + (currentLineInfo != null ? currentLineInfo.getState() : -1));
        if (videoCallScreen != null) {
            videoCallScreen.closeLayout();
            ClientSingleton.videoCallActivityVisible = false;
            videoCallScreen = null;
            content_body.setVisibility(View.VISIBLE);
            videoCallPane.setVisibility(View.GONE);
        }
        // A null line skips only the panel update; the cleanup after it still runs.
        if (lineInfo != null)
            activeLineBase.onCall(lineInfo);
        currentLineInfo = null;
        isConnected = false;
        hideCallWindow();
    }


    @Override
    public void setSpeakerphoneOn(boolean isOn) {
        this.activeLineBase.setSpeakerphoneOn(isOn);
    }

    @Override
    public void setMicrophoneMute(boolean isOn) {
        this.activeLineBase.setMicrophoneMute(isOn);
    }


    /**
     * Does nothing without a contact; otherwise sets the global flag, so a later
     * showVideoCallWindow does not build a second screen.
     */
    private void initVideo(boolean showVideoLayout) {
        if (contactInfo == null) {
            return;
        }
        ClientSingleton.videoCallActivityVisible = true;
        isConnected = true;
        videoCallScreen = new VideoCallScreen(videoCallPane, contactInfo, true, currentLineInfo);
        videoCallScreen.setLayoutsVisible();
        content_body.setVisibility(View.GONE);
        videoCallPane.setVisibility(View.VISIBLE);
    }

    /**
     * Answers the current line as audio only and marks it as non-video.
     */
    public void makeAudioCall(Object ids) {
        if (currentLineInfo != null) {
            ClientSingleton.getClientConnector().answerCall(currentLineInfo, false);
            currentLineInfo.setVideo(false);
        }
    }


    /**
     * A connect event refreshes the screen the same way as a new call.
     */
    @Override
    public void connectCall(LineInfo lineInfo) {
        hasCall(lineInfo);
    }


    @Override
    public void showCallWindow() {
        CallNotificationHelper.showCallView();
    }

    @Override
    public void hideCallWindow() {
        CallNotificationHelper.hideCallView();
    }

    /**
     * Asks the app to switch to sessions for this contact's user ID, then hides the call window.
     */
    @Override
    public void createSession(ContactInfo contactInfo) {
        Intent intent = new Intent(Constants.SWITCH_TO_SESSIONS);
        intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
        hideCallWindow();
    }

    /**
     * For other states, the video screen is built only when the global flag is false. The video
     * layout is still registered and video started, and any exception is printed.
     */
    @Override
    public void showVideoCallWindow() {
        if (currentLineInfo == null)
            return;
        // state 2: incoming call still pending, answer it with video
        if (currentLineInfo.getState() == 2) {
            ClientSingleton.getClientConnector().answerCall(currentLineInfo, true);
        } else {
            try {
                if (contactInfo == null)
                    return;
                if (!ClientSingleton.videoCallActivityVisible)
                    initVideo(true);
                ClientSingleton.getClassSingleton().addVideoCallLayout(contactInfo, false);
                ClientSingleton.getClientConnector().startVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

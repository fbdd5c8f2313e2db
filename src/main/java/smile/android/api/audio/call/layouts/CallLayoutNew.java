/*
 * A call screen on a LinearLayout that takes a PermissionRequestActivity in create() and asks it
 * to check audio-record permission when a line with a contact is shown. showActiveLine,
 * gotConnected, gotDisconnected and makeVideoCall are its entry points. They share the current
 * line, its first contact and the global ClientSingleton.videoCallActivityVisible flag. create()
 * must run before them, because it builds the panel and the video and body panes. gotDisconnected
 * restores the audio panel and clears the line, but leaves isConnected and any window state as
 * they are.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.video.VideoCallScreen;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallLayoutNew extends LinearLayout implements AudioLineListener {
	private ContactInfo contactInfo;
	private LineInfo currentLineInfo;
	private View mView;
	private LinearLayout content_body;
	private ActiveLineBase activeLineBase = null;
	private String TAG = "CallActivity_smile";

	/**
	 * Set by create; when null, showActiveLine skips the permission check.
	 */
	private PermissionRequestActivity permissionRequestActivity;


	/**
	 * Add contact to call
	 */
	public static final int ADD_CONTACT_TO_CALL = 10198;
	/**
	 * Set true by gotConnected and initVideo; no method here sets it back to false.
	 */
	private boolean isConnected = false;

	private View videoCallPane;
	/**
	 * Non-null from initVideo until gotDisconnected closes it.
	 */
	private VideoCallScreen videoCallScreen;
	protected WindowManager.LayoutParams params;

	public CallLayoutNew(Context context) {
		super(context);
	}

	public CallLayoutNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallLayoutNew(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CallLayoutNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	/**
	 * Keeps the permission activity, inflates the view and registers this layout as an audio
	 * listener only after its views exist.
	 */
	public View create(PermissionRequestActivity permissionRequestActivity) {
		this.permissionRequestActivity = permissionRequestActivity;
		LayoutInflater mInflater =
				(LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE
				);
		mView = mInflater.inflate(R.layout.call_phone_layout, null, false);
		long timeStart = System.currentTimeMillis();
		ClientSingleton.toLog(TAG, "onCreateed");
		activeLineBase = new ActiveLineBase();
		content_body =  mView.findViewById(R.id.content_body);
		videoCallPane =  mView.findViewById(R.id.llVideoLayout);
		videoCallPane.setVisibility(View.GONE);
		content_body.addView(activeLineBase);
		ClientSingleton.getClassSingleton().addAudioListener(this);
		long timeEnd = System.currentTimeMillis();
		ClientSingleton.toLog(TAG, "onCreateed done: " + (timeEnd - timeStart) + " ms");
		return mView;
	}



	/**
	 * Stores the line and its first contact, updates the panel, and only then asks for
	 * audio-record permission. That needs both a contact and a permission activity.
	 */
	public void showActiveLine(LineInfo lineInfo) throws Exception {
		currentLineInfo = lineInfo;
		ClientSingleton.toLog(getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
		if (lineInfo.getContacts().size() > 0) {
			contactInfo = lineInfo.getContacts().iterator().next();
		}
		activeLineBase.onCall(lineInfo);
		if (contactInfo != null && permissionRequestActivity != null)
			permissionRequestActivity.checkAudioRecordPermission(contactInfo);
	}


	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	/**
	 * Errors from the panel update or the ringtone stop are printed, not rethrown.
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
     * Any video screen is closed and the audio body shown again before the panel gets the final
     * line state.
     */
    public void gotDisconnected(LineInfo lineInfo) {
        ClientSingleton.toLog(this.toString(), "gotDisconnected currentLineInfo " + currentLineInfo + " state=" + (currentLineInfo != null ? currentLineInfo.getState() : -1));
        if (videoCallScreen != null) {
            videoCallScreen.closeLayout();
            ClientSingleton.videoCallActivityVisible = false;
            videoCallScreen = null;
            content_body.setVisibility(View.VISIBLE);
            videoCallPane.setVisibility(View.GONE);
        }
        // The line is passed to the panel even when null, unlike the null check in
        // CallLayoutAlert.disconnectCall.
        activeLineBase.onCall(lineInfo);
        currentLineInfo = null;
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
	 * Without a contact it returns with nothing changed; otherwise it marks video visible globally
	 * and swaps the body for the video pane.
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
	 * For other states it builds the video screen unless one is already shown, registers the video
	 * layout and starts video. Any exception here is dropped silently.
	 */
	public void makeVideoCall() {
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
			} catch (Exception ignore) {

			}
		}
	}
}

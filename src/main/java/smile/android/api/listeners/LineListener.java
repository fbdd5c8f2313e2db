/*
 * Receives line state changes from the CTI client and turns each into app-wide effects. It always
 * broadcasts the line name. Only while IS_RINGOTEL_CALL_ACTIVITY is set does it go on to adjust
 * sensors, CPU and wake locks and dispatch by state to LineActions, CallNotificationHelper and the
 * ClientSingleton flags. lineInfoForM1 holds the last line seen in state 1 or 2 and decides which
 * branch a later state 3 or 10 takes. It is cleared when a teardown leaves no working lines.
 */
package smile.android.api.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Timer;

import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

public class LineListener implements LineEventListener {

    private String TAG = "LineListener";

    private Timer lockTimer;
    private Context context;
    private Handler mainHandler;
    /**
     * Null means no line has been in state 1 or 2 since the last full teardown. A connected line
     * then goes down the video-channel or push branch in case 3/10.
     */
    private LineInfo lineInfoForM1 = null;

    public LineListener() {
        this.context = ClientSingleton.getApplicationContext();
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void stateChanged(LineInfo lineInfo) {
        // A null line is ignored before any broadcast is sent.
        if (lineInfo == null) return;
        ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + lineInfo
                + "\nstateChanged line=" + lineInfo.getName() + " state=" + lineInfo.getState() + " video=" + lineInfo.isVideoEnabled() +  " parties=" + lineInfo.getContacts()
                + "\nlineInfo.getDescription()=" + lineInfo.getDescription() + " ClientApplication.IS_RINGOTEL_CALL_ACTIVITY=" + ClientApplication.IS_RINGOTEL_CALL_ACTIVITY);
        // This broadcast goes out for every state, even when the call-activity flag is off and the
        // rest of the method is skipped.
        Intent intentState = new Intent(IntentConstants.LINE_INFO_STATE_CHANGE);
        intentState.putExtra(IntentConstants.KEY_LINE_NAME, lineInfo.toString());
        context.sendBroadcast(intentState);

        if(!ClientApplication.IS_RINGOTEL_CALL_ACTIVITY) return;

        // State 3 turns on sensor listening, while states 1 and 2 record the line and keep the CPU
        // awake, passing true only for state 2. Failures are printed and do not stop the dispatch
        // below.
        if (lineInfo.getState() == 2 || lineInfo.getState() == 1 || lineInfo.getState() == 3) {
            if (lineInfo.getState() == 3) {
                try {
                    ClientSingleton.getClassSingleton().sensorListenerRegistration(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.lineInfoForM1 = lineInfo;
                try {
                    ClientSingleton.getClassSingleton().lockCPUAwake(lineInfo.getState() == 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (lineInfo.getState() == 8 || lineInfo.getState() == 18 || lineInfo.getState() == 0) {
            // Wifi, CPU and wake-lock release happens only when no working line remains, so ending
            // one of two calls keeps them held.
            if (LineActions.getActiveLine() == null) {
                LineActions.stopRingtone();
                ClientSingleton.getClassSingleton().makeWifiOff();
                ClientSingleton.getClassSingleton().unlockCPU();
                ClientSingleton.releaseWakelocks();
            }
        }

        // This count is taken after the state change, so a line that just reached 0, 8 or 18 is
        // already left out.
        int linesCount = LineActions.getWorkingLines();
        switch (lineInfo.getState()) {
            case 3:
            case 10:
                ClientSingleton.toLog(TAG, "LINE STATE CHANGED 1 Line.CONNECTED linesCount="+ linesCount + " lineInfoForM1=" + lineInfoForM1
                        + "\nClientSingleton.IS_PUSH_CALL=" +  ClientSingleton.IS_PUSH_CALL
                        + " ClientSingleton.IS_VIDEO_CHANNEL_SHOW =" +  ClientSingleton.IS_VIDEO_CHANNEL_SHOW);
                // With no recorded line, a video line sets IS_VIDEO_CHANNEL_SHOW and starts
                // transmitting. Any other line sets IS_PUSH_CALL, switches audio on as for video
                // and goes through putLine. Because IS_PUSH_CALL is set first, putLine only
                // applies its "Incoming lines" limit here.
                if (lineInfoForM1 == null) {
                    if(lineInfo.isVideoEnabled()) {
                        ClientSingleton.IS_VIDEO_CHANNEL_SHOW = true;
                        ClientSingleton.getClassSingleton().startVideoChannelTransmit();
                    } else {
                        ClientSingleton.IS_PUSH_CALL = true;
                        LineActions.setPhoneAudio(true, true);
                        LineActions.putLine(lineInfo);
                    }
                } else {
                    // With a recorded line, a push call or video-channel view only sends a
                    // broadcast. Otherwise the ringtone stops and audio is set, then a video call
                    // turns the speakerphone on if it is off and the notification is set to video
                    // or connected.
                    if(ClientSingleton.IS_PUSH_CALL) {
                        Intent pushCallConnected = new Intent(Constants.PUSH_CALL_CONNECTED);
                        context.sendBroadcast(pushCallConnected);
                    } else if(ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                        lineInfo.setVideo(true);
                        Intent callConnected = new Intent(Constants.LIVE_TV_CONNECTED);
                        context.sendBroadcast(callConnected);
                    } else {
                        LineActions.stopRingtone();
                        ClientSingleton.toLog(TAG, "LINE STATE CHANGED 2 Line.CONNECTED IS_VIDEO_CHANNEL_VIEW=" + ClientSingleton.IS_VIDEO_CHANNEL_VIEW + " linesCount="+ linesCount + " lineInfo.isVideoEnabled()="+ lineInfo.isVideoEnabled());
                        LineActions.setPhoneAudio(true, lineInfo.isVideoEnabled());
                        ClientSingleton.toLog(TAG, "LINE STATE CHANGED 3 Line.CONNECTED lineInfo.isVideoEnabled()="+ lineInfo.isVideoEnabled());
                        if(lineInfo.isVideoEnabled()) {
                            if(!ClientSingleton.isSpeackerphoneOn()) {
                                ClientSingleton.getClassSingleton().setSpeakerphoneOn(lineInfo.isVideoEnabled());
                                ClientSingleton.toLog(TAG, "isSpeakerphoneOn()=" + ClientSingleton.getClassSingleton().isSpeakerphoneOn());
                            }
                            CallNotificationHelper.setNotificationState(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                        } else {
                            CallNotificationHelper.setNotificationState(CallConstants.GOT_CONNECT_CALL, lineInfo.hashCode());
                        }
                    }
                }
                break;
            case 2:
                // Logging reads the first contact's number, so the ringing line must have at least
                // one contact, or next() throws.
                ClientSingleton.toLog(TAG, "ringing lines.isEmpty() linesCount = " + linesCount + " lineInfo.hash =" + lineInfo.getName() + " " + lineInfo + " number " + lineInfo.getContacts().iterator().next().getNumber());
                LineActions.putLine(lineInfo);
                break;
            case 1:
            case 15:
                // States 1 and 15 call setAudioSet(false) unless a video channel view is on, then
                // go through putLine like a ringing line.
                if (!ClientSingleton.IS_VIDEO_CHANNEL_VIEW) ClientSingleton.getClassSingleton().setAudioSet(false);
                LineActions.putLine(lineInfo);
                break;
            case 4:
            case 16:
                CallNotificationHelper.setNotificationState(CallConstants.GOT_ON_HOLD, lineInfo.hashCode());
                break;
            case 5:
                CallNotificationHelper.setNotificationState(CallConstants.GOT_ON_CONFERENCE, lineInfo.hashCode());
                break;
            case 8:
            case 18:
            case 0:
                // Only these two descriptions broadcast CANCEL_CALL with the connected number; any
                // other end reason goes straight to the cleanup below.
                if("DestinationOutOfOrder".equals(lineInfo.getDescription()) || "ServiceNotAvailable".equals(lineInfo.getDescription())) {
                    Intent cancelCallIntent = new Intent(Constants.CANCEL_CALL);
                    cancelCallIntent.putExtra("number", lineInfo.getConnectedNumber());
                    context.sendBroadcast(cancelCallIntent);
                }
                ClientSingleton.toLog(TAG, "Line.IDLE lines=" + LineActions.getWorkingLines() + " lineInfo.isVideoEnabled()=" + lineInfo.isVideoEnabled() + " description=" + lineInfo.getDescription());
                ClientSingleton.toLog(TAG, "removeVideoCallLayout ClientSingleton.videoCallActivityVisible=" + ClientSingleton.videoCallActivityVisible);
                // The video call layout for this line is removed while it is on screen, unless the
                // app is showing a video channel.
                if (ClientSingleton.videoCallActivityVisible && !ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
                    ClientSingleton.toLog(TAG, "removeVideoCallLayout start");
                    ClientSingleton.getClassSingleton().removeVideoCallLayout(lineInfo.hashCode());
                }
                LineActions.disconnectLine(lineInfo);
                // linesCount was read before disconnectLine ran, so the recorded line is forgotten
                // only when this end left no working lines.
                if(linesCount == 0) this.lineInfoForM1 = null;
                break;
        }
    }
}

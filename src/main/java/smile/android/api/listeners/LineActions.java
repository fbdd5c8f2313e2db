/*
 * Static helpers that look up and act on the call lines held by SipService's client connector.
 * Each lookup reads getLines() again, scans it in list order and returns the first match or null.
 * Lines in state 0, 8 or 18 count as not working, and isLinePresent, getActiveLine and
 * getWorkingLines all use that same test, so putLine and disconnectLine act on one shared count.
 * putLine chooses whether a new line is dropped, gets the media session and ringtone, or only
 * updates its notification. disconnectLine clears the end-of-call flags and resets audio,
 * notification and ringtone.
 */
package smile.android.api.listeners;

import android.content.Intent;
import android.os.Handler;

import java.util.Iterator;
import java.util.List;

import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.services.RingotelRingtoneService;
import smile.android.api.services.SipService;
import smile.cti.client.LineInfo;

public class LineActions {

    private static String TAG = "LineActions";

    /**
     * Returns true at the first line whose state is outside 0, 8 and 18, so it gives the same
     * answer as getWorkingLines() > 0 but stops early.
     */
    public static boolean isLinePresent() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.getState() != 0 && l.getState() != 8 && l.getState() != 18) return true;

        }
        return false;
    }

    /**
     * With two working lines, the one earlier in getLines wins. Null means no line is in a state
     * other than 0, 8 or 18.
     */
    public static LineInfo getActiveLine() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.getState() != 0 && l.getState() != 18 && l.getState() != 8) return l;
        }
        return null;
    }

    /**
     * Matches on LineInfo.hashCode(), which is also the key passed to CallNotificationHelper;
     * getLineInfo(int) runs the same search.
     */
    public static LineInfo getLineByHash(int hash) {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(hash == l.hashCode()) return l;
        }
        return null;
    }

    /**
     * Returns whichever line in state 2 or 1 comes first in the list, with no preference between
     * the two states.
     */
    public static LineInfo getCallingLine() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.getState() == 2 || l.getState() == 1) return l;
        }
        return null;
    }

    public static LineInfo getConnectedLine() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.getState() == 3) return l;
        }
        return null;
    }

    /**
     * Drops every listed line whatever its state and returns how many dropCall requests were made;
     * an empty list gives 0.
     */
    public static int dropVideoCall() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        int count = 0;
        for(LineInfo l:lines) {
            SipService.getClientConnector().dropCall(l);
            count++;
        }
        return count;
    }

    /**
     * Does the same drop loop as dropVideoCall without counting.
     */
    public static void dropPushCall() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            SipService.getClientConnector().dropCall(l);
        }
    }

    /**
     * Only the first listed line is answered, with false as the second argument. The ringtone is
     * stopped even when there was no line to answer.
     */
    public static void answerPushCall() {
        Iterator<LineInfo> li = SipService.getClientConnector().getLines().iterator();
        if(li.hasNext()) SipService.getClientConnector().answerCall(li.next(), false);
        LineActions.stopRingtone();
    }

    /**
     * Compares each line's toString() with the text given. A null phoneNumber yields null, because
     * equals(null) is false for every line.
     */
    public LineInfo getLineInfo(String phoneNumber) {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.toString().equals(phoneNumber)) return l;
        }
        return null;
    }

    public static LineInfo getLineInfo(int hashIncomingLine) {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if(l.hashCode() == hashIncomingLine) return l;
        }
        return null;
    }

    /**
     * LineListener calls this for lines in states 1, 2 and 15, and for connected lines when no
     * line in state 1 or 2 was recorded. The count it checks already includes the new line. While
     * IS_PUSH_CALL or IS_VIDEO_CHANNEL_VIEW is set, only the limit check runs, and no media
     * session or notification is created.
     */
    public static void putLine(final LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "putLine lines.isEmpty() lineInfo.hash =" + lineInfo.getName() + " " + lineInfo + " getWorkingLines()=" + getWorkingLines());
        // When the working-line count, new line included, exceeds "Incoming lines", the line is
        // dropped instead of shown. For example, with the property at 2, a third working line is
        // dropped.
        if (SipService.getClientConnector().getProperty("Incoming lines") != null && getWorkingLines() > (int)SipService.getClientConnector().getProperty("Incoming lines")) {
            // The drop runs on its own thread after 100 ms, not on the caller's thread. An
            // interrupt only cuts the wait short, and the line is still dropped.
            new Thread( () -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ClientSingleton.toLog(TAG, "LINE STATE CHANGED dropCall lineInfo = " + lineInfo.getName());
                SipService.getClientConnector().dropCall(lineInfo);
            } ).start();
        } else if (!ClientSingleton.IS_PUSH_CALL && !ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
            // The first working line gets the media session. For state 2 the ringtone starts 1 s
            // later on the main looper, if the line still rings then.
            if (getWorkingLines() == 1) {
                CallNotificationHelper.createMediaSession(lineInfo);
                if(lineInfo.getState() == 2) {
                    // The delayed task reads the state again after one second, so a line answered
                    // or ended within that second does not start the ringtone.
                    Handler handler = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
                    handler.postDelayed(() -> {
                        if (lineInfo.getState() == 2) startRingtone();
                    }, 1000 );
                }

            } else {
                // State 1 maps to outgoing, and any other state to incoming.
                ClientSingleton.toLog(TAG, "putLine lines.isEmpty() lineInfo.hash =" + lineInfo.getName() + " " + lineInfo + " contacts " + lineInfo.getContacts());
                CallNotificationHelper.setNotificationState(
                        lineInfo.getState() == 1 ? CallConstants.GOT_OUTGOING_CALL : CallConstants.GOT_INCOMING_CALL,
                        lineInfo.hashCode()
                );
            }
        }
    }

    /**
     * LineListener calls this once the line is in state 8, 18 or 0, so the count already excludes
     * it. At 0 the end-call screen is broadcast, and at most one of the video-view, video-show or
     * push flags is cleared, checked in that order. At 1 the remaining line is handled as below.
     * In every case the disconnect notification is set for this line's hash and the ringtone
     * stops.
     */
    public static void disconnectLine(LineInfo lineInfo) {
        int linesCount = getWorkingLines();
        if (linesCount == 0) {
            Intent endCallScreen = new Intent(CallConstants.GOT_SHOW_END_CALL);
            endCallScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // what the end-call screen shows
            endCallScreen.putExtra("name", lineInfo.toString());
            endCallScreen.putExtra("number", lineInfo.getConnectedNumber());
            // uid comes from the first contact only and is left out when the line has no contacts.
            if (!lineInfo.getContacts().isEmpty())
                endCallScreen.putExtra("uid", lineInfo.getContacts().iterator().next().getUserID());
            ClientSingleton.getApplicationContext().sendBroadcast(endCallScreen);
            if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                ClientSingleton.IS_VIDEO_CHANNEL_VIEW = false;
                Intent i = new Intent(Constants.LIVE_TV_DISCONNECTED);
                ClientSingleton.getApplicationContext().sendBroadcast(i);
                ClientSingleton.toLog(TAG, "disconnectLine ClientSingleton.IS_VIDEO_CHANNEL_VIEW=" + ClientSingleton.IS_VIDEO_CHANNEL_VIEW);
            } else if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
                ClientSingleton.getClassSingleton().stopVideoChannelTransmit();
                ClientSingleton.IS_VIDEO_CHANNEL_SHOW = false;
                ClientSingleton.toLog(TAG, "disconnectLine ClientSingleton.IS_VIDEO_CHANNEL_SHOW=" + ClientSingleton.IS_VIDEO_CHANNEL_SHOW);
            } else if (ClientSingleton.IS_PUSH_CALL) {
                Intent i = new Intent(Constants.PUSH_CALL_DISCONNECTED);
                ClientSingleton.getApplicationContext().sendBroadcast(i);
                ClientSingleton.IS_PUSH_CALL = false;
            }
            // restoreAudioSet runs 500 ms later on the main looper; see setPhoneAudio.
            setPhoneAudio(false, false);
            ClientSingleton.toLog(TAG, "disconnectLine endCallScreen lineInfo=" + lineInfo  + " hash=" + lineInfo.hashCode() + " lines=" + getWorkingLines());
        } else if (linesCount == 1) {
            LineInfo li = LineActions.getActiveLine();
            ClientSingleton.toLog(TAG, "disconnectLine setActiveLine li=" + li + " hash=" + lineInfo.hashCode() + " lines=" + getWorkingLines());
            // The remaining line becomes the active one only when it is in state 4; in any other
            // state it is left as is.
            if (li.getState() == 4) SipService.getClientConnector().setActiveLine(li);
        }
        CallNotificationHelper.setNotificationState(CallConstants.GOT_DISCONNECT_CALL, lineInfo.hashCode());
        ClientSingleton.toLog(TAG, "disconnectLine lines=" + linesCount);
        stopRingtone();
    }

    /**
     * The exception is created and caught at once, only so errorToLog records both flag values
     * with the point of the call. The service starts only when the flag is set and it is not
     * already ringing, so repeated calls do not restart it.
     */
    public static void startRingtone() {
        try {
            throw new Exception("startRingtone ClientApplication.IS_RINGOTEL_RINGTONE=" + ClientApplication.IS_RINGOTEL_RINGTONE +
                    " RingotelRingtoneService.ringing=" + RingotelRingtoneService.ringing);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
        ClientSingleton.toLog("LineListener", "startRingtone thread");
        if(ClientApplication.IS_RINGOTEL_RINGTONE) if(!RingotelRingtoneService.ringing) RingotelRingtoneService.start();
    }

    /**
     * Stops the service with no ringing check, so every answer or disconnect path can call it.
     */
    public static void stopRingtone() {
        ClientSingleton.toLog("LineListener", "stopRingtone thread");
        RingotelRingtoneService.stop();
    }

    /**
     * When mode is false, restoreAudioSet is posted to the main looper 500 ms later. When mode is
     * true, setAudioSet gets true for video and otherwise the current speakerphone state, so an
     * audio call keeps the speaker setting as it is.
     */
    public static void setPhoneAudio(boolean mode, boolean isVideo) {
        ClientSingleton.toLog(TAG, "setPhoneReceiver mode = " + mode + " isVideo=" + isVideo);
        if (!mode) {
            try {
                ClientSingleton.toLog(TAG, "setPhoneReceiver closeLine");
            } catch (Exception ignored) {
            }
            Handler handler = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClientSingleton.getClassSingleton().restoreAudioSet();
                }
            }, 500);
        } else {
            ClientSingleton.toLog(TAG, "setPhoneReceiver");
            if(isVideo) ClientSingleton.getClassSingleton().setAudioSet(isVideo);
            else ClientSingleton.getClassSingleton().setAudioSet(ClientSingleton.isSpeackerphoneOn());
        }
    }

    /**
     * Handles one headset press and acts on at most one line. The first listed line in state 2 is
     * answered, with video if that line has it enabled, and an answer broadcast follows. Otherwise
     * the first line in state 3, 10 or 5 is dropped. The loop stops at whichever case matches
     * first in list order.
     */
    public static void headsetAction() {
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for(LineInfo l:lines) {
            if( l.getState() == 2 ) {
                SipService.getClientConnector().answerCall(l, l.isVideoEnabled());
                Intent answerCall = new Intent(CallConstants.ACTION_CALL_ANSWER);
                ClientSingleton.getApplicationContext().sendBroadcast(answerCall);
                LineActions.stopRingtone();
                break;
            } else if( l.getState() == 3 || l.getState() == 10 || l.getState() == 5) {
                SipService.getClientConnector().dropCall(l);
                break;
            }
        }
    }

    /**
     * Counts lines whose state is not 0, 18 or 8. putLine compares this count with "Incoming
     * lines", and disconnectLine branches on 0 and 1.
     */
    public static int getWorkingLines() {
        int linesCount = 0;
        List<LineInfo> lines = SipService.getClientConnector().getLines();
        for (LineInfo l : lines) {
            if(l.getState() != 0 && l.getState() != 18 && l.getState() != 8) linesCount++;
        }
        return linesCount;
    }

}

/*
 * Announces video call screen changes to the rest of the app as broadcasts on the application
 * context: one action when a video call layout should appear, and a disconnect action, carrying
 * the line's hash, when one should be removed.
 */
package smile.android.api.audio.call.video;

import android.content.Intent;

import smile.android.api.audio.interfaces.VideoCallInterface;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.cti.client.ContactInfo;

public class VideoCall implements VideoCallInterface {

    @Override
    public void addVideoCallLayout(ContactInfo contactInfo, boolean isVideo) {
        // The intent carries only the action, with no extras, so receivers cannot learn the
        // contact or the video flag from it.
        Intent intent = new Intent(CallConstants.GOT_VIDEO_CALL);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void removeVideoCallLayout(int lineInfoHash) {
        Intent intent = new Intent(Constants.VIDEOCALL_DISCONNECT);
        // Receivers can use the hash to tell which line's layout to remove.
        intent.putExtra(Constants.LINE_INFO_HASH, lineInfoHash);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }
}

package smile.android.api.client;

import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatVoiceJobTest extends ChatHost {

    /** A voice message recorded while the ring is held reaches bob as a WAV file. */
    @Test
    public void voiceMessageIsRecordedAndSent() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = chat();
        ChatActivity activity = open(chat).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.ibVoiceMessage).performClick();
        View ring = activity.findViewById(R.id.circleTimerProgress);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        long end = System.currentTimeMillis() + 1500;
        await("a second and a half of recording", () -> System.currentTimeMillis() > end);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        activity.findViewById(R.id.ibSendAudioRecord).performClick();
        bob.pushed("a voice message", "message", params -> Integer.valueOf(2).equals(params.get("type"))
                && String.valueOf(params.get("content")).endsWith(".wav"));
    }
}

/*
 * Records voice messages in bob's chat in two ways: the ring tapped and held, and the long-pressed
 * panel's microphone dragged. Each ends with a push to bob whose type and .wav content are
 * checked. Touches are built with MotionEvent.obtain and sent straight to the views. Waits on the
 * wall clock let the recording run.
 */
package smile.android.api.client;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import host.Screen;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
public class ChatVoiceJobTest extends ChatHost {

    /** A voice message recorded while the ring is held reaches bob as a WAV file. */
    @Test
    public void voiceMessageIsRecordedAndSent() throws Exception {
        Peer bob = aliceWithBob();
        open("bob");
        // The microphone permission is granted on Robolectric's application shadow before any
        // recording control is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.ibVoiceMessage);
        await("the ring", () -> Screen.find(R.id.circleTimerProgress) != null);
        View ring = Screen.find(R.id.circleTimerProgress);
        // MotionEvent.obtain takes downTime 0, the current eventTime, the action, x and y of 10
        // each, and metaState 0. The same point is used for the release.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        long end = System.currentTimeMillis() + 1500;
        // await polls until the wall clock passes the deadline, giving 1.5 seconds of recording
        // between press and release.
        await("a second and a half of recording", () -> System.currentTimeMillis() > end);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        tap(R.id.ibSendAudioRecord);
        // The push is matched by a predicate: message type 2 and content ending in ".wav".
        bob.pushed("a voice message", "message", params -> Integer.valueOf(2).equals(params.get("type"))
                && String.valueOf(params.get("content")).endsWith(".wav"));
    }

    /** Held in the long-pressed panel, the microphone sends the recording only once dragged well left, not at a jitter. */
    @Test
    public void voiceMessageIsSentByDraggingTheMicrophoneLeft() throws Exception {
        Peer bob = aliceWithBob();
        open("bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        await("the voice button", () -> Screen.find(R.id.ibVoiceMessage) != null);
        Screen.find(R.id.ibVoiceMessage).performLongClick();
        await("the panel's microphone", () -> Screen.find(R.id.llAudiomessage) != null
                && Screen.find(R.id.llAudiomessage).findViewById(R.id.ibMicrophone).isShown());
        View microphone = Screen.find(R.id.llAudiomessage).findViewById(R.id.ibMicrophone);
        long recorded = System.currentTimeMillis() + 1500;
        // The panel records for 1.5 seconds before the microphone is touched.
        await("a second and a half of recording", () -> System.currentTimeMillis() > recorded);
        microphone.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200, 10, 0));
        // A move from x 200 to 197 is a 3 px drag, the jitter that must not send.
        microphone.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 197, 10, 0));
        long end = System.currentTimeMillis() + 3000;
        await("three seconds", () -> System.currentTimeMillis() > end);
        synchronized (bob) {
            // Bob's pushes are read while holding bob's monitor, after three quiet seconds. No
            // message push may exist yet.
            assertFalse("a voice message sent at a 3 px move", bob.pushes.stream().anyMatch(o -> "message".equals(o.get("method"))));
        }
        // Moving to x 100, 100 px left of the press, is the drag that sends. The panel's message
        // arrives as type 13, not the tap path's 2.
        microphone.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 10, 0));
        bob.pushed("a voice message", "message", params -> Integer.valueOf(13).equals(params.get("type"))
                && String.valueOf(params.get("content")).endsWith(".wav"));
    }
}

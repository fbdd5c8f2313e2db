/*
 * Drives the walkie-talkie from bob's chat. Pressing its circle button places a call that bob's
 * peer answers; releasing ends it. Completion is judged from alice's lines and the screen.
 */
package smile.android.api.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.smile.telephony.sip.SipPort;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
public class ChatWalkieTalkieJobTest extends ChatHost {

    /** Holding the walkie-talkie's button calls bob (the button turns red, its timer runs); letting go hangs up. */
    @Test
    public void pushToTalk() throws Exception {
        Peer bob = aliceWithBob();
        open("bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(Activities.top()).clickMenuItem(R.id.action_walkietalkie);
        // The answer task is armed before the button is pressed, so bob's side is ready for the
        // call the press places.
        FutureTask<SipPort> answer = bob.answer();
        await("the walkie-talkie's button", () -> Screen.find(R.id.tvCircleButton) != null);
        View button = Screen.find(R.id.tvCircleButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A call not answered within 20 seconds makes get throw a TimeoutException and fails the
        // test.
        answer.get(20, TimeUnit.SECONDS);
        await("the talk's timer", () -> Screen.find(R.id.tvConnectedTimeRadio) != null);
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The talk is over when every line of alice's connector is back to state 0 and the
        // textView55 view is present.
        await("the talk over", () -> ClientSingleton.getClientConnector().getLines().stream().allMatch(l -> l.getState() == 0)
                && Screen.find(R.id.textView55) != null);
    }
}

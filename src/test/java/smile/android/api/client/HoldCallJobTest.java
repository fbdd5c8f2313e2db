/*
 * Takes a second incoming call while on a first. Alice answers bob, picks up carol (holding bob),
 * swaps back with the hold panel, and then lets bob hang up so carol's call resumes. Each hold or
 * resume is checked on alice's two LineInfo objects and on the flash signal reaching the far SIP
 * ports.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.smile.telephony.sip.SipPort;

import host.Device;
import host.HostApplication;
import host.HostMediaSessions;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class HoldCallJobTest extends AppHost {

    /**
     * On a call with bob, alice picks up carol's call: bob is held; the hold panel brings him back
     * (carol held); when bob's call ends, carol's is resumed.
     */
    @Test
    public void aSecondCallHoldsTheFirstAndTheCallsAreSwapped() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        launch();
        String alice = connector().getUserId();
        SipPort bob = peers.get(0).dial(alice);
        // Bob dials alice through the server. The ringing line is taken from LineActions once the
        // accept button appears.
        await("bob rings", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null);
        LineInfo first = LineActions.getCallingLine();
        button(R.id.btAccept).performClick();
        await("bob answered", () -> bob.getState() == 4 && first.getState() == 3);

        SipPort carol = peers.get(1).dial(alice);
        await("carol rings", () -> LineActions.getCallingLine() != null && button(R.id.llPickUp) != null);
        LineInfo second = LineActions.getCallingLine();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Carol's ringing call gets its own notification, keyed by her line's hashCode, beside
        // bob's call.
        await("carol's ringing call notified beside bob's", () -> shadowOf(notifications).getNotification(second.hashCode()) != null);
        button(R.id.llPickUp).performClick();
        await("carol answered, bob held", () -> second.getState() == 3 && first.getState() == 4 && button(R.id.ivPause) != null);
        // the line's flash ('!') toggles hold at the far end
        assertEquals('!', bob.retriveSignal(5000));
        Screen.shot("call-held");

        // The pause button swaps the calls, so the two lines trade states 3 and 4, and both far
        // ends receive a flash.
        button(R.id.ivPause).performClick();
        await("bob back, carol held", () -> first.getState() == 3 && second.getState() == 4);
        assertEquals('!', bob.retriveSignal(5000));
        assertEquals('!', carol.retriveSignal(5000));

        await("bob's call screen", () -> button(R.id.btRejectBig) != null);
        button(R.id.btRejectBig).performClick();
        // When bob's call ends, carol's line returns to state 3 without a tap, and her port gets
        // one more flash.
        await("bob's call ended, carol's resumed", () -> bob.isCallDisconnected() && second.getState() == 3);
        assertEquals('!', carol.retriveSignal(5000));
    }
}

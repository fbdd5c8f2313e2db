package smile.android.api.client;

import host.HostApplication;
import host.HostMediaSessions;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostMediaSessions.Buttons.class})
public class IncomingCallJobTest extends AppHost {

    /** With the app open, bob's call is answered on the call screen; his next one is rejected from its notification. */
    @Test
    public void incomingCallsAnsweredOnTheScreenAndRejectedFromTheNotification() throws Exception {
        Peer bob = aliceWithBob();
        launch();
        String alice = connector().getUserId();
        SipPort call = bob.dial(alice);
        await("ringing", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null);
        button(R.id.btAccept).performClick();
        await("answered", () -> call.getState() == 4 && button(R.id.btRejectBig) != null);
        button(R.id.btRejectBig).performClick();
        await("dropped", () -> call.isCallDisconnected() && LineActions.getActiveLine() == null);

        SipPort next = bob.dial(alice);
        await("ringing again", () -> LineActions.getCallingLine() != null);
        LineInfo line = LineActions.getCallingLine();
        tapNotification(line, R.id.btDrop);
        await("rejected", () -> line.getState() == 0 && LineActions.getActiveLine() == null);

    }
}

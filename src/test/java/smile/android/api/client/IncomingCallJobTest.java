package smile.android.api.client;

import host.HostApplication;
import host.HostMediaSessions;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostMediaSessions.Buttons.class})
public class IncomingCallJobTest extends AppHost {

    /**
     * With the app in the background, dave, who is not her contact, rings on its notification and is
     * rejected from it; with the app open, bob's call is answered on the call screen; his next one is
     * rejected from its notification.
     */
    @Test
    public void incomingCallsAnsweredOnTheScreenAndRejectedFromTheNotification() throws Exception {
        Peer dave = new Peer("dave", signUp("dave"));
        Peer bob = aliceWithBob();
        await("alice signed in", () -> ClientListener.isInitiatedOk);
        String alice = connector().getUserId();
        dave.dial(alice);
        await("dave rings", () -> LineActions.getCallingLine() != null);
        LineInfo ringing = LineActions.getCallingLine();
        tapNotification(ringing, RuntimeEnvironment.getApplication().getString(R.string.dismiss_call));
        await("dave rejected", () -> ringing.getState() == 0 && LineActions.getActiveLine() == null);

        launch();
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

/*
 * bob, a raw SIP peer, calls alice. The test waits until alice's calling line and the call
 * screen's accept button both exist, and checks for a notification whose id is the line's
 * hashCode. It accepts from the call screen, checks the state numbers on both ends, then drops
 * from the call screen. It ends once bob's port is disconnected and alice has no active line.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;
import host.HostMediaSessions;

import android.app.NotificationManager;
import android.content.Context;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.R;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class CallJobTest extends AppHost {

    /** bob's call rings with the call screen and the call notification; answered and dropped there. */
    @Test
    public void incomingCallShowsScreenAndNotificationAnswerAndDropWork() throws Exception {
        Peer bob = aliceWithBob();
        // dial below needs alice's user id from the connector, which is only there once sign-in
        // has completed.
        await("alice signed in", () -> ClientListener.isInitiatedOk);
        SipPort call = bob.dial(ClientSingleton.getClientConnector().getUserId());
        // button searches every window for a shown view, so this holds only once the call screen
        // is actually displayed.
        await("ringing", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null);
        LineInfo line = LineActions.getCallingLine();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("call notification", shadowOf(notifications).getNotification(line.hashCode()));

        button(R.id.btAccept).performClick();
        // Both the line's state and the reject button must change before bob's port state is read
        // in the next line.
        await("answered", () -> line.getState() == 3 && button(R.id.btRejectBig) != null);
        assertEquals(4, call.getState());

        button(R.id.btRejectBig).performClick();
        await("dropped", () -> call.isCallDisconnected() && LineActions.getActiveLine() == null);
    }
}

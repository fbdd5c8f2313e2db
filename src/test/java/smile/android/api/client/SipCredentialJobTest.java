/*
 * Opens the SIP credentials screen from the main menu and compares its labels with the credentials
 * the connector reports. The test then registers a desk phone Peer with those credentials, expects
 * the status label to switch to connected, places an intercom call to that phone and hangs up.
 * Finally it disposes of the phone's SIP stack and expects the status to return to not connected.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.smile.telephony.sip.SipPort;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.concurrent.FutureTask;

import smile.android.api.listeners.LineActions;
import smile.m1project.R;
import smile.m1project.settings.SipCredentialActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class)
public class SipCredentialJobTest extends AppHost {

    /**
     * Casts the found view and reads its text, so it throws on a missing id; callers first wait
     * until Screen.find returns the view.
     */
    static String text(int id) {
        return ((TextView) Screen.find(id)).getText().toString();
    }

    /**
     * The menu's SIP credentials show the account a desk phone registers with: the server's host and
     * port, her user id and SIP password; once a desk phone registers with them the status reads
     * connected and the intercom button rings it; gone, not connected.
     */
    @Test
    public void theMenuShowsTheSipCredentialsTheServerKeeps() throws Exception {
        aliceWithBob();
        shadowOf(launch()).clickMenuItem(R.id.action_sip_credentials);
        // The labels fill in after the activity opens, so the wait also requires tvLabel4 to be
        // non-empty before any label is read.
        await("the credentials", () -> Activities.top() instanceof SipCredentialActivity && Screen.find(R.id.tvLabel4) != null && !text(R.id.tvLabel4).isEmpty());
        Map cred = connector().getSIPCredentials(false);
        assertEquals(connector().getUserId(), text(R.id.tvLabel4));
        assertEquals(cred.get("passw"), text(R.id.tvLabel5));
        // The server value is host and port joined by a colon and shown split across two labels,
        // e.g. a server of host:5060 shows host in tvLabel1 and 5060 in tvLabel2.
        assertEquals(cred.get("server"), text(R.id.tvLabel1) + ":" + text(R.id.tvLabel2));
        String connected = Activities.top().getString(R.string.sip_label6), notConnected = Activities.top().getString(R.string.sip_label6_);
        // No phone has registered with these credentials yet, so the status starts as not
        // connected.
        assertEquals(notConnected, text(R.id.tvLabel6));

        // The desk phone uses alice's user id as both its name and login, with the SIP password
        // read from the credentials map.
        Peer desk = new Peer(connector().getUserId(), connector().getUserId(), (String) cred.get("passw"));
        await("connected", () -> connected.equals(text(R.id.tvLabel6)));
        Screen.shot("sip-credentials");
        // The desk phone starts answering before the intercom button is pressed, so rings
        // completes with its side of the call.
        FutureTask<SipPort> rings = desk.answer();
        Screen.find(R.id.bIntercom).performClick();
        SipPort call = rings.get();
        await("the intercom call", () -> LineActions.getActiveLine() != null && LineActions.getActiveLine().getState() == 3);
        call.dropCall(16);
        // Disposing of the desk phone's SIP stack ends its registration; the wait first requires
        // the credentials activity back on top, since the call's end screen may briefly cover it.
        desk.sip.dispose();
        await("not connected, once the call's end is shown", () -> Activities.top() instanceof SipCredentialActivity && notConnected.equals(text(R.id.tvLabel6)));
    }
}

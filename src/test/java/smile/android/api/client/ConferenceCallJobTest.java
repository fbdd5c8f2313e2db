/*
 * Places a call from alice to bob through the numpad, then adds carol from the call screen's
 * add-contact action. The two calls merge into one conference line with two contacts, which is
 * then hung up from its notification. Peers answer through FutureTasks armed before each dial.
 * LineActions and the connector's lines show the call state.
 */
package smile.android.api.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.smile.telephony.sip.SipPort;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.HostMediaSessions;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;

/**
 * Native graphics lets Screen.shot draw the conference screen. The host media-session shadows
 * stand in for the platform's media session, controls and buttons during calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostMediaSessions.Buttons.class})
public class ConferenceCallJobTest extends AppHost {

    /** The list row showing this text, tapped. */
    static void tapRow(String text) {
        View view = ChatHost.shown(text);
        // The climb stops at the child whose parent is the RecyclerView, which is the whole list
        // item. The text must be shown, or shown returns null and this throws.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        view.performClick();
    }

    /** alice calls bob and adds carol from the call screen: the three talk; hanging up ends it for both. */
    @Test
    public void aContactAddedToTheCallMakesAConference() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        MainActivity main = launch();
        // Bob's answer task is armed before dialling, so the incoming call is picked up.
        FutureTask<SipPort> answer = peers.get(0).answer();
        NumpadCallJobTest.dial(main, peers.get(0).userId);
        await("bob connected", () -> LineActions.getConnectedLine() != null && button(R.id.btAddContact) != null);
        SipPort bob = answer.get();
        // The connected line is kept so that later checks follow this same LineInfo through the
        // merge.
        LineInfo line = LineActions.getConnectedLine();

        button(R.id.btAddContact).performClick();
        await("the contacts to add", () -> Activities.top() instanceof AddToConferenceActivity && ChatHost.shown("carol") != null);
        ArrayList<View> offered = new ArrayList<>();
        Activities.top().findViewById(R.id.contactsrecyclerC).findViewsWithText(offered, "bob", View.FIND_VIEWS_WITH_TEXT);
        // The add list must not offer bob, who is already on the call.
        assertTrue("bob, already on the call, is not offered again", offered.isEmpty());
        tapRow("carol");
        // Carol's answer task is armed before the confirm button places her call.
        answer = peers.get(1).answer();
        Screen.find(R.id.fabC).performClick();
        // One conference means the add screen is gone and the first line is in state 5 with two
        // contacts. It also means one working line, no second-line panel, and every other line in
        // state 0.
        await("one conference of three", () -> !(Activities.top() instanceof AddToConferenceActivity) && line.getState() == 5
                && line.getContacts().size() == 2 && LineActions.getWorkingLines() == 1 && button(R.id.llSecondLine) == null
                && ClientSingleton.getClientConnector().getLines().stream().allMatch(l -> l == line || l.getState() == 0));
        SipPort carol = answer.get();
        // Neither SIP port may have dropped during the merge.
        assertFalse(bob.isCallDisconnected() || carol.isCallDisconnected());
        Screen.shot("call-conference");

        // the second call's end took the call screen away; its notification hangs up
        tapNotification(line, R.id.btDrop);
        // Dropping the single conference line must disconnect both far ends.
        await("ended for both", () -> bob.isCallDisconnected() && carol.isCallDisconnected() && line.getState() == 0);
    }
}

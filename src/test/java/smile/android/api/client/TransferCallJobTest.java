/*
 * Tests an attended transfer from the call screen. dave, signed up separately, calls alice, who
 * answers; a button on the call screen opens the contact list, where tapping bob holds dave and
 * calls bob. A background FutureTask plays bob's part: it collects the characters bob's port
 * receives until the transfer target ends in '!', then replies with '%'. Pressing the transfer
 * button must end both of alice's calls, and the characters bob collected must be dave's user id
 * framed by '!'.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;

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

import java.util.concurrent.FutureTask;

import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class TransferCallJobTest extends AppHost {

    /**
     * dave, who is not among alice's contacts, calls her; from the call screen she holds him and
     * calls bob, then transfers dave to bob: bob is asked to take her place and her calls end.
     */
    @Test
    public void aCallerIsTransferredToAContact() throws Exception {
        Peer dave = new Peer("dave", signUp("dave"));
        Peer bob = aliceWithBob();
        launch();
        SipPort call = dave.dial(connector().getUserId());
        await("dave rings", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null);
        LineInfo first = LineActions.getCallingLine();
        button(R.id.btAccept).performClick();
        // dave's SIP port must reach state 4 while alice's line reaches state 3; the two sides use
        // different state numbers for the same answered call.
        await("dave answered", () -> call.getState() == 4 && first.getState() == 3 && button(R.id.btVideo) != null);

        // The btVideo button is the one that opens AddToConferenceActivity here, and its contact
        // list supplies bob as the transfer target.
        button(R.id.btVideo).performClick();
        await("the contacts to transfer to", () -> Activities.top() instanceof AddToConferenceActivity && ChatHost.shown("bob") != null);
        FutureTask<SipPort> answer = bob.answer();
        ConferenceCallJobTest.tapRow("bob");
        // Picking bob moves dave's line to state 4 and connects a second line; the transfer button
        // appears only once both exist.
        await("dave held, bob answered", () -> first.getState() == 4 && LineActions.getConnectedLine() != null && button(R.id.llTransfer) != null);
        SipPort b = answer.get();
        assertEquals('!', call.retriveSignal(5000));
        Screen.shot("call-transfer");

        // bob is asked to call dave in alice's place (REFER with Replaces); he does, then reports
        // the transfer done
        FutureTask<String> refer = new FutureTask<>(() -> {
            String to = "";
            // The update appends each character after the body reads it, and the loop stops once
            // the text has at least two characters and ends in '!', e.g. '!' then 'd' continues
            // and '!dave!' stops; a 0 from retriveSignal also stops it, after that 0 has been
            // appended.
            for (char c = 1; c != 0 && (to.length() < 2 || !to.endsWith("!")); to += c)
                c = b.retriveSignal(10000);
            Thread.sleep(500);
            b.sendDigits("%");
            return to;
        });
        // The task runs on its own thread and starts before the transfer button is pressed, so bob
        // is already reading when the request arrives.
        new Thread(refer).start();
        button(R.id.llTransfer).performClick();
        // getWorkingLines() returning 0 means none of alice's lines is still in use after the
        // transfer.
        await("alice's calls ended", () -> call.isCallDisconnected() && b.isCallDisconnected() && LineActions.getWorkingLines() == 0);
        assertEquals("!" + dave.userId + "!", refer.get());
    }
}

package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.Activities;
import host.HostApplication;
import host.HostMediaSessions;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.LineActions;
import smile.android.api.services.RingotelRingtoneService;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostMediaSessions.Buttons.class})
public class IncomingCallJobTest extends AppHost {

    /**
     * With the app in the background, dave, who is not her contact, rings on its notification and is
     * rejected from it, and so is an outside number; with the app open, a call hung up at once leaves
     * the app silent, bob's call rings and is answered on the call screen; his next one is rejected
     * from its notification.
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
        SipPort outside = dave.dial(alice, "48587001234");
        await("an outside number rings", () -> LineActions.getCallingLine() != null);
        tapNotification(LineActions.getCallingLine(), RuntimeEnvironment.getApplication().getString(R.string.dismiss_call));
        await("the outside number declined", () -> LineActions.getActiveLine() == null);
        assertEquals("the caller told", "BUSY", outside.progressCall(10));

        launch();
        SipPort brief = bob.dial(alice);
        // hung up as soon as the call is shown with its media session, within its first second
        await("a brief ring", () -> LineActions.getCallingLine() != null
                && ReflectionHelpers.getStaticField(CallNotificationHelper.class, "mediaController") != null);
        brief.dropCall(16);
        await("its caller hung up, its call screen gone", () -> LineActions.getCallingLine() == null && button(R.id.btAccept) == null);
        Thread.sleep(2000);
        Activities.step();
        assertFalse("ringing after the call ended", RingotelRingtoneService.ringing);

        connector().setProperty("Incoming lines", 2); // two lines may ring: the first call is not dropped
        SipPort call = bob.dial(alice);
        await("ringing", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null && RingotelRingtoneService.ringing);
        button(R.id.btAccept).performClick();
        await("answered", () -> call.getState() == 4 && button(R.id.btRejectBig) != null && !RingotelRingtoneService.ringing);
        button(R.id.btRejectBig).performClick();
        await("dropped", () -> call.isCallDisconnected() && LineActions.getActiveLine() == null);

        SipPort next = bob.dial(alice);
        await("ringing again", () -> LineActions.getCallingLine() != null);
        LineInfo line = LineActions.getCallingLine();
        tapNotification(line, R.id.btDrop);
        await("rejected", () -> line.getState() == 0 && LineActions.getActiveLine() == null);

    }
}

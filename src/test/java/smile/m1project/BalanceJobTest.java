package smile.m1project;

import host.HostMediaSessions;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.FutureTask;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ClientConnector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class BalanceJobTest extends SettingsHost {

    /** After a call to bob, the balance screen shows the balance and the call in the history the server keeps. */
    @Test
    public void balanceAndTheCallsOfTheLastDays() throws Exception {
        signIn("alice", "secret12");
        String bobId = account("bob", "secret", null);
        Peer bob = new Peer("bob", bobId);
        ClientConnector connector = ClientSingleton.getClientConnector();
        new Thread(() -> connector.makeCall(bobId)).start(); // the call screen follows it on the main thread
        // it rings a while (the call screen, still to come, must see it ringing before it is answered)
        long rung = System.currentTimeMillis() + 4000;
        await("the call ringing", () -> System.currentTimeMillis() > rung && connector.getLines().stream().anyMatch(l -> l.getState() == 1));
        FutureTask<SipPort> answer = bob.answer();
        await("connected", () -> answer.isDone() && button(R.id.btRejectBig) != null);
        SipPort call = answer.get();
        button(R.id.btRejectBig).performClick();
        await("dropped", () -> call.isCallDisconnected() && connector.getLines().stream().allMatch(l -> l.getState() == 0));
        menu(R.id.action_balance);
        shows(bobId, "balance");
        shows("0.00", "balance");
    }
}

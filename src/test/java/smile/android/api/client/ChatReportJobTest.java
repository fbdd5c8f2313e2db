package smile.android.api.client;

import host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.chat.messagereport.MessageReportActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatReportJobTest extends ChatHost {

    /** The delivery report of a message to a group: bob has read it, carol not yet. */
    @Test
    public void reportShowsWhoReadTheMessage() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        Peer bob = peers.get(0);
        await("the chats", () -> ClientSingleton.getClientConnector().getSessions().size() == 2);
        List<ContactInfo> members = new ArrayList<>();
        for (Peer peer : peers)
            members.add(ClientSingleton.getClientConnector().getContact(peer.userId));
        SessionInfo group = ClientSingleton.getClientConnector().createSession(members, "Team");
        ChatActivity chat = open(group).get();
        send(chat, "read me");
        String id = (String) bob.pushed("message", "content", "read me").get("id");
        bob.call("messageRead", "messageid", id);
        await("the read mark", () -> group.getMessage(id).getStatus() == 4);

        await("the message on the screen", () -> shown(chat, "read me") != null);
        shown(chat, "read me").performLongClick();
        await("the message's actions", () -> chat.findViewById(R.id.ibHelp).isShown());
        chat.findViewById(R.id.ibHelp).performClick();
        MessageReportActivity report = Robolectric.buildActivity(MessageReportActivity.class, started(chat, MessageReportActivity.class)).setup().get();
        await("bob's line", () -> shown(report, "Read ") != null);
        await("carol's line", () -> shown(report, "Not read yet") != null);
        await("the message itself", () -> shown(report, "read me") != null);
    }
}

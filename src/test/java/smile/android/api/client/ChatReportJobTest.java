/*
 * Builds a group chat of alice, bob and carol and sends a message from alice. Bob marks it read
 * and carol only delivered. The message's report screen must then show a line for each. The
 * session's status is awaited before the menu is used.
 */
package smile.android.api.client;

import host.Activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.messagereport.MessageReportActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatReportJobTest extends ChatHost {

    /** The delivery report of a message to a group: bob has read it, carol has it but not read yet. */
    @Test
    public void reportShowsWhoReadTheMessage() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        Peer bob = peers.get(0);
        await("the chats", () -> ClientSingleton.getClientConnector().getSessions().size() == 2);
        // Bob creates the group with alice and carol as parties, named Team so open can find its
        // row.
        bob.call("createSession", "parties", List.of(connector().getUserId(), peers.get(1).userId), "name", "Team");
        SessionInfo group = open("Team").getSessionInfo();
        send("read me");
        String id = (String) bob.pushed("message", "content", "read me").get("id");
        bob.call("messageRead", "messageid", id);
        peers.get(1).call("messageDelivered", "messageid", id);
        // The report is opened only after the message's status reaches 4, so bob's read report has
        // been applied first.
        await("the read mark", () -> group.getMessage(id).getStatus() == 4);

        await("the message on the screen", () -> shown("read me") != null);
        shown("read me").performLongClick();
        tap(R.id.ibHelp);
        await("the report", () -> Activities.top() instanceof MessageReportActivity);
        // contains is case-sensitive, and the trailing space keeps "Read " from matching carol's
        // "Not read yet".
        await("bob's line", () -> shown("Read ") != null);
        await("carol's line", () -> shown("Not read yet") != null);
        await("the message itself", () -> shown("read me") != null);
    }
}

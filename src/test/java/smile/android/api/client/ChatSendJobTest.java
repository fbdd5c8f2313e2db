package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.cti.client.SessionInfo;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatSendJobTest extends ChatHost {

    /**
     * A text typed in the chat reaches bob; his delivered and read reports come back as its marks.
     * An empty field sends nothing.
     */
    @Test
    public void textIsDeliveredAndRead() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = chat();
        ChatActivity activity = open(chat).get();
        int before = chat.getMessages().size();
        send(activity, "  ");
        assertEquals(before, chat.getMessages().size());
        send(activity, "hello bob");
        String id = (String) bob.pushed("message", "content", "hello bob").get("id");
        assertEquals(before + 1, chat.getMessages().size());
        bob.call("messageDelivered", "messageid", id);
        await("the delivered mark", () -> chat.getMessage(id).getStatus() == 3);
        bob.call("messageRead", "messageid", id);
        await("the read mark", () -> chat.getMessage(id).getStatus() == 4);
    }
}

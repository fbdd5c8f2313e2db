/*
 * Checks both paths of an incoming message. In the open chat it is shown and reported read. Once
 * the chat is closed, it is announced in a notification. Bob's peer sends through the server, and
 * alice's client is observed through the screen and Robolectric's notification shadow.
 */
package smile.android.api.client;

import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;

/**
 * Native graphics mode lets Screen.shot render real pixels for the chat screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatReceiveJobTest extends ChatHost {

    /**
     * bob's message shows in the open chat, which reports it read; once the chat is closed his
     * next one is notified.
     */
    @Test
    public void messageShowsOrIsNotified() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = open("bob").getSessionInfo();
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "hi alice", "type", 1);
        await("the message on the screen", () -> shown("hi alice") != null);
        // Showing the message in the open chat must make alice's client push a read report for the
        // session back to bob.
        bob.pushed("read", "sessionid", chat.getSessionId());
        Screen.shot("chat-screen");

        back();
        await("the chat closed", () -> Activities.top() instanceof MainActivity);
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "are you there?", "type", 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await("the notification of the next one", () -> {
            // The notification is looked up under ONGOING_NOTIFICATION_ID, so the newest message's
            // text replaces earlier content there.
            Notification n = shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_ID);
            // String.valueOf turns a missing text into "null", which fails the comparison instead
            // of throwing.
            return n != null && "are you there?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }
}

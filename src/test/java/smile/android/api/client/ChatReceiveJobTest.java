package smile.android.api.client;

import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.SessionInfo;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatReceiveJobTest extends ChatHost {

    /**
     * bob's message shows in the open chat, which reports it read; once the chat is closed his
     * next one is notified.
     */
    @Test
    public void messageShowsOrIsNotified() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = chat();
        ActivityController<ChatActivity> controller = open(chat);
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "hi alice", "type", 1);
        await("the message on the screen", () -> shown(controller.get(), "hi alice") != null);
        bob.pushed("read", "sessionid", chat.getSessionId());
        screenshot(controller.get(), "chat-screen");

        controller.pause().stop().destroy();
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "are you there?", "type", 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await("the notification of the next one", () -> {
            Notification n = shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_ID);
            return n != null && "are you there?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }
}

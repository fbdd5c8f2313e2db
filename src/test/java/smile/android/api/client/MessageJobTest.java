/*
 * Checks that a chat message from bob reaches alice as a system notification. The test waits for
 * alice's connector to hold a session, then has bob send text into that session by its id. It then
 * polls the Robolectric notification manager shadow for the notification posted under the
 * ongoing-notification id and compares that notification's text and title.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.SessionInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MessageJobTest extends AppHost {

    /** A message bob sends to the chat is notified with his name and its text. */
    @Test
    public void incomingMessageIsNotified() throws Exception {
        Peer bob = aliceWithBob();
        // The session list fills only after sign-in, so reading get(0) before this wait would
        // throw on an empty list.
        await("the chat with bob", () -> !ClientSingleton.getClientConnector().getSessions().isEmpty());
        SessionInfo chat = ClientSingleton.getClientConnector().getSessions().get(0);
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "hi alice", "type", 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message travels through bob's side and the notification is posted later, so the test
        // polls for it instead of reading it at once.
        await("the notification", () -> shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_ID);
        assertEquals("hi alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title must equal the chat session's string form, and the text must equal the exact
        // content bob sent.
        assertEquals(chat.toString(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}

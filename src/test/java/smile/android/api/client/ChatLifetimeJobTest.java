/*
 * Checks that a message lifetime chosen from the chat's menu is stored on the session, travels
 * with the next message alice sends, and is shown as a countdown. The chat's SessionInfo is read
 * after each step to confirm the choice, and bob's peer shows what reached the server.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.Activities;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.cti.client.SessionInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
public class ChatLifetimeJobTest extends ChatHost {

    /** The message lifetime picked from the chat's menu (1 minute) goes with the messages sent after it, whose countdown starts from a minute. */
    @Test
    public void messagesTakeTheChatsLifetime() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = open("bob").getSessionInfo();
        shadowOf(Activities.top()).clickMenuItem(R.id.action_lifetime);
        AlertDialog lifetime = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) lifetime.findViewById(R.id.radio_group)).check(1);
        lifetime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session keeps the lifetime in seconds, so the one-minute choice reads 60. Sending
        // before this await would risk a message without it.
        await("the chat's lifetime", () -> chat.getMessageLifetime() == 60);
        send("gone soon");
        // The pushed message carries its own lifetime field, which must match the 60 stored on the
        // chat.
        assertEquals(60, ((Number) bob.pushed("message", "content", "gone soon").get("lifetime")).intValue());
        // Either form passes: "00:01:00" if the screen is read before the first tick, or "00:00:5"
        // (covering 00:00:59 down to 00:00:50) once the countdown has started.
        await("the message's countdown from a minute", () -> shown("00:01:00") != null || shown("00:00:5") != null);
    }
}

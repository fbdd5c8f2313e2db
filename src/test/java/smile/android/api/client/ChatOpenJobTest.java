/*
 * Opens bob's chat in two ways: from the chats tab, and through the contacts tab and his profile's
 * action button. Back navigation returns to the tabs between the two.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import host.Activities;
import host.Screen;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;
import smile.m1project.profiles.ContactProfileActivity;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatOpenJobTest extends ChatHost {

    /** bob's chat opens with a tap on its row in the chats tab, and from his profile in the contacts tab. */
    @Test
    public void chatOpensFromTheChatsTab() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = open("bob").getSessionInfo();
        // The session's first party must be bob's user id, so the opened chat is really with him.
        assertEquals(bob.userId, chat.getParties().get(0).getUserID());

        back();
        await("the tabs", () -> Activities.top() instanceof MainActivity);
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        await("bob in the contacts tab", () -> row(R.id.chatrecyclerview, "bob") != null);
        row(R.id.chatrecyclerview, "bob").performClick();
        // The profile activity can be on top before its action button is laid out, so both
        // conditions are awaited.
        await("bob's profile", () -> Activities.top() instanceof ContactProfileActivity && Screen.find(R.id.fab) != null);
        Screen.find(R.id.fab).performClick();
        await("the chat from the profile", () -> Activities.top() instanceof ChatActivity);
    }
}

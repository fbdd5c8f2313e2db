package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.Screen;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;
import smile.m1project.profiles.ContactProfileActivity;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class)
public class ChatOpenJobTest extends AppHost {

    /** bob's chat opens with a tap on its row in the chats tab, and from his profile in the contacts tab. */
    @Test
    public void chatOpensFromTheChatsTab() throws Exception {
        Peer bob = aliceWithBob();
        launch();
        await("bob in the chats tab", () -> row(R.id.sessionsrecycler, "bob") != null);
        row(R.id.sessionsrecycler, "bob").performClick();
        await("the chat", () -> Activities.top() instanceof ChatActivity);
        SessionInfo chat = ((ChatActivity) Activities.top()).getSessionInfo();
        assertEquals(bob.userId, chat.getParties().get(0).getUserID());

        Activities.top().finish();
        await("the tabs", () -> Activities.top() instanceof MainActivity);
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        await("bob in the contacts tab", () -> row(R.id.chatrecyclerview, "bob") != null);
        row(R.id.chatrecyclerview, "bob").performClick();
        await("bob's profile", () -> Activities.top() instanceof ContactProfileActivity && Screen.find(R.id.fab) != null);
        Screen.find(R.id.fab).performClick();
        await("the chat from the profile", () -> Activities.top() instanceof ChatActivity);
    }

    /** The row on the screen of the list (by id) that shows the text, or null. */
    static View row(int list, String text) {
        ViewGroup rows = Screen.find(list);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
                return rows.getChildAt(i);
        }
        return null;
    }
}

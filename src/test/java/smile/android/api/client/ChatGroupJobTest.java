package smile.android.api.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.AddContactToSession;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatGroupJobTest extends ChatHost {

    /**
     * A group made with bob and carol, renamed by alice and then by bob (the open chat and the chats list show each), its
     * picture set by bob twice (the chats list shows each), then dave added and carol removed; a pick left by the back key
     * is dropped, and carol found by the picker's search is added again.
     */
    @Test
    public void groupIsCreatedRenamedAndItsMembersChanged() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol", "dave");
        Peer bob = peers.get(0), carol = peers.get(1), dave = peers.get(2);
        await("the three chats", () -> ClientSingleton.getClientConnector().getSessions().size() == 3);
        shadowOf(launch()).clickMenuItem(R.id.action_new_group);
        tap(R.id.fab);
        pick("bob", "carol");
        type(R.id.etGroupName, "Team");
        tap(R.id.ivAction);
        String groupId = (String) carol.pushed("message", "type", 3).get("sessionid");
        await("the group's chat", () -> Activities.top() instanceof ChatActivity && ((ChatActivity) Activities.top()).getSessionInfo().getSessionId().equals(groupId));
        SessionInfo group = ((ChatActivity) Activities.top()).getSessionInfo();

        tap(R.id.llUserName);
        type(R.id.etGroupName, "Team 2");
        tap(R.id.ivAction);
        bob.pushed("sessionUpdated", "name", "Team 2");
        await("the chat's new name", () -> Activities.top() instanceof ChatActivity && shown("Team 2") != null);
        back();
        bob.call("updateSession", "sessionid", groupId, "name", "Team 3");
        await("bob's name for it in the chats list", () -> row(R.id.sessionsrecycler, "Team 3") != null);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Thread.sleep(1000); // a file's Last-Modified is in whole seconds: each picture is newer than the one before
            upload("bob", groupId, picture(color));
            bob.call("updateSession", "sessionid", groupId, "image", bob.userId + "-" + groupId);
            await("bob's picture for it in the chats list", () -> {
                Drawable shown = ((ImageView) row(R.id.sessionsrecycler, "Team 3").findViewById(R.id.ivAvatar)).getDrawable();
                Bitmap b = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
                return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color;
            });
        }

        row(R.id.sessionsrecycler, "Team 3").performClick();
        tap(R.id.llUserName);
        await("the members' header", () -> row(R.id.group_member_info, "Members") != null);
        row(R.id.group_member_info, "Members").findViewById(R.id.ivAction).performClick();
        pick("carol", "dave");
        tap(R.id.ivAction);
        dave.pushed("dave added", "message", params -> groupId.equals(params.get("sessionid")) && dave.userId.equals(params.get("content")));
        bob.pushed("removal of carol", "sessionUpdated", params -> !String.valueOf(params.get("parties")).contains("\"" + carol.userId + "\""));
        await("the group's members", () -> group.getParties().size() == 2
                && group.getParties().stream().anyMatch(p -> p.getUserID().equals(dave.userId)));
        assertTrue(group.getParties().stream().noneMatch(p -> p.getUserID().equals(carol.userId)));

        // bob unticked, then the back key: the group keeps him
        await("the group's chat again", () -> Activities.top() instanceof ChatActivity);
        tap(R.id.llUserName);
        await("the members' header", () -> row(R.id.group_member_info, "Members") != null);
        row(R.id.group_member_info, "Members").findViewById(R.id.ivAction).performClick();
        pick("bob");
        back();
        await("the group's chat after back", () -> Activities.top() instanceof ChatActivity);
        assertTrue("bob kept", group.getParties().stream().anyMatch(p -> p.getUserID().equals(bob.userId)));

        // carol found by the picker's search and ticked joins again, bob and dave kept
        tap(R.id.llUserName);
        await("the members' header", () -> row(R.id.group_member_info, "Members") != null);
        row(R.id.group_member_info, "Members").findViewById(R.id.ivAction).performClick();
        await("carol to search", () -> Activities.top() instanceof AddContactToSession && row(R.id.recyclerview, "carol") != null);
        type(R.id.etSearch, "carol");
        await("only carol listed", () -> ((ViewGroup) Screen.find(R.id.recyclerview)).getChildCount() == 1);
        pick("carol");
        tap(R.id.ivAction);
        await("carol back in the group", () -> group.getParties().size() == 3
                && group.getParties().stream().anyMatch(p -> p.getUserID().equals(carol.userId)));
    }

    /** On the contacts picker (AddContactToSession), these contacts tapped (checked or unchecked), then its check button. */
    private static void pick(String... names) throws Exception {
        for (String name : names) {
            await(name + " to pick", () -> Activities.top() instanceof AddContactToSession && row(R.id.recyclerview, name) != null);
            row(R.id.recyclerview, name).performClick();
        }
        tap(R.id.ivAction);
    }
}

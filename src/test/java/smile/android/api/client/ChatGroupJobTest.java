package smile.android.api.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import smile.android.api.util.MyParsel;
import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.groupsessions.GroupSessionInfoActivity;
import smile.m1project.sessions.groupsessions.NewGroupSessionActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatGroupJobTest extends ChatHost {

    /** A group made with bob and carol, renamed by alice and then by bob (the open chat and the chats list show each), then dave added and carol removed. */
    @Test
    public void groupIsCreatedRenamedAndItsMembersChanged() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol", "dave");
        Peer bob = peers.get(0), carol = peers.get(1), dave = peers.get(2);
        await("the three chats", () -> ClientSingleton.getClientConnector().getSessions().size() == 3);
        MainActivity launcher = launch();
        shadowOf(launcher).clickMenuItem(R.id.action_new_group);
        NewGroupSessionActivity newGroup = Robolectric.buildActivity(NewGroupSessionActivity.class, started(launcher, NewGroupSessionActivity.class)).setup().get();
        newGroup.findViewById(R.id.fab).performClick();
        answer(newGroup, members(bob, carol));
        ((EditText) newGroup.findViewById(R.id.etGroupName)).setText("Team");
        newGroup.findViewById(R.id.ivAction).performClick();
        String groupId = (String) carol.pushed("message", "type", 3).get("sessionid");
        await("the group", () -> ClientSingleton.getClientConnector().getSessionInfo(groupId) != null);
        SessionInfo group = ClientSingleton.getClientConnector().getSessionInfo(groupId);

        ChatActivity chat = open(group).get();
        chat.findViewById(R.id.llUserName).performClick();
        GroupSessionInfoActivity info = Robolectric.buildActivity(GroupSessionInfoActivity.class, started(chat, GroupSessionInfoActivity.class)).setup().get();
        ((EditText) info.findViewById(R.id.etGroupName)).setText("Team 2");
        info.findViewById(R.id.ivAction).performClick();
        bob.pushed("sessionUpdated", "name", "Team 2");
        await("the chat's new name", () -> shown(chat, "Team 2") != null);
        bob.call("updateSession", "sessionid", groupId, "name", "Team 3");
        await("bob's name for it in the chats list", () -> shown(launcher, "Team 3") != null);

        info = Robolectric.buildActivity(GroupSessionInfoActivity.class, new Intent().putExtra("sessionId", groupId)).setup().get();
        info.onListFragmentInteraction(false); // the members header's add button
        answer(info, members(bob, dave));
        info.findViewById(R.id.ivAction).performClick();
        dave.pushed("dave added", "message", params -> groupId.equals(params.get("sessionid")) && dave.userId.equals(params.get("content")));
        bob.pushed("removal of carol", "sessionUpdated", params -> !String.valueOf(params.get("parties")).contains("\"" + carol.userId + "\""));
        await("the group's members", () -> group.getParties().size() == 2
                && group.getParties().stream().anyMatch(p -> p.getUserID().equals(dave.userId)));
        assertTrue(group.getParties().stream().noneMatch(p -> p.getUserID().equals(carol.userId)));
    }

    /** What AddContactToSession answers with these contacts picked. */
    private static Intent members(Peer... picked) {
        MyParsel parties = new MyParsel();
        for (Peer peer : picked)
            parties.addObject(peer.userId);
        return new Intent().putExtra("parties", parties).putExtra("admins", false);
    }
}

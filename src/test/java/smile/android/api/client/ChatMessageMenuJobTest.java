package smile.android.api.client;

import host.HostApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatMessageMenuJobTest extends ChatHost {

    /** The actions on a selected message: quote it and delete the quote, star it, copy and share its text, forward it to carol; the open chat shows each at once. */
    @Test
    public void quoteDeleteStarForward() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        Peer bob = peers.get(0), carol = peers.get(1);
        await("the chats with bob and carol", () -> ClientSingleton.getClientConnector().getSessions().size() == 2);
        SessionInfo chat = ClientSingleton.getClassSingleton().getContactSessionInfo(bob.userId);
        ChatActivity activity = open(chat).get();
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "quote me", "type", 1);
        await("bob's message", () -> shown(activity, "quote me") != null);

        select(activity, "quote me", R.id.ibQuote);
        AlertDialog quote = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) quote.findViewById(R.id.etChatMessage)).setText("agreed");
        quote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String quoted = (String) bob.pushed("message", "content", "[bob:\n\"quote me\"]\nagreed").get("id");
        await("the quote on the screen", () -> shown(activity, "agreed") != null);
        select(activity, "agreed", R.id.ibTrash);
        bob.pushed("messageDeleted", "id", quoted);
        await("the quote gone from the screen", () -> chat.getMessage(quoted) == null && shown(activity, "agreed") == null);

        select(activity, "quote me", R.id.ibStar);
        String id = chat.getMessages().stream().filter(m -> "quote me".equals(m.getContent())).findFirst().get().getId();
        assertEquals(1, bob.pushed("messageUpdated", "id", id).get("code"));
        RecyclerView list = activity.findViewById(R.id.chatrecyclerview);
        await("the star on the message", () -> list.findContainingItemView(shown(activity, "quote me")).findViewById(R.id.ivSelected).isShown());

        select(activity, "quote me", R.id.ibCopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("quote me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        select(activity, "quote me", R.id.ibShare);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("quote me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        select(activity, "quote me", R.id.ibSend);
        RecyclerView sessions = activity.findViewById(R.id.recyclerview);
        await("carol's chat to forward to", () -> sessions.getChildCount() == 1);
        sessions.getChildAt(0).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        carol.pushed("message", "content", "quote me");
    }

    /** Long-presses the message's row and then the action's button. */
    private static void select(ChatActivity activity, String text, int action) throws InterruptedException {
        shown(activity, text).performLongClick();
        await("the message's actions", () -> activity.findViewById(action).isShown());
        activity.findViewById(action).performClick();
    }
}

/*
 * Drives each action in a chat message's long-press menu: quote, delete, star, copy, share and
 * forward. Bob's peer injects a message and shows what alice's client pushed to the server. The
 * chat's SessionInfo and the screen confirm each result. The steps run in order, and the forward
 * step leaves the chat for the forward list.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import smile.cti.client.SessionInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageMenuJobTest extends ChatHost {

    /** The actions on a selected message: quote it and delete the quote, star it, copy and share its text, forward it to carol; the open chat shows each at once. */
    @Test
    public void quoteDeleteStarForward() throws Exception {
        List<Peer> peers = aliceWith(null, "bob", "carol");
        Peer bob = peers.get(0), carol = peers.get(1);
        // Both sessions must exist before the launcher opens, so that bob's row is in the chats
        // tab and carol's chat can later be offered as a forward target.
        await("the chats with bob and carol", () -> ClientSingleton.getClientConnector().getSessions().size() == 2);
        SessionInfo chat = open("bob").getSessionInfo();
        // Bob sends through the server, so the message arrives in alice's open chat as an incoming
        // one.
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "quote me", "type", 1);
        await("bob's message", () -> shown("quote me") != null);

        select("quote me", R.id.ibQuote);
        type(R.id.etChatMessage, "agreed");
        tap(android.R.id.button1);
        // The quote is sent as one text: the quoted author and message in brackets, then a newline
        // and the reply. Its id is kept to match the deletion push and to check the session no
        // longer holds it.
        String quoted = (String) bob.pushed("message", "content", "[bob:\n\"quote me\"]\nagreed").get("id");
        await("the quote on the screen", () -> shown("agreed") != null);
        select("agreed", R.id.ibTrash);
        bob.pushed("messageDeleted", "id", quoted);
        // Both the session and the screen must drop the quote; this shows the deletion is applied
        // locally, not only pushed.
        await("the quote gone from the screen", () -> chat.getMessage(quoted) == null && shown("agreed") == null);

        select("quote me", R.id.ibStar);
        // The star is checked by the id of bob's message as the session stores it. The update push
        // must carry that id with code 1.
        String id = chat.getMessages().stream().filter(m -> "quote me".equals(m.getContent())).findFirst().get().getId();
        assertEquals(1, bob.pushed("messageUpdated", "id", id).get("code"));
        RecyclerView list = Screen.find(R.id.chatrecyclerview);
        // findContainingItemView climbs from the text view to its list row, whose ivSelected icon
        // is the star mark.
        await("the star on the message", () -> list.findContainingItemView(shown("quote me")).findViewById(R.id.ivSelected).isShown());

        select("quote me", R.id.ibCopy);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("quote me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        select("quote me", R.id.ibShare);
        Intent chooser;
        // Other screens may have been started earlier in the test, so started intents are drained
        // until the chooser appears.
        do // the share sheet, after the screens started before it
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the real share intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        assertEquals("quote me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        select("quote me", R.id.ibSend);
        // The forward list must hold exactly one row, which the test takes to be carol's chat.
        await("carol's chat to forward to", () -> Screen.find(R.id.recyclerview) != null && ((RecyclerView) Screen.find(R.id.recyclerview)).getChildCount() == 1);
        ((RecyclerView) Screen.find(R.id.recyclerview)).getChildAt(0).performClick();
        shadowOf(Activities.top()).clickMenuItem(R.id.action_ok);
        // The forward succeeds only if carol's side receives a push with the same content.
        carol.pushed("message", "content", "quote me");
    }

    /** Long-presses the message's row and then the action's button. */
    private static void select(String text, int action) throws Exception {
        // Precondition: the text must already be shown. Otherwise shown returns null and the long
        // press throws.
        shown(text).performLongClick();
        tap(action);
    }
}

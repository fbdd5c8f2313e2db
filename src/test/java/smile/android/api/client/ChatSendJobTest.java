package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatSendJobTest extends ChatHost {

    /**
     * A text typed in the chat reaches bob; his delivered and read reports come back as its marks
     * on the screen (two grey checks, then two green). An empty field sends nothing.
     */
    @Test
    public void textIsDeliveredAndRead() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = open("bob").getSessionInfo();
        int before = chat.getMessages().size();
        send("  ");
        assertEquals(before, chat.getMessages().size());
        send("hello bob");
        String id = (String) bob.pushed("message", "content", "hello bob").get("id");
        assertEquals(before + 1, chat.getMessages().size());
        synchronized (bob) {
            assertEquals("bob's messages", 1, bob.pushes.stream().filter(p -> "message".equals(p.get("method"))).count());
        }
        bob.call("messageDelivered", "messageid", id);
        await("the delivered mark", () -> marked("hello bob", R.raw.ic_status_check_two_grey));
        bob.call("messageRead", "messageid", id);
        await("the read mark", () -> marked("hello bob", R.raw.ic_status_check_two_green));
    }

    /** The shown message with this text bears the icon as its status mark. */
    static boolean marked(String text, int icon) {
        View row = shown(text);
        while (row != null && row.findViewById(R.id.ivDelivered) == null)
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        Drawable mark = row == null ? null : ((ImageView) row.findViewById(R.id.ivDelivered)).getDrawable();
        return mark instanceof BitmapDrawable
                && ((BitmapDrawable) mark).getBitmap().sameAs(MobileApplication.getInstance().getImageCache().getSvgBitmap(icon));
    }
}

package smile.android.api.client;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.Screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.annotation.Config;

import java.util.ArrayList;

import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

/**
 * The chat screen's jobs: alice, signed in with her contacts (AppHost), opens a chat from the
 * launcher's chats tab with a tap on its row, on the host's screen.
 */
@Config(qualifiers = Device.SCREEN, application = HostApplication.class)
public abstract class ChatHost extends AppHost {

    /** The launcher, and the chat of this name opened with a tap on its row in the chats tab. */
    static ChatActivity open(String name) throws InterruptedException {
        launch();
        await(name + " in the chats tab", () -> row(R.id.sessionsrecycler, name) != null);
        row(R.id.sessionsrecycler, name).performClick();
        await("the chat", () -> Activities.top() instanceof ChatActivity);
        return (ChatActivity) Activities.top();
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

    /** Types the text into the send row and presses send. */
    static void send(String text) throws Exception {
        type(R.id.etMessage, text);
        tap(R.id.ibSendMessage);
    }

    /** The shown view on the screen with this text, or null. */
    static TextView shown(String text) {
        for (View window : Screen.windows()) {
            TextView found = find(window, text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}

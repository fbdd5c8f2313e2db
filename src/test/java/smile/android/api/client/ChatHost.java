package smile.android.api.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

/**
 * The chat screen's jobs: alice's chat with bob (AppHost), opened as MainActivity opens it on
 * OPEN_SESSION.
 */
public abstract class ChatHost extends AppHost {

    /**
     * Runs the main looper, its clock going on with the time (frames, animations and delayed posts
     * come as on a device), until the condition holds (at most 20 s).
     */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** alice's chat with bob, once her sign-in has brought it. */
    static SessionInfo chat() throws InterruptedException {
        await("the chat with bob", () -> !ClientSingleton.getClientConnector().getSessions().isEmpty());
        return ClientSingleton.getClientConnector().getSessions().get(0);
    }

    /**
     * The chat opened from the launcher: MainActivity, started as Android starts it, opens the
     * chat on OPEN_SESSION (as a notification or the end-of-call screen asks it to).
     */
    static ActivityController<ChatActivity> open(SessionInfo chat) {
        MainActivity launcher = launcher();
        Intent open = new Intent(Constants.OPEN_SESSION).setPackage(launcher.getPackageName());
        launcher.sendBroadcast(open.putExtra("sessionId", chat.getSessionId()).putExtra("id", chat.getSessionId()));
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ChatActivity.class, started(launcher, ChatActivity.class)).setup();
    }

    /** MainActivity, started as Android starts the launcher's screen. */
    static MainActivity launcher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The next screen the activity started of this class. */
    static Intent started(Activity activity, Class<? extends Activity> screen) {
        Intent started;
        do
            started = shadowOf(activity).getNextStartedActivity();
        while (!screen.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** The screen the activity started for a result answers with this data. */
    static void answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Types the text into the send row and presses send. */
    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.ibSendMessage).performClick();
    }

    /** The shown view of the screen with this text, or null. */
    static TextView shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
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

    /** The screen as a person sees it (NATIVE graphics), in target/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Android's activity manager, which Robolectric leaves out: an activity of the app
 * that the app starts is created and shown above the one that started it; when it finishes, its
 * result goes back to that one, which comes to the front again. A single-task activity started
 * again comes to the front with the new intent, the activities above it finishing. A chooser
 * that one app answers starts that app, as the system's chooser does.
 */
public class Activities {

    /** One activity on the stack: how it was started and by whom. */
    static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;
        boolean paused;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private static final List<Entry> stack = new ArrayList<>();
    private static long lastStep = System.currentTimeMillis();

    /** The manifest's launcher activity, as the home screen starts it (the Application is there first). */
    public static Activity launch() {
        stack.clear();
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        return top();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs what is due on the main thread, its clock moved on by the time passed since the last
     * step, then starts and finishes the activities the app asked for.
     */
    public static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - lastStep, 0)));
        lastStep = now;
        if (RuntimeEnvironment.getApplication() instanceof HostApplication)
            ((HostApplication) RuntimeEnvironment.getApplication()).startServices();
        ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
        if (next != null)
            start(next.intent, next.requestCode);
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).controller.get().isFinishing())
                finish(i);
        shadowOf(Looper.getMainLooper()).idle();
        if (!stack.isEmpty())
            Screen.paint().recycle();
    }

    private static void start(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent target = intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())
                && app.getPackageManager().queryIntentActivities(intent.getParcelableExtra(Intent.EXTRA_INTENT), PackageManager.MATCH_DEFAULT_ONLY).size() == 1)
            target = intent.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser with one app to choose goes straight to it
        ComponentName component = target.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName()))
            return; // another app's screen (the SMS app, a share target): not on this device
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).controller.get().getClass().getName().equals(component.getClassName())
                        && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
                    for (int j = stack.size() - 1; j > i; j--)
                        stack.get(j).controller.get().finish();
                    step();
                    stack.get(i).controller.newIntent(target);
                    return;
                }
            Activity caller = top();
            if (caller != null)
                pause(stack.get(stack.size() - 1));
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            stack.add(new Entry(Robolectric.buildActivity(type, new Intent(target)).setup(), intent, requestCode, caller)); // a copy: the controller names the class in it
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(Entry entry) {
        if (!entry.paused)
            entry.controller.pause();
        entry.paused = true;
    }

    private static void finish(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        pause(entry);
        if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isFinishing())
            shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        entry.controller.stop().destroy();
        if (index == stack.size() && !stack.isEmpty() && stack.get(index - 1).paused) {
            stack.get(index - 1).controller.resume();
            stack.get(index - 1).paused = false;
        }
    }
}

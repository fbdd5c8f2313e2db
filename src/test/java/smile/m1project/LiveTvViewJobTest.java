package smile.m1project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

import smile.android.api.listeners.LineActions;
import smile.m1project.livetv.LiveTvActivity;
import smile.m1project.livetv.fragments.LiveTvViewFragment;

@RunWith(RobolectricTestRunner.class)
public class LiveTvViewJobTest extends SignedIn {

    /** bob shows his camera to all; alice picks his channel on the view tab and his video call connects on the full call screen. */
    @Test
    public void channelIsViewedThroughAVideoCall() throws Exception {
        Peer bob = aliceWithBob();
        bob.call("setTerminalType", "termid", "bob-tv", "type", 3);
        FutureTask<?> answer = bob.answer();
        shadowOf(Activities.top()).clickMenuItem(R.id.action_live_tv);
        await("the live TV screen", () -> top(LiveTvActivity.class));
        tap(R.id.tvViewLiveTv);
        await("bob's channel", () -> channels() != null && channels().getChildCount() == 1);
        shows("bob", "livetv-channels");
        channels().getChildAt(0).performClick();
        answer.get();
        await("the channel on the call screen", () -> top(MainActivity.class)
                && Screen.find(R.id.bigActiveLine).getVisibility() == View.VISIBLE && LineActions.getActiveLine() != null);
        assertEquals(3, LineActions.getActiveLine().getState());
        Screen.shot("livetv-view");

        // the call screen's add-contact button opens its contacts panel
        Screen.find(R.id.bigActiveLine).findViewById(R.id.btAddContact).performClick();
        assertEquals(View.VISIBLE, Screen.find(R.id.bigActiveLine).findViewById(R.id.call_add_contact_view).getVisibility());
    }

    /** The view tab's list of channels, once it is shown. */
    static RecyclerView channels() {
        Fragment shown = ((LiveTvActivity) Activities.top()).getSupportFragmentManager().findFragmentById(R.id.container_body);
        return shown instanceof LiveTvViewFragment ? ((LiveTvViewFragment) shown).getRecyclerView() : null;
    }
}

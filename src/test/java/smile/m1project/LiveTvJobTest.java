package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import host.Activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import smile.m1project.livetv.LiveTvActivity;

@RunWith(RobolectricTestRunner.class)
public class LiveTvJobTest extends SignedIn {

    /** alice shows her camera to all from the live TV screen, and bob finds her channel; switched off, it is gone. */
    @Test
    public void transmitToAllStartsAndStops() throws Exception {
        Peer bob = aliceWithBob();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Activities.top()).clickMenuItem(R.id.action_live_tv);
        await("the live TV screen", () -> top(LiveTvActivity.class));
        tap(R.id.swLabel2);
        tap(android.R.id.button1);
        shows("Show my camera to everyone", "livetv-transmit");
        tap(R.id.action_ok);
        await("alice's channel", () -> channels(bob).contains("alice"));

        shadowOf(Activities.top()).clickMenuItem(R.id.action_live_tv);
        await("the live TV screen", () -> top(LiveTvActivity.class));
        tap(R.id.swLabel2);
        tap(R.id.action_ok);
        await("no channel", () -> channels(bob).equals("[]"));
    }

    /** The channels the server lists to bob. */
    static String channels(Peer bob) {
        try {
            return String.valueOf(bob.call("getChannels"));
        } catch (Exception e) {
            return e.toString();
        }
    }
}

/*
 * Signs alice in with bob as her contact, edits her display name and about text on the profile
 * screen and saves. Bob's getUserInfo call on alice's id must return both texts, and reopening the
 * profile must show the saved name.
 */
package smile.m1project;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.profiles.newprofile.MyProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class MyProfileJobTest extends SignedIn {

    /** alice edits her name and about text in her profile; the server keeps them for her contacts to see, and her profile shows the name again. */
    @Test
    public void myProfileEditsReachTheServer() throws Exception {
        Peer bob = aliceWithBob();
        shadowOf(Activities.top()).clickMenuItem(R.id.action_profile);
        // loaded() waits for the loading overlay to be gone, so the typing does not start before
        // the screen has finished loading.
        await("my profile", () -> top(MyProfileActivity.class) && loaded());
        type(R.id.etDisplayname, "Alice Smith");
        type(R.id.etInfo, "Runs the night shift");
        shows("[Runs the night shift]", "my-profile");
        tap(R.id.tvAction);
        await("back on the tabs", () -> top(MainActivity.class));
        // String.valueOf turns whatever getUserInfo returns into text that contains can search;
        // the same text is the failure message.
        String alice = String.valueOf(bob.call("getUserInfo", "userid", ClientSingleton.getClientConnector().getUserId()));
        assertTrue(alice, alice.contains("Alice Smith") && alice.contains("Runs the night shift"));
        shadowOf(Activities.top()).clickMenuItem(R.id.action_profile);
        await("my profile again", () -> top(MyProfileActivity.class) && loaded());
        shows("[Alice Smith]", "my-profile-again");
    }
}

/*
 * carol's account is made on the server first. alice then searches the contacts tab and stays on
 * the tabs after an empty search. She finds carol by name and sends an invitation with a note.
 * carol is listed as waiting until she accepts through her own server call.
 */
package smile.m1project;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.AddFindedContactsActivity;

@RunWith(RobolectricTestRunner.class)
public class FindInviteJobTest extends SignedIn {

    /** alice finds carol on the server by name from the contacts tab (not with an empty name) and invites her; carol accepts. */
    @Test
    public void userFoundByNameIsInvitedAndAccepts() throws Exception {
        String carolId = account("carol", "secret", null);
        Peer carol = new Peer("carol", carolId);
        aliceWithBob();
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        shows("Live TV\nbob", "find-contacts");
        tap(R.id.ivSearch);
        // an empty search is refused by the screen: no request, no list of everyone
        tap(R.id.fab);
        // Nothing should happen, so there is no condition to await: a fixed 1.5 s pause, then the
        // tabs must still be on top.
        Thread.sleep(1500);
        assertTrue("empty search refused", top(MainActivity.class));
        type(R.id.etSearch, "carol");
        tap(R.id.fab);
        await("the users found", () -> top(AddFindedContactsActivity.class));
        shows("carol", "find-found");
        ((RecyclerView) Screen.find(R.id.recyclerview)).getChildAt(0).performClick();
        type(R.id.etAbout, "hi carol, it's alice");
        ((TextView) Screen.find(R.id.etAbout)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the invitation", () -> top(MainActivity.class) && ClientSingleton.getClientConnector().getContact(carolId) != null);
        shows("Waiting for confirmation", "find-invited");
        // carol accepts through the server with alice's user id, as her device would.
        carol.call("contactAccept", "userid", ClientSingleton.getClientConnector().getUserId());
        await("carol a contact", () -> Screen.texts().contains("carol") && !Screen.texts().contains("Waiting for confirmation"));
        shows("carol", "find-accepted");
    }
}

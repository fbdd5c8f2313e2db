/*
 * Drives sign-in end to end: accounts for alice and bob are made on the server, bob (driven as a
 * Peer) calls contactAccept on alice's id, and then the sign-in form is filled and submitted. The
 * tabs are then checked for bob's chat and, on the third tab, his contact.
 */
package smile.m1project;

import host.Screen;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends Launcher {

    /** A known user signs in; the tabs show the chat and the contact the server keeps for her. */
    @Test
    public void knownUserSignsInAndTheTabsShowSessionsAndContacts() throws Exception {
        String alice = account("alice", "secret12", null);
        new Peer("bob", account("bob", "secret", null)).call("contactAccept", "userid", alice);
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, "alice");
        type(R.id.etStartPassword, "secret12");
        shows("Forgot password?", "sign-in");
        tap(R.id.tvAction);
        // The wait also needs ClientSingleton.isRegistered, so the tabs are checked only after the
        // client has registered, not merely once MainActivity is in front.
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
        shows("bob", "tabs-chats");
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        shows("Live TV\nbob", "tabs-contacts");
    }
}

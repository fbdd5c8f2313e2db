package smile.m1project;

import android.view.View;

import host.Activities;
import host.Screen;

import smile.android.api.client.ClientSingleton;

/**
 * The contacts screens' jobs start with alice signed in from the launcher's sign-in screen, with
 * bob (the raw SIP/WSS peer) as her accepted contact.
 */
public abstract class SignedIn extends Launcher {

    /** The loading overlay (pbcontainer) of the screen in front is gone. */
    static boolean loaded() {
        return Activities.top().findViewById(R.id.pbcontainer).getVisibility() == View.GONE;
    }

    static Peer aliceWithBob() throws Exception {
        return aliceWithBob("contactAccept", 1);
    }

    /** bob having accepted alice (contactAccept) or asked her to add him (inviteContact), in this presence. */
    static Peer aliceWithBob(String bobDid, int bobState) throws Exception {
        String alice = account("alice", "secret12", null);
        Peer bob = new Peer("bob", account("bob", "secret", null));
        bob.call(bobDid, "userid", alice);
        bob.call("setState", "state", bobState);
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, "alice");
        type(R.id.etStartPassword, "secret12");
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
        return bob;
    }
}

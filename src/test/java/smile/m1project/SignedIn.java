package smile.m1project;

import android.view.View;

import host.Activities;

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
        signInAs("alice", "secret12");
        return bob;
    }
}

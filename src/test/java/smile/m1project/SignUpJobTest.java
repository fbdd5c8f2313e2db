/*
 * Covers two sign-up paths from the launcher. A complete form with email, login and matching
 * passwords must create the account and land on the tabs with carol1 as the username. A form
 * without an email must be stopped by the sign-up screen itself.
 */
package smile.m1project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.newreg.NewRegActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest extends Launcher {

    /** A new user signs up with email, login and password, is signed in and lands on the tabs. */
    @Test
    public void newUserSignsUpWithEmailAndLandsOnTheTabs() throws Exception {
        shows("Sign up with email", "start");
        tap(R.id.btSignUp);
        await("the sign-up screen", () -> top(NewRegActivity.class));
        type(R.id.etEmail, "carol@mail.example");
        type(R.id.etLogin, "carol1");
        type(R.id.etPassword, "secret12");
        type(R.id.etCPassword, "secret12");
        shows("SIGN UP", "sign-up");
        tap(R.id.tvAction);
        shows("Your account is ready", "sign-up-done");
        // The dialog's second button, android.R.id.button2, is the one that moves on to the tabs.
        tap(android.R.id.button2);
        // Unlike the sign-in tests, this wait does not also require ClientSingleton.isRegistered.
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null);
        shows("Chats", "sign-up-tabs");
        assertEquals("carol1", ClientSingleton.getClientConnector().getUserInfo(false).getUsername());
    }

    /** A sign-up without an email is refused by the screen, which stays. */
    @Test
    public void signUpWithoutEmailIsRefusedByTheScreen() throws Exception {
        tap(R.id.btSignUp);
        await("the sign-up screen", () -> top(NewRegActivity.class));
        type(R.id.etLogin, "erin01");
        type(R.id.etPassword, "secret12");
        type(R.id.etCPassword, "secret12");
        tap(R.id.tvAction);
        shows("Enter a valid email address.", "sign-up-no-email");
        // NewRegActivity still in front shows the refusal did not move on to another screen.
        assertTrue(top(NewRegActivity.class));
    }
}

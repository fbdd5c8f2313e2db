package smile.m1project;

import static org.junit.Assert.assertEquals;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.m1project.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountJobTest extends SettingsHost {

    /** Settings, sessions, delete account (a long press, confirmed): the server removes the account and the app ends. */
    @Test
    public void accountDeletedAndTheAppEnds() throws Exception {
        signIn("alice", "secret12");
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        row("4");
        await("the delete account row", () -> Screen.find(R.id.llDeleteAccount) != null);
        // the app's exit would end this JVM: it is caught here, as the app asks for it
        int[] exit = catchExit();
        try {
            Screen.find(R.id.llDeleteAccount).performLongClick();
            tap(android.R.id.button1);
            await("the account gone from the server", () -> answer("alice", "secret12") == 401);
            await("the app's exit", () -> exit[0] != -1);
            assertEquals(0, exit[0]);
        } finally {
            System.setSecurityManager(null);
        }
    }
}

package smile.m1project;

import host.Screen;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.m1project.activities.login.LoginActivity;
import smile.m1project.settings.SettingsActivity;
import smile.m1project.settings.changepassword.ChangePasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest extends SettingsHost {

    /** Settings, privacy, change password, twice: the server takes each new one and refuses the one before it; the sessions page lists this device. */
    @Test
    public void passwordChangedTwice() throws Exception {
        signIn("alice", "secret12");
        change("newpass34");
        await("the change done on the server", () -> answer("alice", "secret12") == 401 && answer("alice", "newpass34") == 404);
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class));
        change("newpass56");
        await("the second change done on the server", () -> answer("alice", "newpass34") == 401 && answer("alice", "newpass56") == 404);
        tap(R.id.tvAction);
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        row("4");
        shows("Signed in: ", "sessions");
    }

    /** The new password, typed twice in Settings (privacy), and the sign-in screen it comes back on. */
    private static void change(String password) throws Exception {
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        row("0");
        row("5");
        await("the password screen", () -> top(ChangePasswordActivity.class));
        type(R.id.etPassword, password);
        type(R.id.etCPassword, password);
        shows("Change password", "change-password");
        tap(R.id.btNext1);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && password.equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
    }
}

package smile.m1project;

import host.Screen;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.login.LoginActivity;
import smile.m1project.settings.SettingsActivity;
import smile.m1project.settings.changepassword.ChangePasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest extends SettingsHost {

    /** Settings, privacy, change password: the sign-in screen comes back with the new one, which signs in; the old one is refused. */
    @Test
    public void newPasswordSignsInAndTheOldIsRefused() throws Exception {
        signIn("alice", "secret12");
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        row("0");
        row("5");
        await("the password screen", () -> top(ChangePasswordActivity.class));
        type(R.id.etPassword, "newpass34");
        type(R.id.etCPassword, "newpass34");
        shows("Change password", "change-password");
        tap(R.id.btNext1);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && "newpass34".equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
        await("the change done on the server", () -> answer("alice", "secret12") == 401);
        ClientSingleton.getClientConnector().signOut(); // a sign-in anew, not the same user still online
        type(R.id.etStartPassword, "secret12");
        tap(R.id.tvAction);
        shows("Wrong login or password", "old-password-refused");
        type(R.id.etStartPassword, "newpass34");
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
    }
}

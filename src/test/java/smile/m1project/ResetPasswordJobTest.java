package smile.m1project;

import host.Screen;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest extends Launcher {

    /** A forgotten password is reset with the code the server mailed, and the new one signs in. */
    @Test
    public void forgottenPasswordIsResetWithTheCode() throws Exception {
        codeTyped("dave1", "dave@mail.example", "reset");
        tap(R.id.btNext1);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && "newpass12".equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
    }

    /** The keyboard's Done key on the code resets the password as the button does. */
    @Test
    public void doneKeyOnTheCodeResetsThePassword() throws Exception {
        codeTyped("erin1", "erin@mail.example", "reset-2");
        ((TextView) Screen.find(R.id.etCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && "newpass12".equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
    }

    /** The account's password forgotten on the sign-in screen, a new one asked for and the mailed code typed in. */
    private void codeTyped(String login, String email, String screens) throws Exception {
        account(login, "secret12", email);
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, login);
        tap(R.id.tvForgotPassword);
        type(R.id.etEmail, email);
        type(R.id.etPassword, "newpass12");
        type(R.id.etCPassword, "newpass12");
        shows("Change password", screens);
        tap(R.id.btNext1);
        shows("A code to change your password", screens + "-sent");
        tap(android.R.id.button1);
        type(R.id.etCode, cti.code(email));
    }
}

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
        account("dave1", "secret12", "dave@mail.example");
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, "dave1");
        tap(R.id.tvForgotPassword);
        type(R.id.etEmail, "dave@mail.example");
        type(R.id.etPassword, "newpass12");
        type(R.id.etCPassword, "newpass12");
        shows("Change password", "reset");
        tap(R.id.btNext1);
        shows("A code to change your password", "reset-sent");
        tap(android.R.id.button1);
        type(R.id.etCode, cti.code("dave@mail.example"));
        tap(R.id.btNext1);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && "newpass12".equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
    }

    /** The keyboard's Done key on the code resets the password as the button does. */
    @Test
    public void doneKeyOnTheCodeResetsThePassword() throws Exception {
        account("erin1", "secret12", "erin@mail.example");
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, "erin1");
        tap(R.id.tvForgotPassword);
        type(R.id.etEmail, "erin@mail.example");
        type(R.id.etPassword, "newpass12");
        type(R.id.etCPassword, "newpass12");
        tap(R.id.btNext1);
        shows("A code to change your password", "reset-sent-2");
        tap(android.R.id.button1);
        type(R.id.etCode, cti.code("erin@mail.example"));
        ((TextView) Screen.find(R.id.etCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the sign-in screen with the new password", () -> top(LoginActivity.class)
                && "newpass12".equals(((TextView) Screen.find(R.id.etStartPassword)).getText().toString()));
    }
}

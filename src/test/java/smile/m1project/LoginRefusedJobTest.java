package smile.m1project;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.m1project.activities.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginRefusedJobTest extends Launcher {

    /** The server refuses a wrong password; the sign-in screen says so and stays. */
    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        account("alice", "secret12", null);
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, "alice");
        type(R.id.etStartPassword, "wrong123");
        tap(R.id.tvAction);
        shows("Wrong login or password", "sign-in-refused");
        assertTrue(top(LoginActivity.class));
    }

    /** An empty login is refused by the screen itself. */
    @Test
    public void emptyLoginIsRefusedByTheScreen() throws Exception {
        tap(R.id.btSignIn);
        type(R.id.etStartPassword, "secret12");
        tap(R.id.tvAction);
        shows("A login needs 5 to 22 characters.", "sign-in-empty");
        assertTrue(top(LoginActivity.class));
    }
}

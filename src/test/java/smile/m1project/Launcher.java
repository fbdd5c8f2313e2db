package smile.m1project;

import static org.junit.Assert.assertEquals;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.Screen;

import org.json.smile.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import smile.android.api.client.AppHost;
import smile.android.api.client.ClientSingleton;

/**
 * The app's jobs as a person does them, from the launcher: the screens are found, typed into and
 * tapped on the host's screen, and each screen reached is left in target/screens.
 */
@Config(qualifiers = Device.SCREEN, application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Launcher extends AppHost {

    /** A failed job leaves the screen it stopped at, as NAME-failed.png. */
    @Rule
    public TestWatcher failed = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description test) {
            try {
                Screen.shot(test.getMethodName() + "-failed");
            } catch (Exception ignored) {
            }
        }
    };

    /** The app as from the home screen, once its service has connected. */
    @Before
    public void start() throws Exception {
        await("the service's connector", () -> ClientSingleton.getClientConnector() != null);
        Activities.launch();
    }

    /** An account made on the server from another device: its user id. */
    static String account(String login, String password, String email) throws Exception {
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://" + server.Main.HOST + ":443/public").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"method\":\"registrationRequest\",\"params\":{\"login\":\"" + login + "\",\"passw\":\"" + password
                    + (email == null ? "" : "\",\"email\":\"" + email) + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        JSONObject reply = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return ((JSONObject) reply.get("result")).getString("userid");
    }

    /** Waits for the text on screen, and leaves the screen as NAME.png. */
    static void shows(String text, String name) throws Exception {
        await("\"" + text + "\" on screen", () -> Screen.texts().contains(text));
        long settled = System.currentTimeMillis() + 300;
        await("what moves on screen settled", () -> System.currentTimeMillis() > settled);
        Screen.shot(name);
    }

    /** A known user signs in on the launcher's sign-in screen, and the tabs are shown. */
    static void signInAs(String login, String password) throws Exception {
        tap(R.id.btSignIn);
        type(R.id.etStartLogin, login);
        type(R.id.etStartPassword, password);
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
    }

    static boolean top(Class<?> screen) {
        return screen.isInstance(Activities.top());
    }
}

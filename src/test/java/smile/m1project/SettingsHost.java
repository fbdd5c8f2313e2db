package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import host.Activities;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/** The settings' jobs: a user signed in from the launcher, its menu and the settings' rows. */
abstract class SettingsHost extends Launcher {

    /** A user the server knows signs in on the launcher's sign-in screen; the tabs are shown. Her user id. */
    protected static String signIn(String login, String password) throws Exception {
        String id = account(login, password, null);
        signInAs(login, password);
        return id;
    }

    /**
     * From now until the security manager is reset, the app's exit, which would end this JVM, is caught: its status
     * is kept in the array's one element, -1 while there is none.
     */
    protected static int[] catchExit() {
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the app's exit");
            }
        });
        return exit;
    }

    /** The server's answer to a file asked for with these credentials: 401 refused, 404 signed in (no such file). */
    protected static int answer(String login, String password) {
        try {
            HttpsURLConnection get = (HttpsURLConnection) new URL("https://" + server.Main.HOST + ":443/none").openConnection();
            get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
            return get.getResponseCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's menu item, chosen. */
    protected static void menu(int item) throws Exception {
        await("the launcher", () -> top(MainActivity.class));
        shadowOf(Activities.top()).clickMenuItem(item);
        Activities.step();
    }
}

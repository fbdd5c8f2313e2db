package smile.m1project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableRow;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import smile.android.api.client.ClientSingleton;
import smile.m1project.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ActiveSessionsJobTest extends SettingsHost {

    /**
     * Settings, sessions, a long press on the session of alice's other terminal (her tablet,
     * signed in too): the server ends that session only; alice keeps her account and the app runs on.
     */
    @Test
    public void otherTerminalsSessionEndsAndTheAccountStays() throws Exception {
        String alice = signIn("alice", "secret12");
        // her tablet signs in as the library does: her login, then its objects under its terminal id
        Peer tablet = new Peer("alice", alice, "secret12");
        tablet.call("loadObjects", "termid", "alice-tablet", "devinfo", "Alice's tablet", "signin", true);
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        row("4");
        await("the tablet's session", () -> Screen.texts().contains("Alice's tablet"));
        ArrayList<View> found = new ArrayList<>();
        Screen.find(R.id.llConnectedSessions).findViewsWithText(found, "Alice's tablet", View.FIND_VIEWS_WITH_TEXT);
        View session = found.get(0);
        while (!(session instanceof TableRow))
            session = (View) session.getParent();
        // an exit the app might ask for would end this JVM: it is caught here
        int[] exit = catchExit();
        try {
            session.performLongClick();
            // the server's answer: the tablet's session gone, or (the account deleted) the app's exit
            await("the tablet's session ended", () -> {
                String listed = exit[0] != -1 ? "" : devices(tablet);
                return exit[0] != -1 || listed.startsWith("[") && !listed.contains("alice-tablet");
            });
            assertEquals("alice signs in still", 404, answer("alice", "secret12"));
            assertEquals("the app's exit", -1, exit[0]);
            assertTrue("the app's own session stays", devices(tablet).contains(ClientSingleton.getClientConnector().getTerminalId()));
            assertTrue("the phone's own settings stay", new File(System.getProperty("user.home"), ".ucc/properties.ser").exists());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The user's terminals as the server lists them (getDevices), or "refused". */
    private static String devices(Peer terminal) {
        try {
            return String.valueOf(terminal.call("getDevices"));
        } catch (Exception | AssertionError refused) {
            return "refused";
        }
    }
}

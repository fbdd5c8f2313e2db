package smile.m1project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Activities;
import host.Screen;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.m1project.settings.sipaccounts.SipAccountsActivity;

@RunWith(RobolectricTestRunner.class)
public class SipAccountJobTest extends SettingsHost {

    /** A SIP account added, kept by the server and offered for calls; switched off, it is no longer offered; deleted, it is gone. */
    @Test
    public void sipAccountAddedSwitchedOffAndDeleted() throws Exception {
        signIn("alice", "secret12");
        addOffice();
        tap(R.id.cbSelectItem);
        await("the account switched off on the server", () -> state() == 0);
        assertFalse(ClientSingleton.getClientConnector().getTrunks(null).contains("office"));
        tap(R.id.tvContactDisplayName);
        await("the account's fields", () -> Screen.find(R.id.etDomain) != null);
        assertEquals("pbx.example", ((android.widget.TextView) Screen.find(R.id.etDomain)).getText().toString());
        action(R.id.action_delete);
        await("the account deleted", () -> ((RecyclerView) Screen.find(R.id.recyclerview)).getAdapter().getItemCount() == 0);
        assertTrue(accounts().isEmpty());
    }

    /** A SIP account renamed shows in the list on the same screen under its new name, once. */
    @Test
    public void sipAccountEditedShownOnceOnTheSameScreen() throws Exception {
        signIn("dave", "secret12");
        addOffice();
        tap(R.id.tvContactDisplayName);
        await("the account's fields", () -> Screen.find(R.id.etName) != null);
        type(R.id.etName, "home");
        action(R.id.action_ok);
        shows("home", "sip-account-edited");
        assertFalse(Screen.texts().contains("office"));
        assertEquals(1, ((RecyclerView) Screen.find(R.id.recyclerview)).getAdapter().getItemCount());
    }

    /** The SIP accounts page from the menu, "office" added there, kept, offered for calls, and listed when the page is opened again. */
    private static void addOffice() throws Exception {
        menu(R.id.action_sip_accounts);
        await("the SIP accounts", () -> top(SipAccountsActivity.class) && Screen.find(R.id.fab) != null);
        tap(R.id.fab);
        type(R.id.etName, "office");
        type(R.id.etUser, "201");
        type(R.id.etDomain, "pbx.example");
        type(R.id.etAuth, "201");
        type(R.id.etPassword, "pw201");
        action(R.id.action_ok);
        await("the account added, offered for calls", () -> ClientSingleton.getClientConnector().getTrunks(null).contains("office"));
        Activities.top().finish();
        menu(R.id.action_sip_accounts);
        shows("office", "sip-accounts");
    }

    /** The SIP accounts screen's toolbar action, tapped. */
    private static void action(int id) {
        ((Toolbar) Activities.top().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Activities.step();
    }

    private static List<Map> accounts() throws Exception {
        return ClientSingleton.getClientConnector().getSIPAccounts();
    }

    /** The first account's state on the server. */
    private static int state() {
        try {
            return ((Number) accounts().get(0).get("state")).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

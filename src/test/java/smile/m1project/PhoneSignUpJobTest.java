/*
 * Follows a phone-number sign-up from the launcher through the code check to the tabs. It then
 * gives the account a display name and, from the privacy settings, an email and password. After
 * the sign-out this starts, signing in with the email must reach the same user id.
 */
package smile.m1project;

import static org.junit.Assert.assertEquals;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.login.LoginActivity;
import smile.m1project.activities.registration.RegistrationActivity;
import smile.m1project.profiles.newprofile.MyProfileActivity;
import smile.m1project.settings.SettingsActivity;
import smile.m1project.settings.changeregistration.ChangeRegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpJobTest extends SettingsHost {

    /**
     * A new user signs up with a phone number and the code the server sent to it, and lands on the tabs;
     * then saves a display name in My profile, creates a password with an email in Settings (privacy),
     * and signs in with the email to the same account.
     */
    @Test
    public void newUserSignsUpWithPhoneAndCodeAndLandsOnTheTabs() throws Exception {
        tap(R.id.btSignUpPhone);
        await("the registration screen", () -> top(RegistrationActivity.class));
        // Typed with spaces; the code lookup and the username check below expect +15550001234
        // without them.
        type(R.id.etPhoneNumber, "+1 555 000 1234");
        shows("Send code", "phone");
        tap(R.id.btNext1);
        shows("Is this number right?", "phone-check");
        tap(android.R.id.button1);
        await("the code sent", () -> cti.code("+15550001234") != null);
        type(R.id.etSMSCode, cti.code("+15550001234"));
        shows("Enter the code", "phone-code");
        tap(R.id.btNext1);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
        shows("Chats", "phone-tabs");
        // The account's username is the number as the server stores it, spaces gone.
        assertEquals("+15550001234", ClientSingleton.getClientConnector().getUserInfo(false).getUsername());
        // Kept to show that the later email sign-in reaches this same account.
        String id = ClientSingleton.getClientConnector().getUserId();

        menu(R.id.action_profile);
        await("my profile", () -> top(MyProfileActivity.class) && SignedIn.loaded());
        type(R.id.etDisplayname, "Pat Phone");
        tap(R.id.tvAction);
        // The user info's string form must give the display name once it is saved.
        await("the name shown", () -> top(MainActivity.class) && ClientSingleton.getClientConnector().getUserInfo(false).toString().equals("Pat Phone"));
        menu(R.id.action_settings);
        await("settings", () -> top(SettingsActivity.class));
        // Row tags: 0 on the settings page opens privacy, then 5 there opens the create password
        // screen.
        row("0");
        row("5");
        await("the create password screen", () -> top(ChangeRegistrationActivity.class));
        type(R.id.etEmail, "phone@example.com");
        type(R.id.etPassword, "created12");
        type(R.id.etCPassword, "created12");
        shows("Create password", "create-password");
        tap(R.id.btNext1);
        shows("You will be signed out and your data on this device removed. Continue?", "create-password-done");
        tap(android.R.id.button2);
        await("the sign-in screen", () -> top(LoginActivity.class));
        type(R.id.etStartLogin, "phone@example.com");
        tap(R.id.tvAction);
        await("the tabs", () -> top(MainActivity.class) && Screen.find(R.id.tabs) != null && ClientSingleton.isRegistered());
        // Same id as before: the email and created password sign in to the phone-number account,
        // not a new one.
        assertEquals(id, ClientSingleton.getClientConnector().getUserId());
    }
}

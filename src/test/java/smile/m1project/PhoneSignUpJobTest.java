package smile.m1project;

import static org.junit.Assert.assertEquals;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;
import smile.m1project.activities.registration.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpJobTest extends Launcher {

    /** A new user signs up with a phone number and the code the server sent to it, and lands on the tabs. */
    @Test
    public void newUserSignsUpWithPhoneAndCodeAndLandsOnTheTabs() throws Exception {
        tap(R.id.btSignUpPhone);
        await("the registration screen", () -> top(RegistrationActivity.class));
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
        assertEquals("+15550001234", ClientSingleton.getClientConnector().getUserInfo(false).getUsername());
    }
}

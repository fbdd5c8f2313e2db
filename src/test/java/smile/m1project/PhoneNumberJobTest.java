/*
 * Signs alice in with bob as her contact, enters a new phone number on her profile and confirms it
 * on the add-contacts screen. After a phone-state broadcast reports the call off-hook, the
 * server's code is typed on the keypad. Bob's getUserInfo on alice must finally include the
 * number.
 */
package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.client.ClientSingleton;
import smile.m1project.profiles.addcontacts.ProfileAddContactsActivity;
import smile.m1project.profiles.newprofile.MyProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberJobTest extends SignedIn {

    /** alice adds a phone number in her profile with the code the server issued for it. */
    @Test
    public void phoneNumberIsAddedWithTheServersCode() throws Exception {
        Peer bob = aliceWithBob();
        shadowOf(Activities.top()).clickMenuItem(R.id.action_profile);
        await("my profile", () -> top(MyProfileActivity.class) && loaded());
        type(R.id.etPhone, "+15550002222");
        tap(R.id.tvAction);
        await("the phone number screen", () -> top(ProfileAddContactsActivity.class));
        shows("[+15550002222]", "phone-add");
        tap(R.id.btNext1);
        // Polls until cti.code gives a non-null code for the number.
        await("the code sent", () -> cti.code("+15550002222") != null);
        // the server's call with the code is answered: the code keypad shows over the screen
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Indexed by digit: keys[0] is tv110, tapped for 0, and keys[d] is tv<d> for 1 to 9. For a
        // code "407" the taps are tv4, tv110 and tv7.
        int[] keys = {R.id.tv110, R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9};
        for (char digit : cti.code("+15550002222").toCharArray())
            tap(keys[digit - '0']);
        shows(cti.code("+15550002222"), "phone-code");
        tap(R.id.ibReject);
        await("the keypad closed, back on the tabs", () -> Screen.find(R.id.ibReject) == null && top(MainActivity.class));
        String alice = ClientSingleton.getClientConnector().getUserId();
        // A failing call counts as not yet, so the wait keeps polling instead of ending the test
        // on the first error.
        await("the number on alice's profile", () -> {
            try {
                return String.valueOf(bob.call("getUserInfo", "userid", alice)).contains("+15550002222");
            } catch (Exception e) {
                return false;
            }
        });
    }
}

/*
 * Signs alice in through ClientSingleton and checks that a REGISTERED_APP broadcast arrives
 * carrying the expected result code and that the connector then holds alice's user id.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import host.HostApplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SignInJobTest extends AppHost {

    /** SipService, started and bound by ClientSingleton, signs in to the server and says so. */
    @Test
    public void serviceSignsInAndBroadcastsRegistered() throws Exception {
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before signIn so that a broadcast sent during sign-in is not
        // missed; a runtime receiver needs an export flag on recent Android, hence
        // RECEIVER_EXPORTED.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(IntentConstants.REGISTERED_APP), Context.RECEIVER_EXPORTED);
        String alice = signUp("alice");
        ClientSingleton.getClassSingleton().signIn("alice", "secret");
        ClientSettings.setParameter("newInstall", false);
        await("REGISTERED_APP", () -> !received.isEmpty());
        // 3 is the result expected after a successful sign-in; 0 is only the default returned when
        // the extra is absent, so a broadcast without it fails here.
        assertEquals(3, received.get(0).getIntExtra(IntentConstants.KEY_REGISTRATION_RESULT, 0));
        assertEquals(alice, ClientSingleton.getClientConnector().getUserId());
    }
}

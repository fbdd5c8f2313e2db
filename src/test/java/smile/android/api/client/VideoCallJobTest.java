package smile.android.api.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.smile.telephony.sip.SipPort;

import host.Device;
import host.HostApplication;
import host.HostMediaSessions;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.FutureTask;

import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class VideoCallJobTest extends AppHost {

    /** On a call with bob, alice's video button turns it into a video call, on the speaker, with her camera; its end button hangs up. */
    @Test
    public void theCallScreenTurnsACallIntoAVideoCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Peer bob = aliceWithBob();
        MainActivity main = launch();
        FutureTask<SipPort> answer = bob.answer();
        NumpadCallJobTest.dial(main, bob.userId);
        await("connected", () -> LineActions.getConnectedLine() != null && button(R.id.btVideo) != null);
        SipPort call = answer.get();
        LineInfo line = LineActions.getConnectedLine();

        button(R.id.btVideo).performClick();
        await("the video screen", () -> Screen.find(R.id.llVideoLayout) != null);
        Screen.shot("call-video");
        assertTrue("video calls are on the speaker", ClientSingleton.isSpeackerphoneOn());

        Screen.find(R.id.ibVideoCallReject).performClick();
        await("ended", () -> call.isCallDisconnected() && line.getState() == 0 && Screen.find(R.id.llVideoLayout) == null);
    }
}

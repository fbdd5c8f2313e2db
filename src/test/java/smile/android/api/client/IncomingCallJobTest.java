package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;
import host.HostMediaSessions;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smile.telephony.sip.SipPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostMediaSessions.Buttons.class})
public class IncomingCallJobTest extends AppHost {

    /** With the app open, bob's call is answered on the call screen; his next one is rejected from its notification. */
    @Test
    public void incomingCallsAnsweredOnTheScreenAndRejectedFromTheNotification() throws Exception {
        Peer bob = aliceWithBob();
        launch();
        String alice = connector().getUserId();
        SipPort call = bob.dial(alice);
        await("ringing", () -> LineActions.getCallingLine() != null && button(R.id.btAccept) != null);
        button(R.id.btAccept).performClick();
        await("answered", () -> call.getState() == 4 && button(R.id.btRejectBig) != null);
        button(R.id.btRejectBig).performClick();
        await("dropped", () -> call.isCallDisconnected() && LineActions.getActiveLine() == null);

        SipPort next = bob.dial(alice);
        await("ringing again", () -> LineActions.getCallingLine() != null);
        LineInfo line = LineActions.getCallingLine();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await("its notification", () -> shadowOf(notifications).getNotification(line.hashCode()) != null);
        Notification notification = shadowOf(notifications).getNotification(line.hashCode());
        Application app = RuntimeEnvironment.getApplication();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btDrop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the media button receiver starts the call's media session service; Robolectric only notes a start from a receiver's context
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i);
        for (Intent i : started)
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
                app.startService(i);
        await("rejected", () -> line.getState() == 0 && LineActions.getActiveLine() == null);

    }
}

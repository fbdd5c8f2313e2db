package smile.android.api.client;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's media session service, which Robolectric leaves out: a controller's custom
 * actions reach the session its token names (the call screen's and the call notification's
 * updates go this way).
 */
public class HostMediaSessions {

    static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.put(real.getSessionToken(), real);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            ReflectionHelpers.callInstanceMethod(sessions.get(controller.getSessionToken()), "dispatchCustomAction",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), 0, 0)),
                    ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}

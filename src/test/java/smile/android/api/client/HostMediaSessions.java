package smile.android.api.client;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's media session service, which Robolectric leaves out: a controller's custom
 * actions and media buttons reach the session its token names (the call notification and the
 * call screen's updates go this way).
 */
public class HostMediaSessions {

    static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();

    static void dispatch(MediaController controller, String method, Class<?> type, Object value, Object extra) {
        MediaSession session = sessions.get(controller.getSessionToken());
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), 0, 0);
        if (extra == null)
            ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller), ClassParameter.from(type, value));
        else
            ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                    ClassParameter.from(type, value), ClassParameter.from(Bundle.class, extra));
    }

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

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            dispatch(real, "dispatchMediaButton", Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), null);
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch(ReflectionHelpers.getField(real, "this$0"), "dispatchCustomAction", String.class, action, args);
        }
    }
}

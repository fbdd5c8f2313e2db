/*
 * Keeps each MediaSession by its token when built, and hands a controller's custom actions and
 * media button events by reflection to the session its token names.
 */
package host;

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
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the system's media session service, which Robolectric leaves out: a controller's custom
 * actions and media button events reach the session its token names (the call screen's and the
 * call notification's updates, and the notification's buttons, go this way).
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

    static void dispatch(MediaController controller, String method, ClassParameter<?>... args) {
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), 0, 0));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(sessions.get(controller.getSessionToken()), method, all);
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch(ReflectionHelpers.getField(real, "this$0"), "dispatchCustomAction",
                    ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }

    @Implements(MediaController.class)
    public static class Buttons {
        @RealObject MediaController real;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            dispatch(real, "dispatchMediaButton", ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            // Always true; Android throws on a null event and returns false for a non-media key.
            return true;
        }
    }
}

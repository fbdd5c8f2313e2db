/*
 * Reads the ringtone, notification sound and vibration settings, and moves SipService into and out
 * of foreground mode. Two flags record whether live TV or location sharing needs the foreground.
 * Turning either on starts it. Turning one off stops it only when neither flag is set and the
 * showm1toolbar property is off. SipService's own foreground flag keeps a start or stop from
 * running twice.
 */
package smile.android.api.m1;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.ClientListener;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.services.SipService;

/**
 * The app's settings of sounds, and SipService's foreground mode: the ongoing notification the
 * "showm1toolbar" setting asks for, and that live TV and location sharing keep while they run.
 */
public class M1Utils {

    /**
     * Written only by the two switch methods below and read by isExtraForegraundON.
     */
    private static boolean liveTvForeground = false;
    private static boolean nearByForeground = false;

    private static Uri getUri(String key, int type) {
        String uri = ClientSettings.getString(key);
        // An unset setting falls back to the system default of that type; for example, no stored
        // ringtone gives the default ringtone URI.
        return uri != null ? Uri.parse(uri) : RingtoneManager.getDefaultUri(type);
    }

    public static Uri getRingtoneUri() {
        return getUri(ClientSettings.keyNotifyRingtone, RingtoneManager.TYPE_RINGTONE);
    }

    public static Uri getNotificationUri() {
        return getUri(ClientSettings.keyNotifySound, RingtoneManager.TYPE_NOTIFICATION);
    }

    public static boolean isVibrate() {
        return ClientSettings.getBoolean(ClientSettings.keyNotifyVibro);
    }

    /**
     * Live TV or location sharing needs the foreground.
     */
    public static boolean isExtraForegraundON() {
        return liveTvForeground || nearByForeground;
    }

    /**
     * Nothing needs the foreground any more.
     */
    public static boolean isCanSwitchOff() {
        // With showm1toolbar on, the ongoing notification stays even when both features are off.
        return !isExtraForegraundON() && !ClientSingleton.getBooleanProperty("showm1toolbar");
    }

    public static void switchLiveTvForegroundMode(boolean on) {
        liveTvForeground = on;
        // The flag is written before switching, so isCanSwitchOff sees the new value. For example,
        // turning live TV off while location sharing is on leaves the service in the foreground.
        switchForeground(on);
    }

    public static void switchNearByForegroundMode(boolean on) {
        nearByForeground = on;
        switchForeground(on);
    }

    private static void switchForeground(boolean on) {
        if (on)
            startForeground();
        else if (isCanSwitchOff())
            stopForeground();
    }

    public static void startForeground() {
        SipService service = ClientSingleton.getClassSingleton().getSipService();
        // With no service yet, nothing happens and the mode flag stays false, so a later call can
        // still start it.
        if (service == null || SipService.isForeground())
            return;
        service.startForeground(NotificationsUtils.FOREGROUND_NOTIFICATION_ID, getBaseNotification());
        // The flag is set only after startForeground has been called, and it guards later starts.
        SipService.setForegroundMode(true);
    }

    public static void stopForeground() {
        SipService service = ClientSingleton.getClassSingleton().getSipService();
        if (service == null || !SipService.isForeground())
            return;
        // Passing true also removes the ongoing notification.
        service.stopForeground(true);
        SipService.setForegroundMode(false);
    }

    /**
     * The ongoing notification of the foreground mode; a tap opens the app.
     */
    public static Notification getBaseNotification() {
        Context context = ClientSingleton.getApplicationContext();
        // The channel is created before the builder uses its id, because Android 8 and later show
        // a notification only on an existing channel.
        NotificationsUtils.createNotificationChannel(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationsUtils.STR_ONGOING_NOTIFICATION_ID)
                .setSmallIcon(NotificationsUtils.getLogo())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(ClientListener.currentState > 0 ? R.string.chat_party_state : R.string.chat_party_state_))
                .setOngoing(true)
                .setShowWhen(false);
        // If the package has no launch intent, the notification has no tap action.
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }
}

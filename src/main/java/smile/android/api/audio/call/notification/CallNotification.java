/*
 * Builds the Android notifications shown for call lines and returns them to the caller, who posts
 * them; none of the methods post anything themselves except through cancel in dropCall. Held,
 * outgoing and connected lines get a small custom RemoteViews layout, while ringing or answered
 * calls get a standard notification with action buttons. Every button is a MediaButtonReceiver
 * pending intent whose PlaybackStateCompat action serves only as a code for which button was
 * pressed, so presses arrive as media-button events for the media session. The three small-layout
 * methods share the builders table keyed by the line's hash code, and the call notifications are
 * identified by that same hash. Channels are created lazily on API 26 and later, and
 * getPendingIntentForAndroid10 supplies the activity intent that reopens the app on a given line.
 */
package smile.android.api.audio.call.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.util.Hashtable;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.listeners.LineActions;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallNotification {

    /**
     * Request codes for getPendingIntentForAndroid10. PendingIntent treats intents with different
     * request codes as distinct, so each code keeps its own pending intent.
     */
    private static final int ANSWER_CODE = 13445;
    private static final int DROP_CODE = 13446;
    private static final int EMPTY_CODE = 13447;

    /**
     * One builder per line, keyed by LineInfo.hashCode(). The first small-layout call for a line
     * creates the builder, and later calls reuse it and overwrite its content. Settings a method
     * does not touch carry over from earlier calls, such as a MediaStyle or delete intent set by
     * another method. Hashtable synchronizes each access.
     */
    private static Hashtable<Integer, NotificationCompat.Builder> builders = new Hashtable<>();
    /**
     * Both channel ids start with the package name and are computed when the class loads, so the
     * application context must already exist by then. The id ending in 10 is the high-importance
     * channel for ringing calls. The other is the low-importance channel for ongoing calls.
     */
    public static final String CALL_NOTIFICATION_ID10 = ClientApplication.getMyApplicationContext().getPackageName() + ".Mobile One.callNotification10";
    public static final String CALL_NOTIFICATION_ID = ClientApplication.getMyApplicationContext().getPackageName() + ".Mobile One.callNotification";

    /**
     * Importance cannot be changed on a channel that already exists. The channel is therefore
     * deleted and registered again, so the settings below are the ones that get applied.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_ID);
        // Low importance places the notification in the shade without a heads-up popup.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_ID, ClientApplication.getMyApplicationContext().getResources().getString(R.string.notify_message_), importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setVibrationPattern(new long[]{0L});
        channel.enableVibration(true);
        // Passing a null sound makes the channel silent, so an active call is never interrupted by
        // a notification tone.
        channel.setSound(null, null);
        ClientSingleton.toLog("CallNotification", channel.toString());
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates the channel used by onNotificationCall26. High importance lets a ringing call appear
     * as a heads-up notification and allows its full-screen intent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createCallNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_ID10);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_ID10, ClientApplication.getMyApplicationContext().getResources().getString(R.string.notify_message__), importance);
        // Public visibility shows the caller's name and the action buttons on the lock screen,
        // unlike the private ongoing-call channel.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setVibrationPattern(new long[]{0L});
        channel.enableVibration(false);
        channel.setSound(null, null);
        ClientSingleton.toLog("createCallNotificationChannel", channel.toString());
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the notification for a line on hold. btDrop shows the phone icon and sends
     * FAST_FORWARD, and btAnswer shows the conference icon and sends REWIND. The text is the
     * call_connected string followed by getName's result.
     */
    public static Notification smallOnHoldLineNotification(LineInfo lineInfo) {
        RemoteViews remoteViews = new RemoteViews(ClientSingleton.getApplicationContext().getPackageName(), R.layout.call_inout_small_notification);
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        String name = getName(lineInfo);
        String message = ClientSingleton.getApplicationContext().getString(R.string.call_connected) + " " + name;
        remoteViews.setTextViewText(R.id.tvLPName, message);
        try {
            // If the avatar fails to load, the error is dropped and the notification is still
            // built without an avatar image.
            setAvatar(remoteViews, lineInfo);
        } catch (Exception ignored) {
        }

        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.line_phone_white, false);
        remoteViews.setImageViewBitmap(R.id.btDrop, bitmap);
        bitmap = imageCache.getSvgBitmap(R.raw.line_conf_white, false);
        remoteViews.setImageViewBitmap(R.id.btAnswer, bitmap);

        // buildMediaButtonPendingIntent turns the playback action into a media-button broadcast
        // for the app's MediaButtonReceiver. The action chosen here only decides which key event
        // the media session receives when btDrop is pressed.
        PendingIntent pendingDrop = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_FAST_FORWARD);
        remoteViews.setOnClickPendingIntent(R.id.btDrop, pendingDrop);
        PendingIntent pendingAnswer = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_REWIND);
        remoteViews.setOnClickPendingIntent(R.id.btAnswer, pendingAnswer);

        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the builder keeps settings from earlier calls for this line. A builder last
        // configured by smallInOutLineNotification keeps its MediaStyle and delete intent here.
        NotificationCompat.Builder builder = builders.get(lineInfo.hashCode());
        if (builder == null) {
            // On API 26 and later the channel is created on first use. Below API 26 there are no
            // channels, so a null channel id is passed and low priority takes the place of channel
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_ID);
                if (notificationChannel == null)
                    createNotificationChannel();
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), CALL_NOTIFICATION_ID);
            } else {
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), (String) null);
                builder.setPriority(Notification.PRIORITY_LOW);
            }
            builders.put(lineInfo.hashCode(), builder);
        }
        // setContent uses the RemoteViews as the collapsed custom view. With auto-cancel off,
        // tapping the notification does not dismiss it.
        builder.setSmallIcon(R.drawable.phone_red)
                .setTicker(message)
                .setContent(remoteViews)
                .setAutoCancel(false);
        return builder.build();
    }

    /**
     * Builds the notification for an outgoing call. btDrop always hangs up through STOP. When mute
     * is true, btAnswer gets the audio-call icon and a PLAY click; when false, btAnswer keeps the
     * layout's default look and has no click handler.
     */
    public static Notification smallInOutLineNotification(LineInfo lineInfo, boolean mute, MediaSessionCompat mMediaSession) {
        RemoteViews remoteViews = new RemoteViews(ClientSingleton.getApplicationContext().getPackageName(), R.layout.call_inout_small_notification);
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        String name = getName(lineInfo);
        String message = ClientSingleton.getApplicationContext().getString(R.string.call_outgoing) + " " + name;
        remoteViews.setTextViewText(R.id.tvLPName, message);

        try {
            setAvatar(remoteViews, lineInfo);
        } catch (Exception ignored) {
        }

        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.hangup_white, false);
        remoteViews.setImageViewBitmap(R.id.btDrop, bitmap);
        if (mute) {
            bitmap = imageCache.getSvgBitmap(R.raw.nav_audiocall, false);
            remoteViews.setImageViewBitmap(R.id.btAnswer, bitmap);
        }

        // The same STOP intent serves both the hang-up button and the delete intent set below, so
        // swiping the notification away sends the same event as pressing hang up.
        PendingIntent onDeleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_STOP);
        if (mute) {
            PendingIntent pendingAnswer = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_PLAY);
            remoteViews.setOnClickPendingIntent(R.id.btAnswer, pendingAnswer);
        }
        remoteViews.setOnClickPendingIntent(R.id.btDrop, onDeleteIntent);

        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = builders.get(lineInfo.hashCode());
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_ID);
                if (notificationChannel == null)
                    createNotificationChannel();
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), CALL_NOTIFICATION_ID);
            } else {
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), (String) null);
                builder.setPriority(Notification.PRIORITY_LOW);
            }
            builders.put(lineInfo.hashCode(), builder);
        }
        // The media session token ties the notification to mMediaSession, so mMediaSession must
        // not be null.
        builder.setStyle(new MediaStyle().setMediaSession(mMediaSession.getSessionToken()));
        builder.setSmallIcon(R.drawable.phone_red)
                .setTicker(message)
                .setContent(remoteViews)
                .setAutoCancel(false)
                .setDeleteIntent(onDeleteIntent);
        return builder.build();
    }

    /**
     * Builds the notification for a connected call with four targets. Mute sends SKIP_TO_NEXT,
     * speaker sends SKIP_TO_PREVIOUS, hang-up sends STOP and the avatar sends PAUSE. The icons
     * reflect mic and speaker state read at build time, so the method must be called again after a
     * toggle to refresh them.
     */
    public static Notification repaintNotification(LineInfo lineInfo, MediaSessionCompat mMediaSession) {
        String name = getName(lineInfo);
        String message = ClientSingleton.getApplicationContext().getString(R.string.call_connected) + " " + name;
        RemoteViews remoteViews = new RemoteViews(ClientSingleton.getApplicationContext().getPackageName(), R.layout.call_small_notification);
        remoteViews.setTextViewText(R.id.tvLPName, message);
        ClientSingleton.toLog("FromNotify", "repaintNotification name=" + name);
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            setAvatar(remoteViews, lineInfo);
        } catch (Exception e) {
            // Unlike the other small layouts, an avatar failure here is printed, but the
            // notification is still built.
            e.printStackTrace();
        }
        // The icon is chosen from the current state. For example, a muted microphone shows
        // line_mic_off_white and speakerphone on shows line_speaker_on_white.
        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.isMicrophoneMute() ? R.raw.line_mic_off_white : R.raw.line_mic_on_white, false);
        remoteViews.setImageViewBitmap(R.id.btMute, bitmap);
        bitmap = imageCache.getSvgBitmap(ClientSingleton.isSpeackerphoneOn() ? R.raw.line_speaker_on_white : R.raw.line_speaker_off_white, false);
        remoteViews.setImageViewBitmap(R.id.btAnswer, bitmap);
        bitmap = imageCache.getSvgBitmap(R.raw.hangup_red, false);
        remoteViews.setImageViewBitmap(R.id.btDrop, bitmap);

        PendingIntent pendingAvatar = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_PAUSE);
        PendingIntent pendingDrop = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_STOP);
        PendingIntent pendingMic = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        PendingIntent pendingSpeaker = MediaButtonReceiver.buildMediaButtonPendingIntent(ClientSingleton.getApplicationContext(), PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        remoteViews.setOnClickPendingIntent(R.id.btMute, pendingMic);
        remoteViews.setOnClickPendingIntent(R.id.btAnswer, pendingSpeaker);
        remoteViews.setOnClickPendingIntent(R.id.btDrop, pendingDrop);
        remoteViews.setOnClickPendingIntent(R.id.ivAvattar, pendingAvatar);

        NotificationCompat.Builder builder = builders.get(lineInfo.hashCode());
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_ID);
                if (notificationChannel == null)
                    createNotificationChannel();
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), CALL_NOTIFICATION_ID);
            } else {
                builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), (String) null);
                builder.setPriority(Notification.PRIORITY_LOW);
            }
            builders.put(lineInfo.hashCode(), builder);
        }
        builder.setStyle(new MediaStyle().setMediaSession(mMediaSession.getSessionToken()));
        // Dismissing this notification fires the activity intent from
        // getPendingIntentForAndroid10, which carries only the line hash and neither an answered
        // nor a dropped extra.
        PendingIntent pendingIntent = getPendingIntentForAndroid10(ClientSingleton.getApplicationContext(), lineInfo, false, false, EMPTY_CODE);
        builder.setSmallIcon(R.drawable.hangup_red)
                .setTicker(message)
                .setContent(remoteViews)
                .setDeleteIntent(pendingIntent)
                .setAutoCancel(false);
        return builder.build();
    }

    /**
     * Finds the app's posted notification whose id equals the given line hash. This depends on
     * call notifications being posted with LineInfo.hashCode() as their id, which dropCall also
     * assumes. It returns null when no active notification matches.
     */
    public static Notification getActiveNotification(int lineInfoHash){
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] statusBarNotifications = mNotificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
            if (statusBarNotification.getId() == lineInfoHash)
                return statusBarNotification.getNotification();
        }
        return null;
    }

    /**
     * Only removes the notification for the currently active line. The call itself is not touched,
     * and the method does nothing when there is no active line.
     */
    public static void dropCall() {
        LineInfo lineInfo = LineActions.getActiveLine();
        if (lineInfo != null) {
            ((NotificationManager) ClientApplication.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(lineInfo.hashCode());
        }
    }

    /**
     * With no contacts the result is empty. With several contacts the collection's text is used
     * without its enclosing brackets, so "[Ann, Bob]" becomes "Ann, Bob". If that conversion
     * throws, the line's connected number is used instead.
     */
    private static String getName(LineInfo lineInfo) {
        if (lineInfo.getContacts().isEmpty())
            return "";
        if (lineInfo.getContacts().size() > 1) {
            String integerConferenceGroup;
            try {
                integerConferenceGroup = lineInfo.getContacts().toString();
                // The length check keeps an empty-looking "[]" or shorter text from being cut.
                if (integerConferenceGroup.length() > 2)
                    integerConferenceGroup = integerConferenceGroup.substring(1, integerConferenceGroup.length() - 1);
            } catch (Exception ignored) {
                integerConferenceGroup = lineInfo.getConnectedNumber();
            }
            return integerConferenceGroup;
        }
        ContactInfo callerInfo = lineInfo.getContacts().iterator().next();
        // Because && binds tighter than ||, an approved contact or one with a non-empty name shows
        // its toString. Any other contact falls back to its primary phone number.
        return ClientSingleton.getClassSingleton().isContactApproved(callerInfo) || callerInfo.getName() != null && !callerInfo.getName().isEmpty()
                ? callerInfo.toString()
                : callerInfo.getPrimaryPhoneNumber();
    }

    /**
     * getLineBitmap may return null when the line has no contact, which leaves the avatar view
     * without a bitmap.
     */
    private static void setAvatar(RemoteViews remoteViews, LineInfo line) {
        Bitmap largeBitmap = getLineBitmap((line));
        remoteViews.setImageViewBitmap(R.id.ivAvattar, largeBitmap);
    }

    /**
     * Builds the ringing or answered call notification for API 26 and later on the high-importance
     * channel, with a fresh builder each time instead of one from builders. While ringing it has a
     * full-screen intent, an Answer action sending PLAY and a Dismiss action sending STOP. Once
     * answered it has only a Drop action sending STOP.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static android.app.Notification onNotificationCall26(LineInfo lineInfo, boolean answered, MediaSessionCompat mMediaSession) {
        Context context = ClientSingleton.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_ID10) == null)
            createCallNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_NOTIFICATION_ID10);
        String message;
        if (answered)
            message = ClientSingleton.getApplicationContext().getString(R.string.session_message4);
        else
            message = ClientSingleton.getApplicationContext().getString(R.string.session_message1);
        builder.setSmallIcon(R.drawable.hangup_red);
        // Ongoing keeps the user from swiping the call notification away while it is shown.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setContentTitle(getName(lineInfo));
        builder.setContentText(message);
        // With colorization off, the color set below only tints accents such as the icon and
        // actions, not the whole background.
        builder.setColorized(false);
        builder.setStyle(new MediaStyle().setMediaSession(mMediaSession.getSessionToken()));
        builder.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_m1_notify_background));
        builder.setLargeIcon(getLineBitmap((lineInfo)));

        PendingIntent pendingAvatar = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
        PendingIntent pendingAnswer = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
        if (!answered) {
            PendingIntent intent = getPendingIntentForAndroid10(context, lineInfo, false, false, EMPTY_CODE);
            // The full-screen intent opens the app's launcher activity for this line when the
            // system shows the call in full screen, for example on a locked device.
            builder.setFullScreenIntent(intent, true);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_hang_up, ClientSingleton.getApplicationContext().getString(R.string.answer_call), pendingAnswer).build())
            ;
        } else {
            // After answering, and only if an activity is loaded, the system dialogs are closed
            // 200 ms later on the main looper. This collapses the notification shade so the app's
            // call screen is visible.
            if (ClientSingleton.getClassSingleton().isActivityLoaded()) {
                new Handler(ClientSingleton.getApplicationContext().getMainLooper()).postDelayed(() -> context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)), 200);
            }
        }
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_hang_down, ClientSingleton.getApplicationContext().getString(answered ? R.string.drop_call : R.string.dismiss_call), pendingAvatar).build());

        android.app.Notification notification = builder.build();
        // Applied to the built Notification object rather than to the builder, so it acts on the
        // final flags and fields.
        NotificationsUtils.removeSoundAndVibration(notification);
        return notification;
    }

    /**
     * Variant for versions without channels. Maximum priority, the call category and public
     * visibility stand in for the high-importance channel. Unlike the API 26 version, it is not
     * ongoing and does not close system dialogs after answering.
     */
    public static android.app.Notification onNotificationCall(LineInfo lineInfo, boolean answered, MediaSessionCompat mMediaSession) {
        Context context = ClientSingleton.getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String message;
        if (answered)
            message = ClientSingleton.getApplicationContext().getString(R.string.session_message4);
        else
            message = ClientSingleton.getApplicationContext().getString(R.string.session_message1);
        builder.setSmallIcon(R.drawable.hangup_red);
        builder.setContentTitle(getName(lineInfo));
        builder.setContentText(message);
        builder.setLargeIcon(getLineBitmap(lineInfo));
        builder.setCategory(Notification.CATEGORY_CALL);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setColorized(false);
        builder.setStyle(new MediaStyle().setMediaSession(mMediaSession.getSessionToken()));
        builder.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_m1_notify_background));
        builder.setTicker(message);

        PendingIntent pendingAvatar = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
        PendingIntent pendingAnswer = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
        if (!answered) {
            PendingIntent intent = getPendingIntentForAndroid10(context, lineInfo, false, false, EMPTY_CODE);
            builder.setFullScreenIntent(intent, true);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_hang_up, ClientSingleton.getApplicationContext().getString(R.string.answer_call), pendingAnswer).build());
        }
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_hang_down, ClientSingleton.getApplicationContext().getString(answered ? R.string.drop_call : R.string.dismiss_call), pendingAvatar).build());

        android.app.Notification notification = builder.build();
        NotificationsUtils.removeSoundAndVibration(notification);
        return notification;
    }

    /**
     * Avatar lookup order is the cached contact avatar first. If that is missing, the downloaded
     * avatar file is used when the contact has one and the file exists, scaled to the
     * notify_small_button size. Otherwise the default call avatar is used. Only the last two are
     * rounded with SMALL_RADIUS.
     */
    private static Bitmap getLineBitmap(LineInfo line) {
        ContactInfo contact = null;
        try {
            // A line with no contacts makes next() throw. That is caught, so contact stays null
            // and the method returns null.
            contact = line.getContacts().iterator().next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap largeBitmap = null;
        int size = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.notify_small_button);
        int radius = ImageCache.SMALL_RADIUS;
        if (contact != null) {
            largeBitmap = ClientSingleton.getClassSingleton().getImageCache().getContactInfoAvatar(contact);
            if (largeBitmap == null) {
                if (contact.hasAvatar()) {
                    File cacheFile = ClientSingleton.getClientConnector().getAvatar(contact);
                    if (cacheFile.exists()) {
                        largeBitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(cacheFile, size, size);
                    }
                }
                if (largeBitmap == null)
                    largeBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_m1_call_avatar, false);
                if (largeBitmap != null) {
                    try {
                        largeBitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, largeBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return largeBitmap;
    }

    /**
     * Builds an intent that launches the app's own launcher activity with the line hash as an
     * extra. CALL_ANSWERED and CALL_DROPPED are added only when open or close is true, so a
     * missing extra means false.
     */
    public static PendingIntent getPendingIntentForAndroid10(Context context, LineInfo info, boolean close, boolean open, int code) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // These flags clear the existing activity stack so the launcher activity starts fresh and
        // receives these extras.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra(Constants.LINE_INFO_HASH, info.hashCode());
        if (open)
            launchIntent.putExtra(Constants.CALL_ANSWERED, open);
        if (close) {
            launchIntent.putExtra(Constants.CALL_DROPPED, close);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code. All callers passing EMPTY_CODE therefore share one intent carrying the
        // most recent line's hash. FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE stops
        // receivers from filling in the intent.
        return PendingIntent.getActivity(context, code, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

/*
 * Builds and posts Android notifications for chat messages, emails, files, missed calls, push
 * payloads and contact requests, and builds the call notification with answer and drop actions.
 * Message alerts from missedCallNotify and notifyMessage go through makeNotifyMessage. That method
 * either posts at once through the seven-argument notifyMessage, or queues the alert in the shared
 * messages list behind a 2-second Timer that posts only the newest one. Message, push and chat
 * notifications share ONGOING_NOTIFICATION_ID, so a new one replaces the one showing. On Android O
 * and later they use the STR_ONGOING_NOTIFICATION_ID channel, which is created on demand. Their
 * own sound and vibration are stripped, and singleVibro gives a single buzz instead.
 */
package smile.android.api.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.android.api.R;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.LineActions;
import smile.android.api.m1.M1Utils;
import smile.android.api.services.RingotelRingtoneService;
import smile.android.api.services.SipService;
import smile.android.api.util.Bages.ShortcutBadger;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

@SuppressLint("NewApi")
public class NotificationsUtils {

    private static NotificationCompat.Builder builder;
    /**
     * As an int literal this value is negative. It differs from ONGOING_NOTIFICATION_ID, so the
     * foreground notification reposted by reNotifyForeground never replaces a message
     * notification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 0xafffffff;
    /**
     * Fallback line for onLockScreenLollipopView when the caller passes no line; it is checked
     * before the active line.
     */
    public static LineInfo lineInfo;

    /**
     * Notification id for every message, push and chat notification, and the request code of their
     * activity PendingIntents, so each new post replaces the previous one; clearNotification
     * cancels it.
     */
    public final static int ONGOING_NOTIFICATION_ID = Integer.MAX_VALUE;

    /**
     * Computed when the class loads, so the application context must be available before this
     * class is first touched; also used as the channel id that singleVibro inspects.
     */
    public static final String STR_ONGOING_NOTIFICATION_ID = ClientApplication.getMyApplicationContext().getPackageName() + ".Mobile One.notificationsChannel";
    
    /**
     * Alerts queued during a burst; the timer posts only the last element. Most writers
     * synchronize on the list itself, and getLogo switches to the chat icon while it holds more
     * than one entry.
     */
    private static List<NotifyData> messages = new ArrayList<>();
    
    /**
     * Time of the last alert that started a burst or was posted directly; -1 means no alert has
     * arrived yet.
     */
    private static long lastReceivedNotify = -1;
    
    /**
     * The single pending burst timer. addNotifyData cancels it before scheduling a new one, so
     * only the latest timer can fire.
     */
    private static Timer notifyTimer;
    
    private static String TAG = "NotificationsUtils";

    static int CALL_NOTIFICATION_ID = 0x166A9;
    static RemoteViews notificationView;

    /**
     * Deletes and then recreates the channel, so the settings below take effect even if a channel
     * with this id already exists. Callers in this file reach it only on Android O or later, where
     * channels exist.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
        int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
        NotificationChannel notificationChannel = new NotificationChannel(STR_ONGOING_NOTIFICATION_ID, context.getResources().getString(R.string.notify_message), importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        // The pattern holds only a zero delay and no on-phase, yet the channel still reports
        // shouldVibrate as true, which singleVibro tests before its single buzz.
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(true);
        ClientSingleton.toLog(TAG, "createNotificationChannel=" + notificationChannel);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Removes the shared message notification and drops any queued burst alerts; any exception,
     * for example from getSystemService, is swallowed, so the caller gets no failure signal.
     */
    public static void clearNotification()
    {
        try {
            NotificationManager mNotificationManager = (NotificationManager) ClientApplication.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
            clearMessages();
        }catch(Exception e)
        {

        }

    }

    public static void reNotifyForeground()
    {
        // Reposts only while SipService reports itself in the foreground, rebuilding the base
        // notification without sound or vibration so the repost does not alert the user again.
        if (SipService.isForeground())
        {
            NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = M1Utils.getBaseNotification();
            removeSoundAndVibration(notification);
            mNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Missed calls join the same burst batching as messages, keep their session for the avatar,
     * and are neither silent nor marked as push-started.
     */
    public static void missedCallNotify(String sender, SessionInfo sessionInfo, String body)
    {
        makeNotifyMessage(sender, body, null, sessionInfo, null,false, false);
    }

    public static void notifyMessage(MessageInfo messageInfo, SessionInfo sessionInfo)
            throws Exception {

        notifyMessage(messageInfo, sessionInfo, false);
    }

    /**
     * Turns a message into a short display text by type, then hands it to makeNotifyMessage. A
     * null message posts nothing. The session may be null and is looked up by message id.
     */
    public static void notifyMessage(MessageInfo messageInfo, SessionInfo sessionInfo, boolean silent)
            throws Exception {

        if (messageInfo == null) {
            return;
        }

        if (sessionInfo == null){
            // A failed lookup leaves the session null; the notification then has no avatar and its
            // title falls back to the app name.
            try {
                sessionInfo = ClientSingleton.getClientConnector().getSessionInfoByMessageId(messageInfo.getId());
            } catch(Exception e){}
        }
        int type = messageInfo.getType();
        String text = messageInfo.getContent();

        Context appContext = ClientSingleton.getApplicationContext();

        // For an email the text shown is the subject, or the body text when the subject is empty.
        if (messageInfo instanceof EmailInfo) {
            EmailInfo emailInfo = (EmailInfo)messageInfo;
            String subject = emailInfo.getSubject();
            if (subject == null || subject.length() == 0) {
                subject = emailInfo.getText();
            }

            text = subject;
            // remove "channel" prefix
            String recipient = messageInfo.getChannel();
            if (recipient != null) {
                // Keeps only the part after the first colon, e.g. "x:abc" becomes "abc"; a value
                // without a colon is kept whole.
                int index = recipient.indexOf(':');
                if (index != -1)
                    recipient = recipient.substring(index + 1);
            }
            else {
                // With no channel the first recipient is used instead; an empty list, a null entry
                // or a non-String entry all end in an empty recipient.
                try {
                    recipient = (String) messageInfo.getRecepients().get(0);
                    int index = recipient.indexOf(':');
                    if (index != -1)
                        recipient = recipient.substring(index + 1);
                }
                catch (Exception ignored) {
                    recipient = "";
                }
            }

            // With a non-empty recipient the email is posted with the recipient as its title, and
            // the lifetime override below is skipped.
            if (!recipient.isEmpty()) {
                makeNotifyMessage(null, text, recipient, sessionInfo, null, false, silent);
                return;
            }
        } else if (type == MessageInfo.MESSAGE_TYPE_FILE) { // file
            FileInfo fileInfo = (FileInfo)messageInfo;
            // Sound files and names containing "-rec1" or "-rec-1" get notify_message1, images get
            // notify_message3 and other files get notify_message2; a file message must be a
            // FileInfo or the cast throws.
            if (fileInfo.isSound() || text.contains("-rec1") || text.contains("-rec-1")) {
                text = appContext.getResources()
                        .getString(R.string.notify_message1);
            } else {
                if (FileUtils.isImage(messageInfo.getContent()) != null) {

                    text = appContext.getResources()
                            .getString(R.string.notify_message3);
                } else {
                    text = appContext.getResources()
                            .getString(R.string.notify_message2);

                }
            }

        } else if (type == MessageInfo.MESSAGE_TYPE_LOCATION || text.startsWith(ClientSingleton.LOCATION_PREFIX)) { // location
            text = appContext.getResources()
                    .getString(R.string.notify_message4);
        } else {
            // SMS text is prefixed with "sms: "; other content containing both [" and "] is shown
            // as notify_message5 instead of raw.
            if (type == MessageInfo.MESSAGE_TYPE_SMS) { // sms
                text = "sms: " + text;
            } else if (text.contains("[\"") && text.contains("\"]")){
                text = appContext.getResources().getString(R.string.notify_message5);
            }
        }


        // Any positive lifetime replaces whatever text was chosen above with notify_message6. This
        // applies to every type except an email with a recipient, which already returned.
        if (messageInfo.getLifetime() > 0) {
            text = appContext.getResources()
                    .getString(R.string.notify_message6);
        }

        makeNotifyMessage(null, text, null, sessionInfo, null, false, silent);
    }

    private static void notifyMessage(String sender, String body, String title, boolean isPushStarted) {
        makeNotifyMessage(sender, body, title, null, null, isPushStarted, false);
    }
    
    /**
     * Throttles bursts. Example: at t=0 (first ever) the alert is queued, a timer is set for
     * t=2000 and the stamp becomes 0. At t=500 the alert is queued and the timer is moved to
     * t=2500; the stamp stays 0. At t=1200, more than 1000 ms after the stamp, the queue is
     * cleared and the alert is posted at once, and the stamp becomes 1200. When the timer then
     * fires, it finds the list empty.
     */
    private static void makeNotifyMessage(String sender, String body, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
        // The stamp is updated only in the else branch, so the one-second window counts from the
        // burst's first or last direct alert, not from the latest queued one.
        if(lastReceivedNotify != -1 && (System.currentTimeMillis() - lastReceivedNotify) <= 1000) {

            addNotifyData(sender, body, title, sessionInfo, contactInfo, isPushStarted, silent);
            
        } else {

            if (lastReceivedNotify == -1)
                addNotifyData(sender, body, title, sessionInfo, contactInfo, isPushStarted, silent);
            else {

                // Dropping queued alerts here keeps the pending timer from posting an older alert
                // over the one about to be posted directly.
                if (!messages.isEmpty()) {
                    synchronized (messages) {
                        clearMessages();
                    }
                }
                
                // Direct posts run on the caller's thread; queued ones run on the timer's thread.
                notifyMessage(sender, body, title, sessionInfo, contactInfo, isPushStarted, silent);
            }
            
            lastReceivedNotify = System.currentTimeMillis();
        }
    }

    /**
     * Wraps the arguments in NotifyData and appends them under the list lock, then replaces any
     * pending timer with a fresh 2-second one. Each call therefore pushes the post back by another
     * two seconds.
     */
    private static void addNotifyData(String sender, String body, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
        NotifyData notifyData = new NotifyData(sender, body, title, sessionInfo, contactInfo, isPushStarted, silent);

        synchronized (messages) {
        messages.add(notifyData);
                                       
        if(notifyTimer != null) {
            notifyTimer.cancel();

            if(notifyTimer != null)
                notifyTimer.purge();

            notifyTimer = null;
        }
        
        ClientApplication.toLog(TAG, "messages=" + messages);
        
        // Each Timer owns its own thread, and cancelling it ends that thread, so only one timer
        // thread is left running here.
        final Timer timer = new Timer();
        notifyTimer = timer;

        /***
         ** Wait for further notifications, then show only the latest one
         */
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!messages.isEmpty()) {
                    synchronized (messages) {
                      try {

                            // Only the newest alert is shown; earlier ones in the burst are
                            // discarded, though their count already changed getLogo's icon choice.
                            NotifyData currentData = messages.get(messages.size() - 1);

                          ClientApplication.toLog(TAG, "notifyData=" + currentData);

                            notifyMessage(currentData.sender,
                                          currentData.message,
                                          currentData.title,
                                          currentData.sessionInfo,
                                          currentData.contactInfo,
                                          currentData.isPushStarted,
                                          currentData.silent);

                        } catch (Exception e) {
                            // The exception is only printed, so the list is still cleared below
                            // and later bursts start empty.
                            e.printStackTrace();
                        }

                        clearMessages();
                    }
                }

                synchronized (messages) {
                    timer.cancel();
                    timer.purge();

                    // Clears the shared field only if no newer timer has replaced this one
                    // meanwhile, so a freshly scheduled timer is not forgotten.
                    if (notifyTimer == timer)
                        notifyTimer = null;
                }
            }
        }, 2000);
        }
        
    }
    
    /**
     * Posts one message notification immediately. It skips sessions whose "nodisturb" property is
     * true, and body must be non-null. Built-in values are used for a missing title, and JSON
     * payloads in the body are rewritten into readable text. Nothing is posted when the body ends
     * up empty or the app has no launch intent.
     */
    private static void notifyMessage(String sender, String body, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
        if (sessionInfo != null  && sessionInfo.getProperty("nodisturb") != null &&(Boolean) sessionInfo.getProperty("nodisturb")){
            return;
        }

        if (title == null && sessionInfo != null)
            title = sessionInfo.toString();

        // The untouched body is kept so the "Missed call" check below still sees the original text
        // after any JSON rewrite.
        String rawBody = body;

        // A JSON body with a phone shows the phone as title and the callback message as text.
        if (body.contains("\"phone\":")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("phone")) {
                    title = dataJson.get("phone").toString();
                    body = ClientSingleton.getApplicationContext().getString(R.string.callback_mess);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (body.contains("\"subject\":") || body.contains("\"text\":") || body.contains("\"number\"") || body.contains("\"post\"")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("number"))
                    body = "sms: " + dataJson.getString("text");
                else if (dataJson.has("subject"))
                    body = dataJson.get("subject").toString();
                else if (dataJson.get("text") != null)
                    body = dataJson.get("text").toString();
                else if (dataJson.has("post"))
                    body = dataJson.getString("subject");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // After this the title is never empty, so only an empty body can stop the post.
        if(title == null || title.isEmpty())
            title = ClientApplication.getClassSingleton().getString(R.string.app_name);

        if(!title.isEmpty() && !body.isEmpty()) {

            NotificationManager mNotificationManager = (NotificationManager) ClientApplication.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ClientApplication.getClassSingleton());

            ImageCache imageCache = ClientApplication.getImageCache();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (sessionInfo != null) {
                    Bitmap avatar = null;

                    // Large icon by session status: -1 uses the app logo, 1, 2 and 3 use the
                    // session avatar or the default group image, and other statuses use the
                    // session avatar or the default user image.
                    if(sessionInfo.getStatus() == -1) { // business session
                        try {
                            // If the logo drawable is not a BitmapDrawable the cast throws, and
                            // the default group image is used instead.
                            BitmapDrawable drawable = (BitmapDrawable) ClientApplication.getClassSingleton().getResources().getDrawable(getLogo());
                            notBuilder.setLargeIcon(drawable.getBitmap());
                        }catch(Exception e) {
                            try {
                                notBuilder.setLargeIcon(imageCache.getDefaultGroupImage());
                            } catch (Exception e2) {
                            }
                        } catch (Throwable e) {
                            try {
                                notBuilder.setLargeIcon(imageCache.getDefaultGroupImage());
                            } catch (Exception e2) {

                            }
                        }
                    } else if(sessionInfo.getStatus() == 2 || sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 1) { // group sessions
                        avatar = imageCache.getSessionInfoAvatar(sessionInfo);

                        if(avatar != null)
                            notBuilder.setLargeIcon(avatar);
                        else
                            notBuilder.setLargeIcon(imageCache.getDefaultGroupImage());

                    } else {
                        avatar = imageCache.getSessionInfoAvatar(sessionInfo);
                        if (avatar != null) {
                            notBuilder.setLargeIcon(avatar);
                        } else
                            notBuilder.setLargeIcon(imageCache.getDefaultUserImage());
                    }
                } else if (contactInfo != null){
                    Bitmap avatar = null;

                    avatar = imageCache.getContactInfoAvatar(contactInfo);
                    if (avatar != null) {
                        notBuilder.setLargeIcon(avatar);
                    } else
                        notBuilder.setLargeIcon(imageCache.getDefaultUserImage());
                }
            }

            notBuilder.setSmallIcon(getLogo())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));


            String package_name = ClientApplication.getClassSingleton().getPackageName();
            // Tapping opens the app's own launcher activity; if the package has none, the built
            // notification is discarded and nothing is posted.
            Intent intent = ClientApplication.getClassSingleton().getPackageManager().getLaunchIntentForPackage(package_name);

            if(intent == null)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
            }
            // Push extras are added only for push-started alerts with a sender; the raw body goes
            // along only when it literally contains "Missed call".
            if (isPushStarted && sender != null) {
                intent.putExtra("isPushStarted", true);
                intent.putExtra("sender", sender);
                if (rawBody.indexOf("Missed call") != -1){
                    intent.putExtra("body", rawBody);
                }

            }
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            Log.e("notify", "title =" + title + " text=" +body + " sessionId=" + sessionInfo);
            
            // A session id extra is added only when it is non-empty, so tapping opens that
            // session.
            if (sessionInfo != null && sessionInfo.getSessionId() != null && sessionInfo.getSessionId().length() > 0) {
                String sessionId = sessionInfo.getSessionId();
                intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionId);

            }

            // The extras are not part of the PendingIntent's identity, so with the fixed request
            // code and FLAG_UPDATE_CURRENT every message shares one PendingIntent whose extras
            // follow the latest post. FLAG_ONE_SHOT makes it usable only once.
            PendingIntent pending = PendingIntent.getActivity(ClientApplication.getClassSingleton(), ONGOING_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            notBuilder.setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            // A failing property lookup is ignored; auto-cancel and public visibility were already
            // set in the builder chain above in any case.
            try {
                if (!ClientSingleton.getBooleanProperty("showm1toolbar"))
                    notBuilder.setAutoCancel(true);

                notBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            } catch (Exception e) {

            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);

                // The log below prints the lookup made before creation, so it can show null even
                // though the channel now exists.
                if(notificationChannel == null)
                    createNotificationChannel(ClientApplication.getClassSingleton());

                Log.e("notify", "notificationChannel =" + notificationChannel);

                notBuilder.setContentIntent(pending)
                .setChannelId(STR_ONGOING_NOTIFICATION_ID);
                Notification notification = notBuilder.build();

                // The channel's own alerting is stripped here, and the single buzz from
                // singleVibro replaces it unless the caller asked for silence.
                removeSoundAndVibration(notification);

                Log.e("notify", "notification =" + notification);

                if (!silent)
                    singleVibro(ClientApplication.getMyApplicationContext());

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);

            } else {
                // Before Android O there are no channels, so sound, vibration and lights come from
                // DEFAULT_ALL, or lights only when silent, and maximum priority instead.
                notBuilder.setCategory("call")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pending)
                        .setDefaults(silent ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_ALL);

                Notification notification = notBuilder.build();

                Log.e("notify", "notification =" + notification);

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
            }

            // While the app is in the background, a screen-bright wake lock turns the display on
            // and the main thread releases it after one second.
            if(ClientSingleton.isDeviceInBackground()) {
                PowerManager pm = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                mWakeLock.acquire();

                Handler userBlockHandler = new Handler(ClientApplication.getClassSingleton().getMainLooper());
                userBlockHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mWakeLock != null && mWakeLock.isHeld())
                            mWakeLock.release();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Posts at once, bypassing burst batching, a silent notification with the generic notify text
     * and the app name as title, using the contact's avatar. contactInfo must be non-null.
     */
    public static void contactNotificationRequest(ContactInfo contactInfo) {
        String requestMes = contactInfo.getFullName() != null ? contactInfo.getFullName() : contactInfo.getName();
        requestMes += contactInfo.getDescriptionDetail().toString();

        NotificationsUtils.notifyMessage(null, ClientApplication.getClassSingleton().getString(R.string.notify), ClientApplication.getClassSingleton().getString(R.string.app_name), null, contactInfo, false, true);
    }

    /**
     * Clears sound, vibration, the insistent flag and the defaults on a built notification;
     * callers then decide separately whether singleVibro should buzz.
     */
    public static void removeSoundAndVibration(Notification notification) {
        notification.sound = null;
        notification.vibrate = null;
        notification.flags     &= ~Notification.FLAG_INSISTENT;
        notification.defaults = 0;
    }

    /**
     * Posts a notification straight from a push payload without needing a live session. Every
     * field is optional and defaults to an empty string. The post is never batched, and on Android
     * O and later it always buzzes through singleVibro. The app badge is set from "count".
     */
    public static void notifyPushMessage(Context context, JSONObject pushMessage) throws JSONException {
        String sender = "";
        String body = "";
        String title = "";
        String count = "";
        String sessionId = "";

        if (pushMessage.has("sender")){
            sender = pushMessage.getString("sender");
        }
        if (pushMessage.has("body")){
            body = pushMessage.getString("body");
        }
        if (pushMessage.has("name")){
            title = pushMessage.getString("name");
        }
        if (pushMessage.has("count")){
            count = pushMessage.getString("count");
        }
        if (pushMessage.has("sessionid")){
            sessionId = pushMessage.getString("sessionid");
        }

        Bitmap avatar = null;
        // The avatar is read from "<sessionid>ava" in the profile images directory, e.g. "42ava",
        // or else from "<sender>ava"; if both fail, the default user image is used.
        File file = new File(FileLocation.getProfileImagesStoreDirectory(context), sessionId + "ava");
        if (file.exists()) {
            String filePath = file.getAbsolutePath();

            avatar = ImageCache.extractThumbnail(filePath);
        } else {
            File senderAvatarFile = new File(FileLocation.getProfileImagesStoreDirectory(context), sender + "ava");
            String filePath = senderAvatarFile.getAbsolutePath();

            avatar = ImageCache.extractThumbnail(filePath);
        }

        if (avatar == null){
            try {
                avatar = ImageCache.getDefaultUserImage(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        String rawBody = body;

        // Same JSON rewrite as in the seven-argument notifyMessage, so both paths show the same
        // text for the same payload.
        if (body.contains("\"phone\":")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("phone")) {
                    title = dataJson.get("phone").toString();
                    body = context.getString(R.string.callback_mess);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (body.contains("\"subject\":") || body.contains("\"text\":") || body.contains("\"number\"") || body.contains("\"post\"")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("number"))
                    body = "sms: " + dataJson.getString("text");
                else if (dataJson.has("subject"))
                    body = dataJson.get("subject").toString();
                else if (dataJson.get("text") != null)
                    body = dataJson.get("text").toString();
                else if (dataJson.has("post"))
                    body = dataJson.getString("subject");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(title == null || title.isEmpty())
            title = context.getString(R.string.app_name);

        if(!title.isEmpty() && !body.isEmpty()) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);

            if (avatar != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    notBuilder.setLargeIcon(avatar);
                }
            }

            notBuilder.setSmallIcon(getLogo())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));


            String package_name = context.getPackageName();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);

            if(intent == null)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
            }
            // Push extras are always added here, even when the sender is an empty string.
            intent.putExtra("isPushStarted", true);
            intent.putExtra("sender", sender);
            if (rawBody.indexOf("Missed call") != -1){
                intent.putExtra("body", rawBody);
            }
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // sessionId is never null here, since it defaults to an empty string, so the extra is
            // always present, possibly empty.
            if (sessionId != null){
                intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionId);
            }
            PendingIntent pending = PendingIntent.getActivity(context, ONGOING_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);

                // The channel is created with the application singleton rather than the passed
                // context.
                if(notificationChannel == null)
                    createNotificationChannel(ClientApplication.getClassSingleton());

                Log.e("notifyPush", "notificationChannel =" + notificationChannel);

                notBuilder.setContentIntent(pending)
                        .setChannelId(STR_ONGOING_NOTIFICATION_ID);
                Notification notification = notBuilder.build();

                removeSoundAndVibration(notification);

                Log.e("notifyPush", "notification =" + notification);

                singleVibro(ClientApplication.getMyApplicationContext());

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);

            } else {
                notBuilder.setCategory("call")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pending)
                        .setDefaults(Notification.DEFAULT_ALL);

                Notification notification = notBuilder.build();

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
            }

            try {
                // A missing count parses from an empty string and throws; that failure and any
                // other are ignored, leaving the badge unchanged.
                ShortcutBadger.applyCount(context, Integer.parseInt(count));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Posts a chat notification for the session's last message, replacing any message notification
     * under the same id. sessionInfo and its last message must be non-null, because both are
     * dereferenced after the nodisturb check.
     */
    public static void notifyChatMessage(final SessionInfo sessionInfo) {
        if (sessionInfo != null  && sessionInfo.getProperty("nodisturb") != null &&(Boolean) sessionInfo.getProperty("nodisturb")){
            return;
        }

        String title = sessionInfo.toString();
        String body = sessionInfo.getLastMessage().getContent();
        // body keeps the raw content for the checks, while text holds what is displayed.
        String text = sessionInfo.getLastMessage().getContent();
        if (body.contains("\"phone\":")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("phone")) {
                    title = dataJson.get("phone").toString();
                    text = ClientSingleton.getApplicationContext().getString(R.string.callback_mess);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (body.contains("\"subject\":") || body.contains("\"text\":") || body.contains("\"number\"") || body.contains("\"post\"")) {
            try {
                JSONObject dataJson = new JSONObject(body);
                if (dataJson.has("number"))
                    text = "sms: " + dataJson.getString("text");
                else if (dataJson.has("subject"))
                    text = dataJson.get("subject").toString();
                else if (dataJson.get("text") != null)
                    text = dataJson.get("text").toString();
                else if (dataJson.has("post"))
                    text = dataJson.getString("subject");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(title == null || title.isEmpty())
            title = ClientApplication.getClassSingleton().getString(R.string.app_name);

        if(!title.isEmpty() && !text.isEmpty()) {

            NotificationManager mNotificationManager = (NotificationManager) ClientApplication.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ClientApplication.getClassSingleton());

            ImageCache imageCache = ClientApplication.getImageCache();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Bitmap avatar = null;

                    // A session with its own avatar shows it rounded; a single-party session shows
                    // that party's rounded avatar; larger groups show the default group image.
                    if(sessionInfo.hasAvatar()) {
                        avatar = imageCache.getSessionInfoAvatar(sessionInfo);

                        if(avatar != null) {
                            notBuilder.setLargeIcon(imageCache.getRoundedBitmap(avatar));
                        } else
                            notBuilder.setLargeIcon(imageCache.getDefaultUserImage());
                    } else if(sessionInfo.getParties().size() == 1){
                        avatar = imageCache.getContactInfoAvatar(sessionInfo.getParties().get(0));

                        if(avatar != null) {
                            notBuilder.setLargeIcon(imageCache.getRoundedBitmap(avatar));
                        } else
                            notBuilder.setLargeIcon(imageCache.getDefaultUserImage());

                    } else {
                        notBuilder.setLargeIcon(imageCache.getDefaultGroupImage());
                    }
            }

            notBuilder.setSmallIcon(getLogo())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            // Tapping sends the CHAT_GO_TO_BOTTOM_LIST broadcast instead of opening an activity.
            Intent intent = new Intent(Constants.CHAT_GO_TO_BOTTOM_LIST);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notBuilder.setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            notBuilder.setAutoCancel(true);

            notBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);

                if(notificationChannel == null)
                    createNotificationChannel(ClientApplication.getClassSingleton());

                Log.e("notify", "notificationChannel =" + notificationChannel);

                notBuilder.setContentIntent(pendingIntent)
                        .setChannelId(STR_ONGOING_NOTIFICATION_ID);
                Notification notification = notBuilder.build();

                NotificationsUtils.removeSoundAndVibration(notification);

                Log.e("notify", "notification =" + notification);

                singleVibro(ClientApplication.getMyApplicationContext());

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);

            } else {
                notBuilder.setCategory("call")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL);

                Notification notification = notBuilder.build();

                Log.e("notify", "notification =" + notification);

                mNotificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Picks the small icon: the chat icon while more than one alert is queued, otherwise the color
     * logo when ClientListener.currentState is positive and the black one when it is not. The list
     * size is read without its lock.
     */
    public static int getLogo() {

        if(messages.size() > 1) {
            return R.drawable.chat;
        } else {

            boolean isActive = ClientListener.currentState > 0;
            Log.e("notify", "getLogo state =" + isActive);
            return isActive ? R.drawable.logo_m1_small_color : R.drawable.logo_m1_small_black;
        }
    }

    public static Notification onLockScreenLollipopView(boolean inbound)
    {
        return onLockScreenLollipopView(inbound, LineActions.getActiveLine());
    }

    /**
     * Builds, but does not post, the call notification; the caller must post it. The line comes
     * from the argument, then the static lineInfo, then the active line, and must be non-null
     * because toString is called on it.
     */
    public static Notification onLockScreenLollipopView(boolean inbound, LineInfo lineInfo)
    {

        LineInfo li = lineInfo != null ? lineInfo : NotificationsUtils.lineInfo != null ? NotificationsUtils.lineInfo : LineActions.getActiveLine();

        Context appContext = ClientSingleton.getApplicationContext();

        Intent dropCall = new Intent(CallConstants.ACTION_CALL_DROP).setClass(appContext, SipService.class);
        dropCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The drop intent is also the delete intent, so swiping the notification away sends the
        // drop action to SipService just as the dismiss button does.
        PendingIntent dropCallIntent =
                PendingIntent.getService(appContext, 710, dropCall, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

        String  contentTitle = ClientSingleton.getApplicationContext().getString(R.string.session_message1);

        builder.setSmallIcon(NotificationsUtils.getLogo())
                .setContentTitle(li.toString())
                .setContentText(contentTitle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory("call")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setAutoCancel(true)
                .setDeleteIntent(dropCallIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, ClientSingleton.getApplicationContext().getString(R.string.dismiss_call), dropCallIntent)
                .setShowWhen(false);

        if(inbound) {

            // Request codes 710 and 711 and the different actions keep the drop and answer
            // PendingIntents separate; FLAG_CANCEL_CURRENT replaces any earlier one of the same
            // kind.
            Intent answerIntent = new Intent(CallConstants.ACTION_CALL_ANSWER).setClass(appContext, SipService.class);
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent answerPendingIntent =
                    PendingIntent.getService(appContext, 711, answerIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.hangup_grey, ClientSingleton.getApplicationContext().getString(R.string.answer_call), answerPendingIntent);
        } else {
            // Outbound calls show no answer button, and the text changes to the connected message
            // followed by the line.
            builder.setContentText(ClientSingleton.getApplicationContext().getString(R.string.call_connected)  + " " + li.toString());
        }

        Notification notification = builder.build();

        removeSoundAndVibration(notification);

        miuiNotificationTrick(notification);

        NotificationManager mNotificationManager = (NotificationManager)ClientApplication.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);

        return notification;
    }

    /**
     * Loads a vendor-specific notification class by reflection, sets its customizedIcon field to
     * true and attaches it to the notification's extraNotification field. Where the class or
     * fields are absent, the exception is caught and the notification is left unchanged.
     */
    public static void miuiNotificationTrick(Notification notification){

        try {

            Class clazzMiuiNotification = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = clazzMiuiNotification.newInstance();


            Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
            field.setAccessible(true);
            field.set(miuiNotification, true);

            field = notification.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(notification, miuiNotification);

        } catch (Exception e) {
            e.printStackTrace();
            // Miui hacks don't work, ignore
        }
    }

    /**
     * Takes no lock itself; the burst paths call it while holding the messages lock.
     */
    private static void clearMessages() {
        if (!messages.isEmpty()) {
            messages.clear();
        }
    }

    /**
     * Holds the arguments of one queued makeNotifyMessage call until the burst timer posts the
     * newest one; the body is stored as message.
     */
    static class NotifyData {
        
        public String sender;
        public String message;
        public String title;
        public SessionInfo sessionInfo;
        public ContactInfo contactInfo;
        public boolean silent;
        public boolean isPushStarted;

        public NotifyData(String sender, String message, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
            this.sender = sender;
            this.title = title;
            this.message = message;
            this.sessionInfo = sessionInfo;
            this.contactInfo = contactInfo;
            this.isPushStarted = isPushStarted;
            this.silent = silent;
        }
    }

    /**
     * Gives one buzz unless the ringer is silent. On Android O and later it buzzes only when the
     * shared channel exists and reports that it should vibrate; below O, any non-silent ringer
     * mode buzzes.
     */
    private static void singleVibro(Context context) {
        AudioManager audio = (AudioManager) ClientApplication.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
            if(notificationChannel != null && notificationChannel.shouldVibrate())
                RingotelRingtoneService.singleVibro();
        } else
            RingotelRingtoneService.singleVibro();
    }
}

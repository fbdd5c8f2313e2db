/*
 * Serves as the library's central object: one instance is published statically, and both services
 * are started and bound from the application context. sipService is filled only when the binding
 * callback arrives, and cleared on disconnect, so every method that uses it checks for null first.
 * Context-style calls go straight to the application context, so they work whether or not a screen
 * exists. The audio routing pair setAudioSet and restoreAudioSet shares a saved mode, and the wake
 * locks are held in fields until their release methods clear them. Call-screen events are always
 * delivered on the main thread.
 */
package smile.android.api.client;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import smile.android.api.activity.MainActivity;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.video.VideoCall;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.audio.interfaces.VideoCallInterface;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.LineListener;
import smile.android.api.location.ContactLocation;
import smile.android.api.receivers.NetworkControlReceiver;
import smile.android.api.receivers.WifiStateReceiver;
import smile.android.api.services.AudioService;
import smile.android.api.services.SipService;
import smile.android.api.util.headset.bluetooth.BluetoothConnection;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.loaders.AvatarsLoaderQueue;
import smile.android.api.util.loaders.ContentLoaderQueue;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.ServiceManager;
import smile.cti.client.SessionInfo;
import smile.util.ResourceStore;

/**
 * The library's hub, made once by ClientApplication.onCreate. It is no Context: it hands context
 * calls on to the application, starts and binds SipService (whose connector it serves) and
 * AudioService, and keeps the call screens, audio routing, wake locks and the static flags the
 * call and chat code reads.
 */
public class ClientSingleton {

    public static String TAG = "ClientSingleton";
    public static String APPLICATION_NAME = "Mobile One";
    /**
     * Set by the constructor, so it is null until the instance exists.
     */
    public static String PackageName;
    /**
     * Derived in the constructor as the package name followed by APPLICATION_NAME.
     */
    public static String SHARED_PREFERENSES_LABLE;
    /**
     * A location message is this prefix followed by "lat,lng".
     */
    public static final String LOCATION_PREFIX = "geo:";

    public static int REGISTRATION_TYPE = 0;
    public static int SIP_CREDENTIAL_CONN = 0;
    /**
     * Echo path delay in ms for the echo canceller; the "AEC tail" property overrides it.
     */
    public static int echoCancelation = 0;

    public static boolean IS_PUSH_CALL = false;
    public static boolean IS_VIDEO_CHANNEL_VIEW = false;
    public static boolean IS_VIDEO_CHANNEL_SHOW = false;
    public static boolean IS_SMS_CODE_REQUESTED = false;
    public static boolean OUTGOINGCALL_SPEACKER_ON = false;
    public static boolean videoCallActivityVisible = false;
    public static boolean isGsmCallPresent = false;
    public static boolean isMainBroadcastRegistered = false;
    public static boolean registratioLostonExit = false;

    /**
     * Contacts read from the phone book by ContactBookPhones.
     */
    public static List<ContactInfo> phoneList = new ArrayList<>();

    /**
     * Assigned first thing in the constructor, so it is null only before the instance is made.
     */
    private static ClientSingleton classSingleton;
    /**
     * Static so that isMicrophoneMute can answer without an instance; setMicrophoneMute writes it
     * before telling the listeners.
     */
    private static boolean microphoneMute = false;
    /**
     * Static, unlike the CPU and Wi-Fi locks, so the static releaseWakelocks can free it along
     * with the proximity lock.
     */
    private static PowerManager.WakeLock screenWakeLock;
    private static PowerManager.WakeLock proximityWakeLock;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private SipService sipService;
    /**
     * Whatever setContext last stored; MainActivity.onDestroy sets it back to null when it is the
     * stored screen.
     */
    private PermissionRequestActivity context;
    private ClientListener clientListener;
    private LineListener lineListener;
    private final VideoCallInterface videoCall = new VideoCall();
    /**
     * The screens notifyAudioCallInterface addresses; addAudioCallInterface keeps out duplicates.
     */
    private final List<AudioCallInterface> audioCallInterfaces = new ArrayList<>();
    private final List<AudioLineListener> audioListeners = new ArrayList<>();
    /**
     * Keyed by the file's absolute path, so all listeners of one file share one executor.
     */
    private final Hashtable<String, MovieFileExecutor> movieFileExecutors = new Hashtable<>();
    private boolean bluetoothConnected = false;
    private boolean receiversRegistered = false;
    /**
     * -1 means nothing is saved. setAudioSet fills this and savedSpeakerphone, and restoreAudioSet
     * puts them back and resets this to -1.
     */
    private int savedAudioMode = -1;
    private boolean savedSpeakerphone;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
    private ContactLocation contactLocation;
    private List parsel;

    private final ServiceConnection sipServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the SipServiceBinder that SipService returns, or the cast fails.
            sipService = ((SipService.SipServiceBinder) service).getService();
            toLog(TAG, "SipService connected " + sipService);
            // The call screen is made once the service is there; it is the only AudioCallInterface
            // the library itself adds.
            if (ClientApplication.IS_RINGOTEL_CALL_ACTIVITY && audioCallInterfaces.isEmpty())
                sipService.addCallLayout();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Methods that check sipService do nothing until the service connects again.
            sipService = null;
        }
    };

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            toLog(TAG, "AudioService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            toLog(TAG, "AudioService disconnected");
        }
    };

    /**
     * Publishes this instance for getClassSingleton, then starts and binds both services.
     */
    public ClientSingleton() {
        // Published before the services start, so getClassSingleton already returns this instance
        // while the constructor is still running.
        classSingleton = this;
        Context app = getApplicationContext();
        PackageName = app.getPackageName();
        SHARED_PREFERENSES_LABLE = PackageName + APPLICATION_NAME;
        // Binding completes later on the main thread, so sipService is still null when the
        // constructor returns.
        startService(app, SipService.class, sipServiceConnection);
        startService(app, AudioService.class, audioServiceConnection);
    }

    private static void startService(Context app, Class<?> service, ServiceConnection connection) {
        Intent intent = new Intent(app, service);
        // Starting the service as well as binding it keeps the service running after an unbind;
        // BIND_AUTO_CREATE creates it if it is not up yet.
        app.startService(intent);
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static ClientSingleton getClassSingleton() {
        return classSingleton;
    }

    /**
     * Works before the instance exists, as soon as ClientApplication.onCreate has run.
     */
    public static Context getApplicationContext() {
        return ClientApplication.getMyApplicationContext();
    }

    public static ClientConnector getClientConnector() {
        // Static and delegated to SipService, so it may be null, which getBooleanProperty checks
        // for.
        return SipService.getClientConnector();
    }

    public SipService getSipService() {
        return sipService;
    }

    // ---- context pass-throughs ----

    public Resources getResources() {
        return getApplicationContext().getResources();
    }

    public AssetManager getAssets() {
        return getApplicationContext().getAssets();
    }

    public ContentResolver getContentResolver() {
        return getApplicationContext().getContentResolver();
    }

    public Object getSystemService(String name) {
        return getApplicationContext().getSystemService(name);
    }

    public Looper getMainLooper() {
        return getApplicationContext().getMainLooper();
    }

    public PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    public String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    public String getString(int id) {
        return getApplicationContext().getString(id);
    }

    public void sendBroadcast(Intent intent) {
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Brings the app's launcher screen to the front, from any thread.
     */
    public void startActivity() {
        // There is no launch intent when the package declares no launcher screen, and then nothing
        // happens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
            return;
        // NEW_TASK is required because the start comes from the application context;
        // REORDER_TO_FRONT brings a running instance of the screen forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getApplicationContext().startActivity(intent);
    }

    /**
     * The main screen while it lives, else null.
     */
    public PermissionRequestActivity getContext() {
        return context;
    }

    /**
     * The chat session with the user, made when there is none yet, ready for the sessions screen
     * that SWITCH_TO_SESSIONS opens.
     */
    public SessionInfo getContext(String userId) {
        SessionInfo sessionInfo = getContactSessionInfo(userId);
        ContactInfo contactInfo = getClientConnector().getContact(userId);
        // An existing one-to-one session wins. Otherwise the connector makes one for a known
        // contact, and an unknown user with no session gives null.
        return sessionInfo != null || contactInfo == null ? sessionInfo : getClientConnector().getSession(contactInfo);
    }

    public void setContext(MainActivity mainActivity) {
        this.context = mainActivity;
    }

    public boolean isActivityLoaded() {
        // A screen that is already finishing no longer counts as loaded.
        return context != null && !context.isFinishing();
    }

    // ---- client and line listeners ----

    public ClientListener initClientListener() {
        // Each call replaces the previous listener with a fresh one.
        clientListener = new ClientListener();
        return clientListener;
    }

    public ClientListener getClientListener() {
        return clientListener;
    }

    /**
     * One LineListener follows every line of the connector.
     */
    public void initLineInfoListeners(ClientConnector connector) {
        if (lineListener == null)
            lineListener = new LineListener();
        for (LineInfo lineInfo : connector.getLines()) {
            // Removing before adding means repeated calls leave exactly one registration per line.
            lineInfo.removeLineEventListener(lineListener);
            lineInfo.addLineEventListener(lineListener);
        }
    }

    public LineListener getLineListener() {
        return lineListener;
    }

    /**
     * Turns on the receivers SipService.onTaskRemoved turned off and registers the runtime ones
     * once: network and Wi-Fi changes, the avatar and content loader queues, Bluetooth.
     */
    public void initReceiversComponents() {
        Context app = getApplicationContext();
        // Re-enabling the manifest receivers runs on every call, before the one-time guard below.
        for (Class<?> receiver : new Class<?>[]{NetworkControlReceiver.class, WifiStateReceiver.class})
            getPackageManager().setComponentEnabledSetting(new ComponentName(app, receiver),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The check-and-set under the lock lets concurrent callers register the runtime receivers
        // only once per instance.
        synchronized (this) {
            if (receiversRegistered)
                return;
            receiversRegistered = true;
        }
        registerAppReceiver(new NetworkControlReceiver(), new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver(new WifiStateReceiver(), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        IntentFilter avatars = new IntentFilter(Constants.ADD_AVATAR_TO_LOAD);
        avatars.addAction(Constants.ADD_AVATAR_NEXT);
        registerAppReceiver(new AvatarsLoaderQueue(), avatars);
        IntentFilter contents = new IntentFilter(Constants.ADD_FILE_TO_LOAD);
        contents.addAction(Constants.ADD_FILE_NEXT);
        registerAppReceiver(new ContentLoaderQueue(), contents);
        isMainBroadcastRegistered = true;
        // A Bluetooth failure is only logged, so the receivers stay registered.
        try {
            BluetoothConnection.connectBluetooth();
        } catch (Exception e) {
            toLog(TAG, "connectBluetooth " + e);
        }
    }

    /**
     * The app's own broadcasts and the system's reach these receivers; other apps' do not.
     */
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out while the app's own
        // broadcasts and system broadcasts still arrive.
        ContextCompat.registerReceiver(getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Marks the client signed in and lets SipService broadcast REGISTERED_APP.
     */
    public void setIRegistered() {
        // Does nothing before SipService is bound.
        if (sipService == null)
            return;
        sipService.setIRegistered();
        sipService.broadcastisregistred();
    }

    public static boolean isRegistered() {
        return ClientListener.isInitiatedOk;
    }

    /**
     * Throws what the server answers for a wrong login or password.
     */
    public boolean signIn(String login, String password) throws Exception {
        // Returns true only when signIn throws nothing; the password goes over as a char array.
        getClientConnector().signIn(login, password.toCharArray(), null, false);
        return true;
    }

    // ---- logging ----

    public static void toLog(String TAG, String txt) {
        ResourceStore.toLog(TAG + " : " + txt);
    }

    public static void errorToLog(Exception e) {
        ClientApplication.errorToLog(e);
    }

    /**
     * An error goes into the log file; a user's report opens the share sheet with the log file
     * and the text.
     */
    public static void sendLogFile(boolean isError, String text) {
        toLog(TAG, (isError ? "ERROR " : "REPORT ") + text);
        // An error ends here, after it is logged; only a report goes on to the share sheet.
        if (isError)
            return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, APPLICATION_NAME + " log");
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ResourceStore.LOG_FILE));
        Intent chooser = Intent.createChooser(send, APPLICATION_NAME);
        // NEW_TASK is required because the chooser starts from the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(chooser);
    }

    /**
     * Shown on the main thread, whichever thread calls.
     */
    public static void showAlert(final Context context, final String message, final String title) {
        // The dialog is built only when the posted task runs, so the context passed must still be
        // usable at that time.
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    // ---- properties ----

    /**
     * The connector's value, or SipService's default for a key that is not set.
     */
    public static Boolean getBooleanProperty(String key) {
        // The connector's own value is used only when it is a Boolean. A missing key, a
        // non-Boolean value or a missing connector all fall back to SipService's default.
        Object value = getClientConnector() != null ? getClientConnector().getProperty(key) : null;
        if (value instanceof Boolean)
            return (Boolean) value;
        return SipService.getDefaultProperty(key);
    }

    public static void setProperty(String key, Object value) throws Exception {
        getClientConnector().setProperty(key, value);
    }

    // ---- formatting ----

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made for each call because that class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String getDateString(long time) {
        return format("dd.MM.yyyy HH:mm", time);
    }

    public static String getDateHString(long time) {
        return format("HH:mm", time);
    }

    /**
     * Today's time, this year's day and month, or the full date.
     */
    public String getDateWithMonthString(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Checks the year first, then the day of the year. A time from last year gives
        // "dd.MM.yyyy", an earlier day of this year gives "d MMM", and today gives "HH:mm".
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR))
            return format("dd.MM.yyyy", time);
        if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR))
            return format("d MMM", time);
        return format("HH:mm", time);
    }

    /**
     * A span of ms as [days d ]hh:mm:ss.
     */
    public static String getLifeTimeString(long ms) {
        // Negative spans count as 0. For example, 90061000 ms gives s = 90061, hours 25 % 24 = 1,
        // minutes 1, seconds 1, so the result is "1d 01:01:01".
        long s = Math.max(ms, 0) / 1000;
        String hms = String.format(Locale.US, "%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
        return s >= 86400 ? (s / 86400) + "d " + hms : hms;
    }

    /**
     * A play length of ms as [h:]m:ss.
     */
    public static String getDuration(long ms) {
        // For example, 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; hours appear only
        // from 3600 s on.
        long s = Math.max(ms, 0) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String getTimeString(int ms) {
        return getDuration(ms);
    }

    public static double roundTwoDecimals(double d) {
        // Scales by 100, rounds to the nearest whole number, then scales back, so 1.234 becomes
        // 123 and then 1.23.
        return Math.round(d * 100) / 100.0;
    }

    /**
     * Metres below 1 km, else kilometres with one decimal.
     */
    public static String formatDist(float meters) {
        // Kilometres use the default locale's decimal separator, so 1500 gives "1.5 km" or "1,5
        // km".
        return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }

    /**
     * The view and every view below it.
     */
    public ArrayList<View> getAllChildren(View v) {
        ArrayList<View> result = new ArrayList<>();
        // Depth-first, with each parent listed before its children.
        result.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                result.addAll(getAllChildren(group.getChildAt(i)));
        }
        return result;
    }

    /**
     * The height the view takes at its current width.
     */
    public int getItemHeight(View view) {
        // A view not yet laid out has width 0, so the screen width is used instead. Measuring with
        // an exact width and an unspecified height gives the height the content wants.
        int width = view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    // ---- audio routing ----

    private static AudioManager getAudioManager() {
        return (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isSpeackerphoneOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    public boolean isSpeakerphoneOn() {
        return isSpeackerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
        // Iterates over a copy, so a listener can remove itself during the callback.
        for (AudioLineListener listener : new ArrayList<>(audioListeners))
            listener.setSpeakerphoneOn(on);
    }

    public static boolean isMicrophoneMute() {
        return microphoneMute;
    }

    /**
     * CaptureDevice drops the microphone's frames while muted.
     */
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
        for (AudioLineListener listener : new ArrayList<>(audioListeners))
            listener.setMicrophoneMute(mute);
    }

    public void addAudioListener(AudioLineListener listener) {
        if (!audioListeners.contains(listener))
            audioListeners.add(listener);
    }

    public void removeAudioListener(AudioLineListener listener) {
        audioListeners.remove(listener);
    }

    /**
     * Puts the audio in call mode (saving the mode before it once), on the speaker or not; a
     * Bluetooth headset gets the call over SCO.
     */
    public void setAudioSet(boolean speaker) {
        AudioManager am = getAudioManager();
        // Saved only while nothing is saved, so a second setAudioSet during a call does not
        // overwrite the saved mode with the in-call mode.
        if (savedAudioMode == -1) {
            savedAudioMode = am.getMode();
            savedSpeakerphone = am.isSpeakerphoneOn();
        }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // bluetoothConnected comes only from setBluetoothConnected; this method does not check the
        // headset itself.
        if (bluetoothConnected) {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        }
        // A connected Bluetooth headset keeps the speaker off even when speaker is true.
        setSpeakerphoneOn(speaker && !bluetoothConnected);
    }

    /**
     * Back to the mode and speaker setAudioSet found, the microphone unmuted.
     */
    public void restoreAudioSet() {
        AudioManager am = getAudioManager();
        // SCO is stopped whenever it is on, whoever turned it on.
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
        // The mode and speaker are restored only when setAudioSet saved them. The reset to -1 lets
        // the next call save afresh.
        if (savedAudioMode != -1) {
            am.setMode(savedAudioMode);
            setSpeakerphoneOn(savedSpeakerphone);
            savedAudioMode = -1;
        }
        // Mute is cleared on every restore, even with nothing saved.
        setMicrophoneMute(false);
    }

    public void setBluetoothConnected(boolean connected) {
        bluetoothConnected = connected;
    }

    public boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    public boolean isHeadsetConnected() {
        return getAudioManager().isWiredHeadsetOn();
    }

    // ---- wake locks, proximity, device state ----

    private static PowerManager getPowerManager() {
        return (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    private static PowerManager.WakeLock release(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld())
            lock.release();
        // Always returns null, so callers write lock = release(lock) and the field is cleared in
        // one step.
        return null;
    }

    /**
     * Keeps the CPU (and, with the "wifipolicy" property, Wi-Fi) up for a call; a ringing call
     * also turns the screen on.
     */
    @SuppressWarnings("deprecation")
    public void lockCPUAwake(boolean ringing) {
        if (cpuWakeLock == null) {
            cpuWakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PackageName + ":call");
            // Not reference-counted, so one release frees it however many times lockCPUAwake
            // acquired it; acquire has no timeout.
            cpuWakeLock.setReferenceCounted(false);
        }
        cpuWakeLock.acquire();
        // The screen lock is made only once, until releaseWakelocks clears the field.
        if (ringing && screenWakeLock == null) {
            screenWakeLock = getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, PackageName + ":ring");
            screenWakeLock.acquire();
        }
        // The Wi-Fi lock is taken only while none is held in the field; makeWifiOff releases it.
        if (getBooleanProperty("wifipolicy") && wifiLock == null) {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, PackageName + ":call");
            wifiLock.acquire();
        }
    }

    public void unlockCPU() {
        cpuWakeLock = release(cpuWakeLock);
    }

    public void makeWifiOff() {
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        wifiLock = null;
    }

    public static void releaseWakelocks() {
        screenWakeLock = release(screenWakeLock);
        proximityWakeLock = release(proximityWakeLock);
    }

    /**
     * While a call is connected the proximity sensor turns the screen off at the ear.
     */
    public void sensorListenerRegistration(boolean on) {
        if (!on) {
            proximityWakeLock = release(proximityWakeLock);
            return;
        }
        PowerManager pm = getPowerManager();
        // Devices without proximity wake lock support get no lock, and turning it on does nothing
        // there.
        if (proximityWakeLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, PackageName + ":proximity");
            proximityWakeLock.acquire();
        }
    }

    public static int getPhoneType() {
        return ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
    }

    public static boolean isMobileDataEnabled() {
        try {
            // Any exception, for example from a missing permission, counts as data off.
            return ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDeviceLockedAndSecure() {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked() && km.isKeyguardSecure();
    }

    /**
     * The screen is off.
     */
    public static boolean isDeviceInBackground() {
        // isInteractive is false while the screen is off.
        return !getPowerManager().isInteractive();
    }

    /**
     * No activity of the app is on screen.
     */
    public boolean isAppInBackground() {
        // Foreground.currentResumedActivity is null while none of the app's screens is resumed.
        return Foreground.currentResumedActivity == null;
    }

    // ---- call screens ----

    public void addAudioCallInterface(AudioCallInterface audioCallInterface) {
        if (!audioCallInterfaces.contains(audioCallInterface))
            audioCallInterfaces.add(audioCallInterface);
    }

    /**
     * Hands a CallConstants.GOT_* action for the line to every call screen, on the main thread.
     */
    public void notifyAudioCallInterface(final String action, final LineInfo lineInfo) {
        // Calls from other threads are re-posted to the main looper, so the screens are always
        // called there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> notifyAudioCallInterface(action, lineInfo));
            return;
        }
        toLog(TAG, "notifyAudioCallInterface " + action + " " + lineInfo);
        for (AudioCallInterface screen : new ArrayList<>(audioCallInterfaces)) {
            // Each screen gets at most one call per action. An unknown action is ignored, and
            // GOT_CREATE_SESSION is skipped when the line has no contacts.
            if (CallConstants.GOT_INCOMING_CALL.equals(action) || CallConstants.GOT_OUTGOING_CALL.equals(action))
                screen.hasCall(lineInfo);
            else if (CallConstants.GOT_CONNECT_CALL.equals(action) || CallConstants.GOT_ON_CONFERENCE.equals(action))
                screen.connectCall(lineInfo);
            else if (CallConstants.GOT_DISCONNECT_CALL.equals(action))
                screen.disconnectCall(lineInfo);
            else if (CallConstants.GOT_ON_HOLD.equals(action))
                screen.callOnHold(lineInfo);
            else if (CallConstants.GOT_SHOW_SCREEN.equals(action))
                screen.showCallWindow();
            else if (CallConstants.GOT_HIDE_SCREEN.equals(action) || CallConstants.GOT_FINISH_SCREEN.equals(action))
                screen.hideCallWindow();
            else if (CallConstants.GOT_VIDEO_CALL.equals(action))
                screen.showVideoCallWindow();
            else if (CallConstants.GOT_CREATE_SESSION.equals(action) && !lineInfo.getContacts().isEmpty())
                screen.createSession(lineInfo.getContacts().iterator().next());
        }
    }

    public void addVideoCallLayout(ContactInfo contactInfo, boolean isOriginated) {
        videoCall.addVideoCallLayout(contactInfo, isOriginated);
    }

    public void removeVideoCallLayout(int lineHash) {
        videoCall.removeVideoCallLayout(lineHash);
    }

    // ---- contacts and sessions ----

    public List<ContactInfo> getContacts() {
        return getClientConnector().getContacts();
    }

    /**
     * The server's contacts and those read from the phone book.
     */
    public List<ContactInfo> getAllContacts() {
        // Server contacts come first. A phone book entry is added only when no equal contact is
        // already in the list; contains compares with equals.
        List<ContactInfo> all = new ArrayList<>(getContacts());
        for (ContactInfo contactInfo : phoneList)
            if (!all.contains(contactInfo))
                all.add(contactInfo);
        return all;
    }

    /**
     * The one-to-one session with the user, or null.
     */
    public SessionInfo getContactSessionInfo(String userId) {
        for (SessionInfo sessionInfo : getClientConnector().getSessions()) {
            List<ContactInfo> parties = sessionInfo.getParties();
            // Matches only a non-group session with exactly one party whose user id equals userId;
            // a null userId never matches.
            if (!sessionInfo.isGroup() && parties.size() == 1 && userId != null && userId.equals(parties.get(0).getUserID()))
                return sessionInfo;
        }
        return null;
    }

    private static int partyStatus(SessionInfo sessionInfo) {
        List<ContactInfo> parties = sessionInfo.getParties();
        // Integer.MIN_VALUE marks a session without exactly one party, so none of the status
        // checks below match it.
        return parties.size() == 1 ? parties.get(0).getStatus() : Integer.MIN_VALUE;
    }

    public boolean isContactApproved(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.getStatus() == ContactInfo.STATUS_APPROVED;
    }

    /**
     * A user of the service with no request or approval between us yet (one to add: the profile
     * opens in accept mode), which callers tell apart from an approved contact.
     */
    public boolean ifContactMember(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.isUser() && contactInfo.getStatus() == ContactInfo.STATUS_NOTAUTH;
    }

    public boolean ifContactBlocked(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.getStatus() == ContactInfo.STATUS_DISABLED;
    }

    public boolean ifContactBlocked(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == ContactInfo.STATUS_DISABLED;
    }

    /**
     * A user of the service who turned the request down (status -1; a number that is no user has
     * it too, as a contact made for an outside call).
     */
    public boolean ifContactWasBlocked(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.isUser() && contactInfo.getStatus() == -1;
    }

    public boolean ifContactRequested(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == ContactInfo.STATUS_REQUESTED;
    }

    public boolean ifContactWaitAuth(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == ContactInfo.STATUS_WAITING;
    }

    public boolean ifContactIsNotAuth(SessionInfo sessionInfo) {
        int status = partyStatus(sessionInfo);
        // The sentinel is excluded explicitly, because Integer.MIN_VALUE would pass the <= test.
        return status != Integer.MIN_VALUE && status <= ContactInfo.STATUS_NOTAUTH;
    }

    public boolean ifExternalSession(SessionInfo sessionInfo) {
        return sessionInfo.isExternal();
    }

    /**
     * A group the user was removed from, left, or that was deleted.
     */
    public boolean ifGroupSessionRemoved(SessionInfo sessionInfo) {
        int status = sessionInfo.getStatus();
        // Any status from SESSION_STATUS_REMOVED upward counts, except SESSION_STATUS_NOTAUTH, and
        // only for group sessions.
        return status >= SessionInfo.SESSION_STATUS_REMOVED && status != SessionInfo.SESSION_STATUS_NOTAUTH && sessionInfo.isGroup();
    }

    public ContactInfo getOriginator(String senderId) {
        return getClientConnector().getContactInfo(senderId);
    }

    /**
     * The contact's name for an id, or the id itself.
     */
    public String getName(String id) {
        ContactInfo contactInfo = getClientConnector().getContactInfo(id);
        return contactInfo != null ? contactInfo.toString() : id;
    }

    public void noDisturb(SessionInfo sessionInfo, boolean on) {
        try {
            // A failure is logged, not thrown to the caller.
            getClientConnector().setSessionProperty(sessionInfo, SessionInfo.NODISTURB, on);
        } catch (Exception e) {
            errorToLog(e);
        }
    }

    public void switchAutoanswer(boolean on) throws Exception {
        setProperty("Autoanswer", on);
    }

    /**
     * The daily auto-answer window as times of day, in ServiceManager's numeric form (the time of
     * day as DAYTIME_FORMAT parses it); -1 clears it. Off goes first when set, On first when
     * cleared: ServiceManager checks the window as each is set, and an On with no Off fails there.
     */
    public void setAtoanswerSwitcher(long on, long off) throws Exception {
        if (on < 0) setProperty("Autoanswer On", null);
        setProperty("Autoanswer Off", off < 0 ? null : timeOfDay(off));
        if (on >= 0) setProperty("Autoanswer On", timeOfDay(on));
    }

    private static Long timeOfDay(long time) throws Exception {
        // Formatting and then parsing with the same pattern drops every field DAYTIME_FORMAT does
        // not hold. Two moments with the same time of day therefore give the same value.
        return ServiceManager.DAYTIME_FORMAT.parse(ServiceManager.DAYTIME_FORMAT.format(new Date(time))).getTime();
    }

    public void setParsel(List list) {
        parsel = list;
    }

    public List getParsel() {
        return parsel;
    }

    /**
     * Shares a message's text, or its file once loaded.
     */
    public void shareIntentSpecificApps(MessageInfo messageInfo) {
        if (messageInfo instanceof FileInfo) {
            try {
                File file = getClientConnector().getFile((FileInfo) messageInfo);
                // When the file is not there, or loading it throws, the message's text content is
                // shared instead.
                if (file != null) {
                    shareIntentSpecificApps(file, messageInfo.getContent());
                    return;
                }
            } catch (Exception e) {
                errorToLog(e);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, messageInfo.getContent());
        share(send, APPLICATION_NAME);
    }

    public void shareIntentSpecificApps(File file, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send.setType(type != null ? type : "*/*");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        share(send, title);
    }

    private void share(Intent send, String title) {
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(chooser);
    }

    // ---- images ----

    public ImageCache getImageCache() {
        return ClientApplication.getImageCache();
    }

    public void startMovieFileExecutor(File file, FrameListener listener) {
        MovieFileExecutor executor = movieFileExecutors.get(file.getAbsolutePath());
        // Made on the first request for a path; later requests for that path only add their
        // listener to it.
        if (executor == null) {
            executor = new MovieFileExecutor();
            executor.setFile(file);
            movieFileExecutors.put(file.getAbsolutePath(), executor);
        }
        executor.addFrameListener(listener);
    }

    public boolean isMovieFileExecutorStarted(File file, FrameListener listener) {
        MovieFileExecutor executor = movieFileExecutors.get(file.getAbsolutePath());
        return executor != null && executor.isStarted() && executor.hasFrameListener(listener);
    }

    public void stopMovieFileExecutor(File file, FrameListener listener) {
        MovieFileExecutor executor = movieFileExecutors.get(file.getAbsolutePath());
        if (executor == null)
            return;
        executor.removeFrameListener(listener);
        // The executor leaves the map once its last listener is removed, so the next start for
        // that file makes a new one.
        if (executor.getFrameListenersSize() == 0)
            movieFileExecutors.remove(file.getAbsolutePath());
    }

    public void stopMovieFileExecutors() {
        // Clears every executor's listeners, then forgets all of them.
        for (MovieFileExecutor executor : movieFileExecutors.values())
            executor.clearFrameListener();
        movieFileExecutors.clear();
    }

    // ---- location ----

    public ContactLocation getContactLocation() {
        if (contactLocation == null)
            contactLocation = new ContactLocation(context != null ? context : getApplicationContext());
        return contactLocation;
    }

    public void startLocationService() {
        getContactLocation().startLocationService();
    }

    // ---- live TV ----

    /**
     * Who sees the camera, as the "terminalType" property LiveTvActivity reads back: 1 nobody
     * else, 2 the chosen list, 3 everybody.
     */
    public void setChannelTransmit(int mode) throws Exception {
        setProperty("terminalType", mode);
    }

    public void startVideoChannelTransmit() {
        // Does nothing while SipService is not bound, and the same holds for stopping.
        if (sipService != null)
            sipService.startVideoChannelTransmit();
    }

    public void stopVideoChannelTransmit() {
        if (sipService != null)
            sipService.stopVideoChannelTransmit();
    }
}

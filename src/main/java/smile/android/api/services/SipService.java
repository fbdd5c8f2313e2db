/*
 * An Android service that creates one shared ClientConnector, configures it, signs it in on a
 * background HandlerThread and broadcasts whether the app is registered. onCreate starts the
 * thread and queues one message, and ServiceHandler turns that message into createConnector.
 * createConnector runs setUpConnector, then connection, then sends the result intent. The
 * connector is static, so service instances and outside callers share it through
 * getClientConnector. Other entry points reuse it: onStartCommand acts on call-notification
 * intents and dials numbers, broadcastisregistred re-announces the last result, and the directory
 * methods push storage paths into it. onDestroy sends a restart broadcast unless isExit was set.
 */
package smile.android.api.services;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import smile.android.api.audio.call.layouts.CallLayoutAlert;
import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.LineActions;
import smile.android.api.receivers.NetworkControlReceiver;
import smile.android.api.receivers.WifiStateReceiver;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.headset.MediaButtonIntentReceiver;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.video.livetv.VideoChannelTransmitter;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

import static smile.android.api.client.ClientSingleton.toLog;

/**
 * This class is used to make a service for sip registration
 */
public class SipService extends Service {

    public static String MOBILE_ONE_TRUNK = "Mobile One";
    /**
     * Static and shared across instances; broadcastisregistred sets it to true the first time it
     * broadcasts, and nothing here resets it.
     */
    public static boolean sendRegistrationBroadcast = false;
    /**
     * Set to true by setDirs and back to false by refreshDirrectiries; checkDirectories and
     * setCreatedDirs read it so that paths are not pushed into the connector again.
     */
    public static boolean isDirectoriesCreated = false;

    /**
     * Created at most once, by the first setUpConnector call that finds it null; later calls and
     * later service instances reuse it and skip the whole configuration block.
     */
    private static ClientConnector clientConnector;

    private VideoChannelTransmitter videoChannelTransmitter;

    /**
     * Replaced by hashCode() in onCreate and only copied into arg1 of the first handler message,
     * which handleMessage does not read.
     */
    private int startId = 100198;

    /**
     * setUpConnector appends the app's version name to this tag, but only in the call that creates
     * the connector.
     */
    private String TAG = "SipService_";

    private List<MessageInfo> messages = new ArrayList<MessageInfo>();

    private ServiceHandler mServiceHandler;

    /**
     * When this is still false at onDestroy, a restart broadcast is sent; set it to true before
     * the service stops to suppress that.
     */
    public boolean isExit = false;

    private Looper mServiceLooper;

    private final IBinder binder = new SipServiceBinder();

    /**
     * True only while createConnector runs; broadcastisregistred does nothing during that window,
     * so createConnector's own broadcast is the only one sent.
     */
    private boolean isConnectionToServer = false;

    /**
     * -1 until connection() runs, then 1, 3, 5 or whatever clientConnector.init returns;
     * setIRegistered forces 3.
     */
    private int iRegistered = -1;

    private static boolean isForeground;


    @Override
    public void onCreate() {

        // Guards against a second setup on the same instance: one thread and one connect message
        // per service object.
        if (mServiceLooper != null)
            return;

        toLog(TAG, "TIME CONTROL SipService onCreate 0");

        startId = hashCode();

        // Background-priority thread, so connecting and signing in never run on the main thread.
        HandlerThread thread = new HandlerThread(
                getPackageName() + ".SipStackService",
                Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        toLog(TAG, "SipStackService onCreated mServiceHandler=" + mServiceHandler);
        toLog(TAG, "---------------------------------------" + System.currentTimeMillis() + ": onStartCommand startId: " + startId);

        // The queue is FIFO, so this connect message runs before anything posted to
        // mServiceHandler later, such as the dial Runnable from onStartCommand.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        toLog(TAG, "TIME CONTROL SipService onCreate 1");
    }


    /**
     * Tears down in order: the connector gets onExit(false) first, then the restart broadcast goes
     * out if needed, and finally the looper quits, which drops any message still pending on it.
     */
    @Override
    public void onDestroy() {
        // Handle application closure
        onExit();

        toLog(TAG, "onDestroy");

        if(!isExit){
            toLog(TAG, "send SensorRestarterBroadcastReceiver");
            Intent restartIntent = new Intent(ClientApplication.getMyApplicationContext().getPackageName() + ".SensorRestarterBroadcastReceiver");
            // setPackage limits delivery of the restart broadcast to receivers inside this app.
            restartIntent.setPackage(getPackageName());
            sendBroadcast(restartIntent);
        }

        if (mServiceLooper != null)
            mServiceLooper.quit();

        super.onDestroy();
    }


    /**
     * The answer and drop branches call the static connector without a null check, so they depend
     * on setUpConnector having already run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        toLog(TAG, "Service onStartCommand clientConnector=" + clientConnector);

        // The call notification's answer and drop actions act on the ringing or the active line.
        if (intent != null && CallConstants.ACTION_CALL_ANSWER.equals(intent.getAction()) && LineActions.getCallingLine() != null)
            clientConnector.answerCall(LineActions.getCallingLine(), false);
        else if (intent != null && CallConstants.ACTION_CALL_DROP.equals(intent.getAction()) && LineActions.getActiveLine() != null)
            clientConnector.dropCall(LineActions.getActiveLine());
        // A number handed over by SensorRestarterBroadcastReceiver is dialled on the handler
        // thread, after the connector's setup queued by onCreate.
        String number = intent != null ? intent.getStringExtra("number") : null;
        // The lambda checks for null again because setUpConnector may have thrown on the handler
        // thread, leaving no connector; in that case the number is skipped.
        if (number != null)
            mServiceHandler.post(() -> {
                if (clientConnector != null)
                    clientConnector.makeCall(number);
            });

        // If we get killed, after returning from here, do not restart
        return START_NOT_STICKY;
    }


    private void onExit(){
        if (clientConnector != null)
            clientConnector.onExit(false);
    }


    /**
     * Local binding only: the returned binder's getService hands back this instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {

        return binder;
    }


    /**
     * Null until the first setUpConnector call creates the connector.
     */
    public static ClientConnector getClientConnector() {
        return clientConnector;
    }


    /**
     * Disables three manifest receivers with DONT_KILL_APP, so the process keeps running when the
     * task is swiped away; each setting is read back and logged.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        toLog(this.toString(), "onTaskRemoved");

        ComponentName receiver = new ComponentName(ClientSingleton.getApplicationContext(), NetworkControlReceiver.class);
        this.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        int state = this.getPackageManager().getComponentEnabledSetting(receiver);
        toLog(TAG, receiver + " state: " + (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));

        receiver = new ComponentName(ClientSingleton.getApplicationContext(), WifiStateReceiver.class);
        this.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        state = this.getPackageManager().getComponentEnabledSetting(receiver);
        toLog(TAG, receiver + " state: " + (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));

        // Failures for the media-button receiver are swallowed so they cannot stop the method; the
        // two earlier receivers have no such guard.
        try {
            receiver = new ComponentName(ClientSingleton.getApplicationContext(), MediaButtonIntentReceiver.class);
            this.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            state = this.getPackageManager().getComponentEnabledSetting(receiver);
            toLog(TAG, receiver + " state: " + (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));
        }catch (Exception e){
        }
    }


    /**
     * Re-announces the stored registration result; it acts only after connection() has set
     * iRegistered and while no createConnector is in progress. Example: iRegistered = 3 sends
     * REGISTERED_APP with mode 3, schedules a contact-book load if both contact permissions are
     * granted, then pushes directories; iRegistered = 1 sends NOT_REGISTERED_APP and still pushes
     * directories.
     */
    public void broadcastisregistred() {

        if ((this.iRegistered != -1) && (!this.isConnectionToServer)) {

            if (!sendRegistrationBroadcast)
                sendRegistrationBroadcast = true;

            toLog(TAG, "sendRegistrationBroadcast=" + sendRegistrationBroadcast + " iRegistered=" + iRegistered);

            Intent intent;
            // As in createConnector, 0, 1 and 5 map to NOT_REGISTERED_APP; every other value maps
            // to REGISTERED_APP. Receivers get the raw value under "mode".
            boolean isNotRegister = isNotRegister(this.iRegistered);
            if (isNotRegister)
                intent = new Intent(IntentConstants.NOT_REGISTERED_APP);
            else
                intent = new Intent(IntentConstants.REGISTERED_APP);

            intent.putExtra("mode", this.iRegistered);

            ClientApplication.getClassSingleton().sendBroadcast(intent);

            if (!isNotRegister && checkLoadContactBookPermission())
                Utils.getTimer().schedule(new LoadContactBook(), 0);

            // setDirs dereferences the connector, so this path needs it to exist.
            setDirs();
        }
    }


    /**
     * Everything inside the null check runs only on the call that creates the connector. The
     * receiver-component setup and the address and port reads at the end run on every call.
     * Exceptions propagate to createConnector, which treats them as result 0.
     */
    public void setUpConnector() throws Exception {

        toLog(TAG, "TIME CONTROL createConnector1 0");

        String packageName = getPackageName();

        toLog(TAG,"---------------------------------------" + System.currentTimeMillis() + ": init");
        toLog(TAG,"---------------------------------------" + System.currentTimeMillis() + ": Empty ");

        if (clientConnector == null) {

            PackageManager packageManager = getPackageManager();
            if (null != packageManager) {
                String versionName = "";
                try {
                    PackageInfo info = packageManager.
                            getPackageInfo(this.getPackageName(), 0);
                    versionName = String.valueOf(info.versionName);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // If the package lookup fails, versionName stays empty and the tag is unchanged; a
                // null info.versionName becomes the text "null" through String.valueOf.
                TAG += versionName;
            }
            toLog(TAG,"---------------------------------------" + System.currentTimeMillis() + "sipServiceConnection" + getPackageName());

            ClientSingleton.SHARED_PREFERENSES_LABLE = getApplicationContext().getPackageName() + "Mobile One";

            toLog(TAG,System.currentTimeMillis() + ": onCreate");

            ContextWrapper cw = new ContextWrapper(ClientApplication.getClassSingleton());
            String confPath = cw.getFilesDir().getPath();
            // user.home now points at the app's files directory, and the sounds directory set
            // further down is derived from it as that path plus "/sounds/".
            System.setProperty("user.home", cw.getFilesDir() + "");
            ResourceStore.LOG_FILE = new File(confPath, "log.txt");

            toLog(TAG,"osname=" + System.getProperty("os.name").toLowerCase());
            toLog(TAG,"user.home=" + System.getProperty("user.home") + " user.dir=" + System.getProperty("user.dir") +
                    " obj=" + System.getProperty("user.home.obj"));

            String app_dir = "";
            String app_path = ClientApplication.getClassSingleton().getPackageCodePath();
            // Keeps the directory of the APK path: a code path ending in "/base.apk" gives the
            // path without that last segment.
            if (app_path != null && app_path.endsWith(".apk"))
                app_dir = app_path.substring(0, app_path.lastIndexOf("/"));

            // Drops a trailing ".ivie" segment: "com.app.ivie" becomes "com.app", which is also
            // the name passed to ClientConnector.getInstance below.
            if (packageName.endsWith(".ivie"))
                packageName = packageName.substring(0, (packageName.lastIndexOf(".")));
            toLog(TAG,"PackageName : " + packageName);

            System.setProperty("PackageName", packageName + ".MobileApplication");
            toLog(TAG,"user.dir=" + System.getProperty("PackageName"));

            toLog(TAG,"Service createClientConnector ");

            clientConnector = ClientConnector.getInstance("Mobile One", packageName);

            // Runs on the thread pool, so listener setup can overlap with the rest of this
            // configuration.
            Runnable r = () -> ClientSingleton.getClassSingleton().initLineInfoListeners(clientConnector);
            ThreadPoolManager.getInstance().execute(r);

            toLog(TAG,"------------------------------------Service createClientConnector created--------------------------------");

            // The client listener and the first directory check are set up only when the singleton
            // has no listener yet.
            if (ClientSingleton.getClassSingleton().getClientListener() == null) {

                clientConnector.setClientEventListener(ClientSingleton.getClassSingleton().initClientListener());
                checkDirectories();
            }

            String terminalId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.e(TAG, "setTerminalId=" + terminalId);

            clientConnector.setTerminalId(terminalId);

            String model = android.os.Build.MODEL;
            // Prefixes the manufacturer unless the model already starts with it: manufacturer
            // "Maker" and model "M1" give "Maker M1", so on release 13 deviceModel is "Android 13
            // Maker M1".
            if (!model.startsWith(android.os.Build.MANUFACTURER))
                model = android.os.Build.MANUFACTURER + " " + model;

            String deviceModel = "Android " + android.os.Build.VERSION.RELEASE + " " + model;
            toLog(TAG,"model=" + deviceModel + "\nAndroid " + android.os.Build.VERSION.RELEASE);

            toLog(TAG,"getLanguage : " + Locale.getDefault().getLanguage());
            toLog(TAG,"getDisplayLanguage : " + Locale.getDefault().getDisplayLanguage());

            toLog(TAG,"Service createClientConnector clientConnector model=" + deviceModel + "\ncreated : " + clientConnector
                    + "\nLOCAL_COPY=" + clientConnector.getProperty("localcopy")
                    + "\nAUTOLOAD_MEDIA=" + clientConnector.getProperty("autoloadmedia"));

            String display = deviceModel;
            clientConnector.setDeviceInfo(display);

            clientConnector.setSystemSoundsDir(System.getProperty("user.home") + "/sounds/");

            // Each media property defaults to true only when it is absent; if reading either one
            // throws, both are forced to true.
            try {
                if (clientConnector.getProperty("autoloadmedia") == null)
                    clientConnector.setProperty("autoloadmedia", true);

                if (clientConnector.getProperty("localcopy") == null)
                    clientConnector.setProperty("localcopy", true);

            } catch (Exception e) {
                clientConnector.setProperty("autoloadmedia", true);
                clientConnector.setProperty("localcopy", true);
            }

            //log the client version
            PackageManager pm = ClientSingleton.getClassSingleton().getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(ClientSingleton.getClassSingleton().getPackageName(), 0);
                toLog(TAG,"Service version = " + info.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                // nothing bad happens here
            }

            toLog(TAG, "TIME CONTROL createConnector1 0_0 address: cti-server.example:443");

            clientConnector.setServerAddress("cti-server.example:443");
            clientConnector.setProperty("serviceTrunkName", "Mobile One");
            clientConnector.setProperty("livetvcamera", "Default_android_camera");
        }

        // Runs on every call, including when the connector already existed.
        Runnable sendBroadcast = () -> ClientSingleton.getClassSingleton().initReceiversComponents();

        ThreadPoolManager.getInstance().execute(sendBroadcast);

        // Both values are read only for the log line below; the connector's address was set above.
        String address = ClientSettings.getDecryptParameter("keyAddress", "cti-server.example");
        String port = ClientSettings.getDecryptParameter("keyPort", "443");

        toLog(TAG, "TIME CONTROL createConnector1 0 address: " + address + ":" + port);
    }


    /**
     * Runs on the handler thread. It sets the flag that mutes broadcastisregistred, connects,
     * broadcasts the result under KEY_REGISTRATION_RESULT and clears the flag at the end.
     */
    private void createConnector(){
        this.isConnectionToServer = true;

        int result = 0;
        try{
            setUpConnector();
            result = connection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        toLog(TAG, "TIME CONTROL createConnector created with result=" + result);

        String resultIntent;
        // 0 is also what is sent when setUpConnector or connection throws, because result keeps
        // its initial value.
        boolean isNotRegister = isNotRegister(result);
        resultIntent = isNotRegister ? IntentConstants.NOT_REGISTERED_APP : IntentConstants.REGISTERED_APP;
        Intent intent = new Intent(resultIntent);
        intent.putExtra(IntentConstants.KEY_REGISTRATION_RESULT, result);

        ClientApplication.getMyApplicationContext().sendBroadcast(intent);

        // The contact book is loaded only on a registered result and only when both contact
        // permissions are already granted.
        if (!isNotRegister && checkLoadContactBookPermission())
            Utils.getTimer().schedule(new LoadContactBook(), 0);

        toLog(TAG, "sendRegistrationBroadcast=" + sendRegistrationBroadcast);

        // Reached even when connecting failed, because exceptions from setUpConnector and
        // connection are caught above.
        this.isConnectionToServer = false;
    }


    /** Results 0, 1 and 5 count as not registered; anything else, such as 3, counts as registered. */
    private static boolean isNotRegister(int result) {
        return result == 1 || result == 0 || result == 5;
    }


    /**
     * Builds the call alert with the application context, gives its view to the notification
     * helper and registers it as an audio-call interface.
     */
    public void addCallLayout(){
        Context context = ClientSingleton.getApplicationContext();
        CallLayoutAlert layoutAlert = new CallLayoutAlert(context);
        CallNotificationHelper.setCallView(layoutAlert.create());
        ClientSingleton.getClassSingleton().addAudioCallInterface(layoutAlert);
        toLog(TAG,"addCallLayout");
    }


    /**
     * Works out the registration code and also stores it in iRegistered. A new install (newInstall
     * defaults to true) gives 1 without contacting the server. Otherwise it calls init(false) when
     * no activity is loaded, or signIn() when one is, which gives 3 on success and 1 on failure.
     * An exception there also gives 1. A result of 1 can still become 3 through the saved terminal
     * password.
     */
    public int connection() throws Exception {

        try {
            toLog(TAG,"------------------------------------Service registration start--------------------------------");
            boolean signIn = ClientSettings.getBoolean("newInstall", true);
            Log.e(TAG, "signIn =" + signIn);

            // 1 is one of the codes isNotRegister treats as not registered, so a new install
            // broadcasts NOT_REGISTERED_APP.
            if (signIn)
                    iRegistered = 1;
            else {

                try {
                    toLog(TAG,"------------------ clientConnector.init()-start-----------");
                    if (!ClientSingleton.getClassSingleton().isActivityLoaded()) {
                            iRegistered = clientConnector.init(false);
                    } else {
                            if (clientConnector.signIn())
                                    iRegistered = 3;
                            else {
                                    iRegistered = 1;
                            }
                    }
                } catch (Exception e) {
                    iRegistered = 1;

                    // nothing bad happens here
                    e.printStackTrace();

                }
                toLog(TAG,"------------------ clientConnector.init()-iRegistered" + "-----------" + iRegistered +
                        " clientConnector.getProperty(\"termpass\")=" + clientConnector.getProperty("termpass"));

                // check if terminal have preserved term password
                if (iRegistered == 1 && clientConnector.getProperty("termpass") != null) {
                    // try to login using preferred terminal password

                    try {
                        // The stored value must be a char[]; anything else throws
                        // ClassCastException, which the catch below swallows, leaving iRegistered
                        // at 1.
                        String termPassword = String.valueOf((char[]) (char[]) clientConnector.getProperty("termpass"));
                        String termName = clientConnector.getTerminalId();

                        if (!termName.isEmpty() && !termPassword.isEmpty()) {
                            toLog(TAG,"------------------ clientConnector.init()-signIn");
                            clientConnector.signIn(termName, termPassword.toCharArray(), null, false);
                            // 3 is set whenever this signIn call returns without throwing; its
                            // result is not inspected.
                            iRegistered = 3;
                        }

                    } catch (Exception e) {
                        // nothing bad happens here
                    }
                }
                toLog(TAG,"------------------ clientConnector.init()-done-----------");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached only when code outside the inner try throws, such as reading newInstall or
            // the termpass log line; 5 counts as not registered.
            iRegistered = 5;
        }
        toLog(TAG,"------------------ clientConnector.init() " + "iRegistered=" + iRegistered + " ------" + "ClientSingleton.isMainBroadcastRegistered=" +
                ClientSingleton.isMainBroadcastRegistered + "------");

        return iRegistered;
    }


    /**
     * Forces the registered code, so a later broadcastisregistred sends REGISTERED_APP.
     */
    public void setIRegistered() {
        iRegistered = 3;
    }


    public class SipServiceBinder extends Binder {

        public SipService getService(){

            return SipService.this;
        }
    };


    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }


        /**
         * Every message is treated as a connect request; the only one sent is queued by onCreate.
         * Runnables posted to this handler run their own code and never reach this method.
         */
        @Override
        public void handleMessage(Message msg) {

            try{
                createConnector();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * If the directories exist, their paths are pushed unconditionally. If they are missing, the
     * paths are pushed only when createDirs succeeds and they were not pushed before. When
     * createDirs fails, the connector gets no paths.
     */
    public void checkDirectories(){

        toLog(TAG, "setDirectories directories checked clientConnector=" + clientConnector);

        if (!FileLocation.checkDirectories()) {

            toLog(this.toString(), "setDirectories directories not present");

            if(FileLocation.createDirs()) {

                if(!isDirectoriesCreated){

                    setDirs();
                }
            }
        }else{

            setDirs();
        }
    }

    /**
     * Pushes the paths once the connector exists, unless that has already been done since the last
     * refreshDirrectiries.
     */
    public void setCreatedDirs(){

        if(clientConnector != null && !isDirectoriesCreated){

            setDirs();
        }
    }

    /**
     * Needs a non-null connector. The flag is set before the calls, so it stays true even if one
     * of the setters throws.
     */
    private void setDirs(){

        isDirectoriesCreated = true;

        clientConnector.setDocumentsDir(FileLocation.getDocumentsStoreDirectory());

        clientConnector.setCacheDir(FileLocation.getCacheDirectory());

        clientConnector.setTempDir(FileLocation.getTempDirectory());

        clientConnector.setImagesDir(FileLocation.getImagesStoreDirectory());

        clientConnector.setAudioDir(FileLocation.getAudioStoreDirectory());

        clientConnector.setVideoDir(FileLocation.getVideoStoreDirectory());

        clientConnector.setAvatarsDir(FileLocation.getProfileImagesStoreDirectory());

        clientConnector.setFilesDir(FileLocation.getFilesStorageDirectory());

        toLog(TAG, "setDirectories directories was setted");
    }


    /**
     * Clearing the flag lets the next checkDirectories or setCreatedDirs call push the paths
     * again.
     */
    public void refreshDirrectiries(){

        isDirectoriesCreated = false;
    }


    /**
     * A one-shot timer task that moves to the main thread to upload the contact-book phones and
     * start the contact observer. It then cancels itself and purges the shared timer's cancelled
     * tasks; each caller schedules a new instance.
     */
    public class LoadContactBook extends TimerTask {

        @Override
        public void run() {

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable(){

                @Override
                public void run() {
                    try {
                        ContactBookPhones.uploadContactBookPhones(SipService.this, "", true);

                        ClientApplication.initContactObserver();
                    } catch (Exception e) {
                        // nothing bad happens here
                        e.printStackTrace();
                    }

                    // cancel this task and purge the timer
                    cancel();

                    Utils.getTimer().purge();
                }
            });
        }
    }


    /**
     * Fixed defaults for settings: unknown names give false, for example "wifipolicy" gives true
     * and "showm1toolbar" gives false. A null name throws NullPointerException.
     */
    public static boolean getDefaultProperty(String property) {

        if (property.equals("showstatus"))
            return true;

        if (property.equals("senddeliveryreport"))
            return true;

        if (property.equals("showavatar"))
            return true;

        if (property.equals("autoloadmedia"))
            return true;

        if (property.equals("savemadiaincloud"))
            return true;

        if (property.equals("videocall"))
            return true;

        if (property.equals("enterkey"))
            return true;

        if (property.equals("preview"))
            return true;

        if (property.equals("connecttom1"))
            return true;

        if (property.equals("popupwindows"))
            return true;

        if (property.equals("inclusionwindows"))
            return true;

        if (property.equals("unlockscreen"))
            return true;

        if (property.equals("outgoingmessnotify"))
            return false;

        if (property.equals("systemnotify"))
            return true;

        if (property.equals("showm1toolbar"))
            return false;

        if (property.equals("keyReadContacts"))
            return false;

        if (property.equals("keyCallContacts"))
            return false;

        if (property.equals("wifipolicy"))
            return true;

        return false;
    }


    /**
     * Only checks and never requests. On API 23 and up it returns true only when both
     * READ_CONTACTS and WRITE_CONTACTS are granted, and the list exists only to test for
     * emptiness. Below API 23 it always returns true.
     */
    private boolean checkLoadContactBookPermission(){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int checkPermissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

            int checkPermissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

            ArrayList<String> requestPermissions = new ArrayList<>();

            if (checkPermissionWrite != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.WRITE_CONTACTS);
            }

            if (checkPermissionRead != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.READ_CONTACTS);
            }

            return requestPermissions.isEmpty();
        }

        return true;
    }


    public static boolean isForeground() {
        return isForeground;
    }


    /**
     * Only stored here; isForeground() reads it back for other code.
     */
    public static void setForegroundMode(boolean isForeground) {
        SipService.isForeground = isForeground;
    }


    /**
     * Creates the transmitter on first use and reuses it afterwards.
     */
    public void startVideoChannelTransmit() {
        if (videoChannelTransmitter == null)
            videoChannelTransmitter = new VideoChannelTransmitter();
        videoChannelTransmitter.startTransmit();
    }


    /**
     * Does nothing if transmitting never started; otherwise it stops the transmitter and turns off
     * capturing on the connector.
     */
    public void stopVideoChannelTransmit() {
        if (videoChannelTransmitter != null) {
            videoChannelTransmitter.stopTransmit();
            clientConnector.setCapturing(false);
        }
    }
}

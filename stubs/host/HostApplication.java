package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import smile.android.api.client.ClientApplication;

/**
 * Stands in for the part Android plays on a device around the app's ClientApplication, which
 * Robolectric leaves out: the Android audio backend is picked (java.vendor), the natives
 * Robolectric would skip are loaded, the device has an id, ringtones and notification sounds (a
 * default of each), the system's sound picker (SoundPicker), file and picture picker
 * (ContentPicker) and camera (Camera), and the app's own services are created when they are
 * started (from any of the app's contexts) or bound.
 */
public class HostApplication extends ClientApplication {

    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    @Override
    public void onCreate() {
        System.setProperty("java.vendor", "The Android Project");
        System.load(new File("target/native/libdsp.so").getAbsolutePath());
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "host-device");
        sounds(Settings.System.RINGTONE, SoundPicker.SOUNDS.get(RingtoneManager.TYPE_RINGTONE));
        sounds(Settings.System.NOTIFICATION_SOUND, SoundPicker.SOUNDS.get(RingtoneManager.TYPE_NOTIFICATION));
        // the system's sound picker, file and picture picker and camera: other apps on a device
        app(SoundPicker.class, new IntentFilter(RingtoneManager.ACTION_RINGTONE_PICKER));
        IntentFilter content = IntentFilter.create(Intent.ACTION_GET_CONTENT, "*/*");
        content.addCategory(Intent.CATEGORY_OPENABLE);
        app(ContentPicker.class, content, IntentFilter.create(Intent.ACTION_PICK, "image/*"));
        app(Camera.class, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        super.onCreate();
    }

    /** Another app's screen on the phone, started by the intents the filters match. */
    private void app(Class<? extends Activity> screen, IntentFilter... filters) {
        ComponentName component = new ComponentName(this, screen);
        shadowOf(getPackageManager()).addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** The phone's sounds of a kind, that its media player plays; the first is the system's setting's default. */
    private void sounds(String setting, String[] paths) {
        Settings.System.putString(getContentResolver(), setting, Uri.fromFile(new File(paths[0])).toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, Settings.System.getUriFor(setting)), new ShadowMediaPlayer.MediaInfo());
        for (String path : paths)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(getPackageName()))
            return null;
        return services.computeIfAbsent(c, k -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(k.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Services run on the main thread, whichever thread starts or binds them. */
    private boolean onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return false;
        new Handler(Looper.getMainLooper()).post(r);
        return true;
    }

    @Override
    public ComponentName startService(Intent intent) {
        if (onMain(() -> startService(intent)))
            return intent.getComponent();
        ComponentName started = super.startService(intent);
        startServices();
        return started;
    }

    /** Creates and starts the services that the app started, from this or any other of its contexts (an activity's, a receiver's). */
    void startServices() {
        for (Intent intent; (intent = shadowOf(this).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> s = service(intent);
            if (s != null)
                s.withIntent(intent).startCommand(0, 1);
        }
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (onMain(() -> bindService(intent, connection, flags)))
            return true;
        ServiceController<? extends Service> s = service(intent);
        if (s != null)
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.get().onBind(intent));
        return super.bindService(intent, connection, flags);
    }

    @Override
    public boolean stopService(Intent intent) {
        if (onMain(() -> stopService(intent)))
            return true;
        ServiceController<? extends Service> s = intent.getComponent() == null ? null : services.remove(intent.getComponent());
        if (s != null)
            s.destroy();
        return super.stopService(intent);
    }
}

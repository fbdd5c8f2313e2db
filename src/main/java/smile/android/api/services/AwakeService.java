/*
 * Started, unbindable service that logs its lifecycle and, on every start command, calls
 * ClientUtils.getLocalIpAddress() on the main thread and discards the result; its Timer is
 * cancelled in onDestroy.
 */
package smile.android.api.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;

public class AwakeService extends Service {

    Timer timer;
    private static final int INTERVAL = 30 * 1000;

    public AwakeService() {
        timer = new Timer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientSingleton.toLog("AwakeService", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClientSingleton.toLog("AwakeService", "onStartCommand()");

        ClientUtils.getLocalIpAddress();

        // If the process is killed, the system does not recreate this service until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ClientSingleton.toLog("AwakeService", "onDestroy()");
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding, so the service can only be started.
        return null;
    }
}

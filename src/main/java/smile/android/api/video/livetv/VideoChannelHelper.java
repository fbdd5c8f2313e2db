/*
 * Binds and starts a VideoChannelService through the application context held by ClientSingleton,
 * and later unbinds and stops it. All state is static and shared: the current ServiceConnection,
 * the service instance handed over on connection, and a flag telling the next create whether the
 * old connection still needs unbinding. createVideoChannelService replaces any earlier binding and
 * has the service start transmitting once connected. releaseVideoChannelService undoes both the
 * binding and the started service.
 */
package smile.android.api.video.livetv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;

public class VideoChannelHelper {

  /**
   * Set by release and cleared by the next create call; while it is true, there is no connection
   * for create to unbind.
   */
  private static boolean isServiceUnbound;
  private static VideoChannelService videoChannelService;
  private static ServiceConnection serviceConnection;
  private static String TAG = VideoChannelHelper.class.getSimpleName();

  /*************************************************************************************
   * Video channel service
   *
   *************************************************************************************/

  public static void createVideoChannelService() {
    ClientSingleton.toLog(TAG, "createVideoChannelService");
    // Unbinding a connection that is no longer registered makes Android throw, so the old
    // connection is unbound only when release has not already done it; any exception is just
    // printed.
    if (serviceConnection != null && !isServiceUnbound) {
      try {
        ClientSingleton.getApplicationContext().unbindService(serviceConnection);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to the service's own binder type, so this works only for the
        // in-process VideoChannelService.
        videoChannelService = ((VideoChannelService.VideoChannelServiceBinder) binder).getService();
        videoChannelService.startTransmit();
        ClientSingleton.toLog(TAG, "onServiceConnected ");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Uses the instance stored in onServiceConnected, which has already run for this
        // connection.
        videoChannelService.onExit();
        ClientSingleton.toLog(TAG, "onServiceDisconnected ");
      }
    };
    ClientSingleton.getApplicationContext().bindService(new Intent(ClientSingleton.getApplicationContext(), VideoChannelService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    // From API 26 the service is started with startForegroundService, otherwise with startService;
    // binding alone would end the service on unbind.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ClientSingleton.getApplicationContext().startForegroundService(new Intent(ClientSingleton.getApplicationContext(), VideoChannelService.class));
    else
      ClientSingleton.getApplicationContext().startService(new Intent(ClientSingleton.getApplicationContext(), VideoChannelService.class));
    // Cleared last, so the connection just bound is the one the next create or release will
    // unbind.
    isServiceUnbound = false;
  }

  public static void releaseVideoChannelService() {
    // Set before unbinding so that, even if unbindService throws, the next create will not try to
    // unbind this connection again.
    isServiceUnbound = true;
    try {
      ClientSingleton.getApplicationContext().unbindService(serviceConnection);
      Intent serviceIntent = new Intent(ClientApplication.getClassSingleton(), VideoChannelService.class);
      ClientSingleton.getApplicationContext().stopService(serviceIntent);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

}

/*
 * Runs as a started and bound service: onStartCommand puts it in the foreground with an ongoing
 * notification, the in-process binder hands out the instance so callers reach startTransmit and
 * onExit directly, and both of those pass on to the client singleton.
 */
package smile.android.api.video.livetv;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import smile.android.api.client.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.m1project.R;

/**
 * Keeps the app in the foreground while it transmits a video channel: VideoChannelHelper binds and
 * starts it, then has it start the transmission; onExit stops it.
 */
public class VideoChannelService extends Service {
  /**
   * A fixed ID, so each start replaces the same notification, which stopForeground(true) removes.
   */
  private static final int NOTIFICATION_ID = 0x7ffffff1;
  private static String TAG = VideoChannelService.class.getSimpleName();
  private final IBinder binder = new VideoChannelServiceBinder();

  public class VideoChannelServiceBinder extends Binder {
    public VideoChannelService getService() {
      return VideoChannelService.this;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ClientSingleton.toLog(TAG, "onStartCommand");
    // startForegroundService must be answered with startForeground
    NotificationsUtils.createNotificationChannel(this);
    Notification notification = new NotificationCompat.Builder(this, NotificationsUtils.STR_ONGOING_NOTIFICATION_ID)
        .setSmallIcon(NotificationsUtils.getLogo()).setContentTitle(getString(R.string.app_name)).setOngoing(true).build();
    startForeground(NOTIFICATION_ID, notification);
    // The system does not restart the service on its own after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void startTransmit() {
    ClientSingleton.toLog(TAG, "startTransmit");
    ClientSingleton.getClassSingleton().startVideoChannelTransmit();
  }

  public void onExit() {
    ClientSingleton.toLog(TAG, "onExit");
    ClientSingleton.getClassSingleton().stopVideoChannelTransmit();
    stopForeground(true);
    // Ends the started state; the service is destroyed once no client is still bound.
    stopSelf();
  }
}

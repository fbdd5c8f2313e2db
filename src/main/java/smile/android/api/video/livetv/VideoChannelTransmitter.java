package smile.android.api.video.livetv;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.video.AVCaptureStream;
import smile.android.api.video.AVCaptureSystem;

/**
 * Sends the camera on a video channel call (live TV shown to others): the camera chosen in the live
 * TV settings is opened without a view and the video device captures from it.
 */
public class VideoChannelTransmitter {
  private static String TAG = VideoChannelTransmitter.class.getSimpleName();

  public void startTransmit() {
    ClientSingleton.toLog(TAG, "startTransmit");
    AVCaptureStream.CURRENT_CAMERA = ClientSettings.getInteger("LiveTvCamera", 1);
    EventThreadPoolManager.getInstance().execute(() -> {
      AVCaptureSystem.getCaptureStream().createCameraPreview();
      ClientSingleton.getClientConnector().setCapturing(true);
    });
  }

  public void stopTransmit() {
    ClientSingleton.toLog(TAG, "stopTransmit");
    EventThreadPoolManager.getInstance().execute(() -> {
      ClientSingleton.getClientConnector().setCapturing(false);
      AVCaptureSystem.getCaptureStream().closeCamera();
    });
  }
}

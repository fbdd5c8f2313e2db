package smile.android.api.video;

import android.graphics.Bitmap;

import com.lti.civil.VideoFormat;

import smile.android.api.client.ClientSingleton;
import smile.cti.phone.video.DisplayPane;

/**
 * The display channel of a video call: takes the decoded far end frames (NV21, or RGBA) from the
 * video device and paints the newest one on its VideoPlayerView from its painter thread.
 */
public class VideoPlayer implements DisplayPane, Runnable {
	private final String TAG = "VideoPlayer";
	private final VideoPlayerView view;
	private final Object lock = new Object();
	private byte[] frame;
	private int width, height;
	private boolean rgba;
	private int[] pixels;
	private Bitmap bitmap;
	private volatile Thread painter;

	/** format: the frames expected, until the first one tells. */
	public VideoPlayer(VideoFormat format) {
		view = new VideoPlayerView(ClientSingleton.getApplicationContext());
		width = format.getWidth();
		height = format.getHeight();
		painter = new Thread(this, TAG);
		painter.start();
	}

	public VideoPlayerView getVideoTexture() {
		return view;
	}

	/** The screen turned: the picture is fitted into the view again with the next frame. */
	public void rotateDisplay(int orientation) {
		ClientSingleton.toLog(TAG, "rotateDisplay " + orientation);
		synchronized (lock) {
			lock.notify();
		}
	}

	public void stopImagePainter() {
		Thread t = painter;
		painter = null;
		synchronized (lock) {
			lock.notify();
		}
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Local (camera) frames are not shown here: the camera view shows them; nor is a frame without a size (not a picture). */
	public void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean local) {
		if (local || width <= 0 || height <= 0) {
			return;
		}
		synchronized (lock) {
			if (frame == null || frame.length != data.length) {
				frame = new byte[data.length];
			}
			System.arraycopy(data, 0, frame, 0, data.length);
			this.width = width;
			this.height = height;
			rgba = bytesPerRow == width * 4;
			lock.notify();
		}
	}

	public void run() {
		while (painter == Thread.currentThread()) {
			synchronized (lock) {
				try {
					lock.wait(200);
				} catch (InterruptedException e) {
					return;
				}
				if (frame == null) {
					continue;
				}
				if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					pixels = new int[width * height];
				}
				toArgb();
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
			view.drawFrame(bitmap);
		}
	}

	/** frame (RGBA, or NV21: Y plane, then V and U interleaved at half size) into ARGB pixels. */
	private void toArgb() {
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				int r, g, b;
				if (rgba) {
					r = frame[i * 4] & 0xFF;
					g = frame[i * 4 + 1] & 0xFF;
					b = frame[i * 4 + 2] & 0xFF;
				} else {
					int c = width * height + (y / 2) * width + (x & ~1);
					int yy = (frame[i] & 0xFF) - 16, v = (frame[c] & 0xFF) - 128, u = (frame[c + 1] & 0xFF) - 128;
					r = clip((298 * yy + 409 * v + 128) >> 8);
					g = clip((298 * yy - 100 * u - 208 * v + 128) >> 8);
					b = clip((298 * yy + 516 * u + 128) >> 8);
				}
				pixels[i] = 0xFF000000 | r << 16 | g << 8 | b;
			}
		}
	}

	private static int clip(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}

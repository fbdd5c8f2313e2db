// Stand-in for a camera behind LTI-CIVIL's capture system (see CaptureDeviceInfo): one device whose
// stream delivers generated RGB24 frames (blue, green, red bytes per pixel, as the desktop capture
// gives them) of a moving colour pattern at the format's frame rate.
package com.lti.civil;

import java.util.ArrayList;
import java.util.List;

public class GeneratedCaptureSystem implements CaptureSystem {
	public static final String DEVICE_ID = "generated";

	/**
	 * Does nothing in this stub, as no capture library lies behind it; LTI-CIVIL's own systems set
	 * up their native capture in init.
	 */
	public void init() {
	}

	public void dispose() {
	}

	public List getCaptureDeviceInfoList() {
		List list = new ArrayList();
		list.add(new CaptureDeviceInfo(DEVICE_ID, "Generated pattern"));
		return list;
	}

	public CaptureStream openCaptureStream(CaptureDeviceInfo info) throws CaptureException {
		if (!DEVICE_ID.equals(info.getDeviceID())) {
			throw new CaptureException("No device " + info.getDeviceID());
		}
		return new Stream();
	}

	static class Stream implements CaptureStream, Runnable {
		private final List<VideoFormat> formats = new ArrayList<VideoFormat>();
		private VideoFormat format;
		private CaptureObserver observer;
		private volatile Thread thread;

		Stream() {
			int[][] sizes = {{176, 144}, {320, 240}, {352, 288}, {640, 480}};
			for (int[] s : sizes) {
				formats.add(new VideoFormat("RGB24", s[0], s[1], 30f));
			}
			format = formats.get(1);
		}

		public List<VideoFormat> enumVideoFormats() {
			return formats;
		}

		public VideoFormat getVideoFormat() {
			return format;
		}

		public void setVideoFormat(VideoFormat format) {
			this.format = format;
		}

		public void setObserver(CaptureObserver observer) {
			this.observer = observer;
		}

		public synchronized void start() {
			if (thread == null) {
				thread = new Thread(this, "GeneratedCapture");
				thread.start();
			}
		}

		public synchronized void stop() {
			Thread t = thread;
			thread = null;
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
				}
			}
		}

		public void dispose() {
			stop();
		}

		public void run() {
			long next = System.currentTimeMillis();
			for (int n = 0; thread == Thread.currentThread(); n++) {
				VideoFormat f = format;
				int w = f.getWidth(), h = f.getHeight();
				byte[] data = new byte[w * h * 3];
				// diagonal colour bands moving by 4 pixels a frame, with a square sliding across
				for (int y = 0, i = 0; y < h; y++) {
					for (int x = 0; x < w; x++, i += 3) {
						boolean square = Math.abs(x - (n * 4) % w) < 16 && Math.abs(y - h / 2) < 16;
						data[i] = (byte) (square ? 255 : x + n * 4);
						data[i + 1] = (byte) (square ? 255 : y * 2);
						data[i + 2] = (byte) (square ? 255 : x + y);
					}
				}
				CaptureObserver o = observer;
				if (o != null) {
					o.onNewImage(this, data);
				}
				next += (long) (1000 / f.getFPS());
				long sleep = next - System.currentTimeMillis();
				if (sleep > 0) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}

/*
 * Captures Android camera preview frames in NV21 and passes them to a CaptureObserver, choosing
 * the capture size from the device's preview sizes, the processor count and the screen
 * orientation. enumVideoFormats builds portrait and landscape format lists once and saves them in
 * shared preferences, getVideoFormat picks one and caches it, and runCamera opens the camera at
 * that size with this object as preview callback. onPreviewFrame checks each frame's size, copies
 * it, rotates it through the native yuv library in portrait, and forwards it while transmit is
 * set. The orientation field, set by getDisplayOrientation inside runCamera, steers both format
 * choice and rotation.
 */
package smile.android.api.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.VideoFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;

public class AVCaptureStream implements Camera.PreviewCallback,
		CaptureStream {
	/**
	 * Camera id opened by runCamera and enumVideoFormats; rotateCameras toggles it between 0 and
	 * 1, and initCameraView may load it from the LiveTvCamera setting.
	 */
	public static int CURRENT_CAMERA = 1;
	/**
	 * CAMERA_COUNT and VIDEO_OFF are set by the constructor; VIDEO_OFF becomes true when no camera
	 * is found and is not cleared in this class.
	 */
	public static int CAMERA_COUNT = 1;
	public static boolean VIDEO_OFF = false;
	private int whichCameras;
	/**
	 * Available processor count, used by submit and getVideoFormat as a tier: up to 2 cores low,
	 * up to 4 medium, more high.
	 */
	private int devcore;
	/**
	 * Sizes, as "WxH" strings in the camera's landscape order, that enumVideoFormats may offer.
	 */
	private ArrayList<String> defaultFormats = new ArrayList<String>();
	/**
	 * Per-orientation lists built once by enumVideoFormats; currentFormats points at the one
	 * matching orientation.
	 */
	private List<VideoFormat> formatsPortrate, formatsLandscape, currentFormats;
	private VideoFormat videoFormat;
	private boolean transmit = false;
	/**
	 * image and buffer are reused copy targets, reallocated only when the frame length changes.
	 */
	private byte[] image = null;
	private byte[] buffer = null;
	private CaptureObserver observer;
	private String TAG = "AVCaptureStream";
	private CameraSurfaceTextureView cameraView;
	private PrintFrames printFrames;
	private int PREVIEW_FORMAT = ImageFormat.NV21;
	private static final int NUM_CAMERA_PREVIEW_BUFFERS = 2;
	/**
	 * Time in milliseconds after which onPreviewFrame stops video-channel transmit, or -1 once
	 * that is done; runCamera sets it seven seconds after preview start.
	 */
	private long transmitingFrames;
	static {
		try {
			// If loading fails the error is only printed, and a later call to the native rotate
			// throws UnsatisfiedLinkError.
			System.loadLibrary("yuv");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented in the native yuv library; onPreviewFrame passes the source frame's width and
	 * height and currentRotation as degree.
	 */
	private native byte[] rotate(byte[] srcData, int len, int width,
			int height, int degree);

	/**
	 * Fallback formats, used when enumeration yields nothing or the terminal type is above 1; each
	 * portrait one swaps the width and height of its landscape twin.
	 */
	private VideoFormat ltvLowFormatPortrate = new VideoFormat("NV21", 240,
			320, 30.0f);
	private VideoFormat ltvMediumFormatPortrate = new VideoFormat("NV21", 480,
			640, 30.0f);

	private VideoFormat ltvLowFormatLandscape = new VideoFormat("NV21", 320,
			240, 30.0f);
	private VideoFormat ltvMediumFormatLandscape = new VideoFormat("NV21",
			640, 480, 30.0f);
	/**
	 * Set only by getDisplayOrientation, so it stays portrait until runCamera first reads the
	 * display rotation.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Frames counted in onPreviewFrame and reset by PrintFrames each minute.
	 */
	private int framecount = 0;
	public AVCaptureStream() throws CaptureException {
		super();
		devcore = Runtime.getRuntime().availableProcessors();
		int n = Camera.getNumberOfCameras();
		// getCameraInfo is called for each id, so whichCameras ends equal to n.
		for (int i = 0; i < n; i++) {
			Camera.getCameraInfo(i, new Camera.CameraInfo());
			whichCameras++;
		}
		AVCaptureStream.CAMERA_COUNT = n;
		if(whichCameras == 0)
			AVCaptureStream.VIDEO_OFF = true;

		// Sizes let through by enumVideoFormats, still subject to submit's core-based width limit.
		defaultFormats.add("176x144");

		defaultFormats.add("320x240");
		defaultFormats.add("352x288");

		defaultFormats.add("640x480");
		defaultFormats.add("1280x720");

	}

	/**
	 * Builds the preview view, full size and centred, whose SurfaceTexture runCamera prefers as
	 * preview target; when IS_VIDEO_CHANNEL_SHOW is set it also loads the camera id from the
	 * LiveTvCamera setting, default 1.
	 */
	public CameraSurfaceTextureView initCameraView() {
		cameraView = new CameraSurfaceTextureView(ClientSingleton
				.getApplicationContext());

		RelativeLayout.LayoutParams RealLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		RealLP.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		cameraView.setLayoutParams(RealLP);
		if(ClientSingleton.IS_VIDEO_CHANNEL_SHOW)
		CURRENT_CAMERA = ClientSettings.getInteger("LiveTvCamera", 1);
		return cameraView;

	}

	public int getCamerasCount() {
		return this.whichCameras;
	}

	/**
	 * Closes the camera, switches CURRENT_CAMERA to 1 if it was 0 and to 0 otherwise, waits one
	 * second on the calling thread, then reopens through createCameraPreview.
	 */
	public void rotateCameras() {

		closeCamera();

		CURRENT_CAMERA = CURRENT_CAMERA == 0 ? 1 : 0;

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			ClientApplication.errorToLog(e);
		}

		createCameraPreview();
	}

	/**
	 * Reopens the camera so runCamera rereads the display rotation, with the phone's video device
	 * capturing switched off around the reopen.
	 */
	public void rotateDisplay() {
		ClientSingleton.getClientConnector().getPhoneDevice()
				.getVideoDevice().setCapturing(false);
		closeCamera();
		createCameraPreview();
		ClientSingleton.getClientConnector().getPhoneDevice()
				.getVideoDevice().setCapturing(true);
	}

	/**
	 * Returns the list for the current orientation, building both lists on the first call or while
	 * the current one is empty. Sizes come from shared preferences when saved, else from the
	 * camera's supported preview sizes; empty lists then get the two fallback formats, and each
	 * list is sorted by height, largest first.
	 */
	public List<VideoFormat> enumVideoFormats() throws CaptureException {

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			currentFormats = formatsLandscape;
		else
			currentFormats = formatsPortrate;

		if (currentFormats != null && !currentFormats.isEmpty())
			return currentFormats;

		formatsLandscape = new ArrayList<VideoFormat>();
		formatsPortrate = new ArrayList<VideoFormat>();
		List<Camera.Size> sizes = null;
		ClientSingleton.getClassSingleton();
		Context context = ClientSingleton.getApplicationContext();
		SharedPreferences sPref = context.getSharedPreferences(
				ClientSingleton.SHARED_PREFERENSES_LABLE, Context.MODE_PRIVATE);

		String savedFormats = sPref.getString("enumVideoFormats", "");

		if (savedFormats.isEmpty()) {
			try {
				// Opened only to read its parameters, and released at once for runCamera.
				Camera enumCamera = Camera.open(CURRENT_CAMERA);
				Camera.Parameters parameters = enumCamera.getParameters();
				enumCamera.release();
				sizes = parameters.getSupportedPreviewSizes();

				// Skips the last two sizes when the camera reports more than three, else the last
				// one; six sizes give indices 0 to 3.
				for (int i = 0; i < sizes.size()
						- (sizes.size() > 3 ? 2 : 1); i++) {
					Camera.Size size = sizes.get(i);

					int width = size.width;
					int height = size.height;
					int uionframerate = 30;


					toLog("pr: "+width+"x"+height+" fps "+uionframerate);

					// Kept only when submit allows the width for this core count and the size is
					// in defaultFormats; the portrait entry swaps the two values.
					if (submit(width, height)) {
						if (defaultFormats.contains(width + "x" + height)) {
							formatsPortrate.add(new VideoFormat("NV21", height,
									width, uionframerate));
							formatsLandscape.add(new VideoFormat("NV21", width,
									height, uionframerate));
						}
					}
				}
			} catch (Exception e) {

			}

			// Saved only when the camera could be read, so a camera that could not be opened is
			// enumerated again next time. An empty list is saved as "[]". On a later read that
			// gives no entries, and the defaults below are used.
			if (sizes != null) {
				SharedPreferences.Editor editor = sPref.edit();
				editor.putString("enumVideoFormats", formatsPortrate.toString());
				editor.commit();
			}
		} else {
			try {
				// Parses the saved text: entries split on commas, each a pixel format (leading "["
				// removed), a "WxH" token and a frame rate cut at its decimal point. A malformed
				// entry ends the parse, keeping the entries read so far.
				String[] entries = savedFormats.split(",");
				for (int i = 0; i < entries.length; i++) {
					String[] tokens = entries[i].trim().split(" ");
					String pixelFormat = tokens[0];
					if (pixelFormat.startsWith("["))
						pixelFormat = pixelFormat.substring(1);

					String[] dimensions = tokens[1].split("x");
					String fps = tokens[2].substring(0, tokens[2].indexOf("."));

					// The saved list is the portrait one, so values go to the portrait list as
					// read and swapped into the landscape list.
					formatsPortrate.add(new VideoFormat(pixelFormat, Integer
							.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]),
							Integer.parseInt(fps)));
					formatsLandscape.add(new VideoFormat(pixelFormat, Integer
							.parseInt(dimensions[1]), Integer.parseInt(dimensions[0]),
							Integer.parseInt(fps)));
				}
			} catch (Exception e) {

			}
		}

		if (formatsPortrate.isEmpty()) {
			formatsPortrate.add(ltvMediumFormatPortrate);
			formatsPortrate.add(ltvLowFormatPortrate);
		}

		// Descending height; getVideoFormat scans in this order and stops at the first match for
		// the core tier.
		Collections.sort(formatsPortrate, new Comparator<VideoFormat>() {

			@Override
			public int compare(VideoFormat arg0, VideoFormat arg1) {
				return arg0.getHeight() > arg1.getHeight() ? -1 : 1;
			}
		});

		if (formatsLandscape.isEmpty()) {
			formatsLandscape.add(ltvMediumFormatLandscape);
			formatsLandscape.add(ltvLowFormatLandscape);
		}

		Collections.sort(formatsLandscape, new Comparator<VideoFormat>() {

			@Override
			public int compare(VideoFormat arg0, VideoFormat arg1) {
				return arg0.getHeight() > arg1.getHeight() ? -1 : 1;
			}
		});

		toLog("enumVideoFormats devcore="
				+ devcore + " formatsPortrate="
				+ formatsPortrate);
		
		toLog("enumVideoFormats devcore="
				+ devcore + " formatsLandscape="
				+ formatsLandscape);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			currentFormats = formatsLandscape;
		else
			currentFormats = formatsPortrate;

		return currentFormats;
	}

	/**
	 * Widths under 200 are rejected; up to 2 cores allow at most 320, up to 4 cores at most 640,
	 * more cores anything under 1000. For example 640x480 passes on 4 cores but 1280x720 does not.
	 */
	private boolean submit(int width, int height) {
		if (width < 200) {
			return false;
		}

		if (devcore <= 2) {
			return width <= 320 ? true : false;// LOW
		} else if (devcore <= 4) {
			return width <= 640 ? true : false;// MEDIUM
		} else if (devcore > 4 && width < 1000) {
			return true;// HIGH
		}

		return false;
	}

	public void setVideoFormat(VideoFormat format) throws CaptureException {
		this.videoFormat = format;
	}

	/**
	 * Returns the cached format, else picks one. With terminalType unset or at most 1 it scans the
	 * enumerated list and keeps the first entry matching the core tier; if none matches, the last,
	 * smallest entry remains. Other terminal types get the fixed low format on up to 2 cores, else
	 * medium. Landscape tests width, portrait tests height.
	 */
	public VideoFormat getVideoFormat() throws CaptureException {
		if (videoFormat != null)
			return videoFormat;

		int term = -1;
		if (ClientSingleton.getClientConnector().getProperty("terminalType") != null) {
			if (ClientSingleton.getClientConnector().getProperty(
					"terminalType") != null)
				term = (Integer) ClientSingleton.getClientConnector()
						.getProperty("terminalType");
		}

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (term <= 1) {
				List<VideoFormat> formats = enumVideoFormats();
				for (int i = 0; i < formats.size(); i++) {
					videoFormat = formats.get(i);
					if (devcore <= 2) {
						if (videoFormat.getWidth() < 352) {
							break;
						}
					} else if (devcore <= 4) {
						if (videoFormat.getWidth() > 320
								&& videoFormat.getWidth() < 645)
							break;
					} else {
						if (videoFormat.getWidth() > 640) {
							break;
						}
					}
				}

			} else {
				if (devcore <= 2) {
					videoFormat = ltvLowFormatLandscape;
				} else {
					videoFormat = ltvMediumFormatLandscape;
				}
			}
			if (videoFormat == null) {
				videoFormat = ltvLowFormatLandscape;
			}
		} else {
			if (term <= 1) {
				// With the fallback list 480x640 then 240x320: on 4 cores height 640 lies between
				// 320 and 645 and is chosen; on 2 cores 640 is not below 352, so the scan stops at
				// 320.
				List<VideoFormat> formats = enumVideoFormats();
				for (int i = 0; i < formats.size(); i++) {
					videoFormat = formats.get(i);
					if (devcore <= 2) {
						if (videoFormat.getHeight() < 352) {
							break;
						}
					} else if (devcore <= 4) {
						if (videoFormat.getHeight() > 320
								&& videoFormat.getHeight() < 645)
							break;
					} else {
						if (videoFormat.getHeight() > 640) {
							break;
						}
					}
				}

			} else {
				if (devcore <= 2) {
					videoFormat = ltvLowFormatPortrate;
				} else {
					videoFormat = ltvMediumFormatPortrate;
				}
			}
			if (videoFormat == null) {
				videoFormat = ltvLowFormatPortrate;
			}
		}

		return videoFormat;
	}

	/**
	 * start and stop only gate forwarding in onPreviewFrame; the camera keeps running.
	 */
	public void start() throws CaptureException {
		transmit = true;
	}

	public void stop() throws CaptureException {
		transmit = false;
	}

	public void dispose() throws CaptureException {
	}

	public void setObserver(CaptureObserver observer) {
		this.observer = observer;
	}

	/**
	 * Copies the frame into the shared buffer and hands that to the observer, so each call passes
	 * the same array and the next frame overwrites it. The last argument is width*3/2, 480 for
	 * width 320.
	 */
	private void onNewImageSent(byte[] bs, int width, int height, int timestamp) {
		if (this.observer != null && bs != null) {

			if (buffer == null || bs.length != buffer.length)
				buffer = new byte[bs.length];

			System.arraycopy(bs, 0, buffer, 0, buffer.length);
			this.observer.onNewImage(buffer, width, height, width * 3 / 2); // NV21 line length
		}
	}

	public void onPreviewFrame(byte[] cameraFrame, Camera camera) {
		if (camera == null || cameraFrame == null)
			return;

		// Hands the array back to the camera's buffer queue first, before any of the early returns
		// below.
		camera.addCallbackBuffer(cameraFrame);

		// Picks a format lazily; on failure it is logged and the next check drops the frame.
		if (videoFormat == null) {
			try {
				videoFormat = getVideoFormat();
			} catch (CaptureException e) {
				ClientApplication.errorToLog(e);
			}
		}

		if (videoFormat == null || !transmit)
			return;

		// Drops frames whose length differs from an NV21 frame of the chosen size,
		// width*height*3/2; for 640x480 that is 460800 bytes.
		if ((videoFormat.getWidth() * videoFormat.getHeight() * 3) / 2 != cameraFrame.length) {
			Log.e(TAG,
					"(videoFormat.getWidth() "
							+ " * videoFormat.getHeight() * 3 / 2)="
							+ (videoFormat.getWidth()
									* videoFormat.getHeight() * 3 / 2)
							+ " data.length=" + cameraFrame.length);

			return;
		}

		// The frame is copied into image so rotation and forwarding work on this object's array
		// rather than the camera's.
		if (image == null || cameraFrame.length != image.length)
			image = new byte[cameraFrame.length];

		try {
			System.arraycopy(cameraFrame, 0, image, 0, image.length);

			if (image != null) {
				framecount++;
				// In portrait the camera was given height x width as preview size, so the source
				// dimensions are passed swapped and rotated by currentRotation, 90 for camera 0
				// and 270 otherwise.
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {// vert
					onNewImageSent(rotate(image, image.length,
							videoFormat.getHeight(), videoFormat.getWidth(),
							currentRotation), videoFormat.getWidth(),
							videoFormat.getHeight(), 0);

				} else if (currentRotation == 180) {

					onNewImageSent(rotate(image, image.length,
							videoFormat.getWidth(), videoFormat.getHeight(),
							currentRotation), videoFormat.getWidth(),
							videoFormat.getHeight(), 0);
				} else
					onNewImageSent(image, videoFormat.getWidth(),
							videoFormat.getHeight(), 0);

			}

			// Once runCamera's deadline has passed, stops video-channel transmit one time and
			// marks that with -1.
			if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
				if (transmitingFrames != -1
						&& transmitingFrames < System.currentTimeMillis()) {
					Log.e(TAG, "onPreviewFrame stopVideoChannelTransmit()");
					ClientSingleton.getClassSingleton()
							.stopVideoChannelTransmit();
					transmitingFrames = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Starts the camera only when none is open and no start is marked. runCamera begins with
	 * closeCamera, which clears started again, so after a run the open camera is what blocks a
	 * second start.
	 */
	public void createCameraPreview() {

		ClientApplication
				.toLog("VideoActivity",
						"createCameraPreview IS_VIDEO_CHANNEL_VIEW="
								+ ClientSingleton.IS_VIDEO_CHANNEL_VIEW
								+ " camera=" + camera + " started=" + started);

		if (camera == null && !started) {
			started = true;
			try {
				runCamera();
			} catch (Exception e) {
				ClientApplication.errorToLog(e);
			}
		}
	}

	private int currentRotation;
	/**
	 * Open camera, or null when closed; isCameraStarted and createCameraPreview test it.
	 */
	Camera camera = null;

	/**
	 * Full start sequence; any failure inside is logged and the camera closed again, so setup
	 * errors do not reach the caller.
	 */
	protected void runCamera() throws Exception {
		closeCamera();

		try {
			camera = Camera.open(CURRENT_CAMERA);

			// Clears earlier preview targets and callbacks before attaching new ones.
			camera.setPreviewCallback(null);
			camera.setPreviewDisplay(null);
			camera.setPreviewTexture(null);

			try {
				// Prefers the view's texture; otherwise a SurfaceTexture tied to no view serves as
				// preview target and is released in closeCamera. Errors here are rethrown and end
				// the start.
				if (cameraView != null
						&& cameraView.getSurfaceTexture() != null) {
					cameraView.resetFrameCounter();
					camera.setPreviewTexture(cameraView.getSurfaceTexture());
				} else {
					tmpSurfaceTexture = new SurfaceTexture(0);
					camera.setPreviewTexture(tmpSurfaceTexture);
				}
			} catch (Exception e) {
				String err = e.toString();
				throw new UnsupportedOperationException(err);
			}

			camera.setPreviewCallbackWithBuffer(null);
			// getDisplayOrientation also sets the orientation field, which getVideoFormat (when it
			// picks a new format) and the preview-size branch below read, so it must run first.
			int rotation = getDisplayOrientation();
			rotation = getAutoDisplayOrientation(rotation, CURRENT_CAMERA,
					camera);

			videoFormat = getVideoFormat();

			toLog("runCamera videoFormat= "
					+ videoFormat.toString() + " currentCamera=" + CURRENT_CAMERA+" rotation="+rotation+" orientation="+orientation);
			
			Camera.Parameters params = camera.getParameters();

			// Portrait formats hold the height first, so the camera is asked for them swapped; a
			// 480x640 format gives preview size 640x480.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.setPreviewSize(videoFormat.getHeight(),
						videoFormat.getWidth());

			} else {
				params.setPreviewSize(videoFormat.getWidth(),
						videoFormat.getHeight());

			}

			params.setPreviewFormat(PREVIEW_FORMAT);
			params.setRecordingHint(true);

			camera.setParameters(params);
			// check that params are set
			params = camera.getParameters();

			// add some check, just to be safe
			Camera.Size size = params.getPreviewSize();
			if (size.width != videoFormat.getWidth()
					|| size.height != videoFormat.getHeight())
				toLog("Bad reported size, vanted "
						+ videoFormat.toString() + " ,got " + size.width + "x"
						+ size.height);

			if (params.getPreviewFrameRate() != videoFormat.getFPS()) {
				double fps = videoFormat.getFPS();
				double tmp = params.getPreviewFrameRate();
			}

			int imageFormat = params.getPreviewFormat();
			if (imageFormat != PREVIEW_FORMAT)
				toLog("Bad reported image format, wanted NV21 ("
						+ PREVIEW_FORMAT + ") got " + imageFormat);

			// Bytes per frame from the reported size and format; NV21 has 12 bits per pixel, so
			// 640x480 gives 460800. This sizes the callback buffers.
			int expectedFrameSize = size.width * size.height
					* ImageFormat.getBitsPerPixel(imageFormat) / 8;

			if (expectedFrameSize != videoFormat.getWidth()
					* videoFormat.getHeight() * 3 / 2) {
				int formatFrameSize = videoFormat.getWidth()
						* videoFormat.getHeight() * 3 / 2;
			}

			// Set only in portrait: 90 for camera 0, 270 for others; it drives frame rotation in
			// onPreviewFrame.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				currentRotation = CURRENT_CAMERA == 0 ? 90 : 270;
			}

			toLog("camera getAutoDisplayOrientation currentRotation="
					+ currentRotation + " CURRENT_CAMERA=" + CURRENT_CAMERA);

			try {
				// Failures from setDisplayOrientation are ignored; the preview still starts.
				camera.setDisplayOrientation(rotation);
			} catch (RuntimeException e) {
			}
			toLog("camera rotation=" + currentRotation);

			setupCallback(camera, this, expectedFrameSize);
			camera.startPreview();
			toLog("camera preview started");

			// Forwarding starts at once, and the video-channel deadline is seven seconds from now.
			transmit = true;
			transmitingFrames = System.currentTimeMillis() + (7000);

			// Each run starts a new frame-count logging thread; closeCamera stops the previous
			// one.
			printFrames = new PrintFrames();
		} catch (Exception ex) {
			ClientApplication.errorToLog(ex);
			toLog("ex=" + ex.toString());
			closeCamera();
		}
	}

	public boolean isCameraStarted() {
		return camera != null;
	}

	private boolean started = false;

	/**
	 * Clears the start flag and forwarding, stops the frame logger, releases the temporary
	 * texture, then stops and releases the camera. Release errors are ignored and camera is set to
	 * null regardless; with nothing open it only resets the flags.
	 */
	public void closeCamera() {
		started = false;
		transmit = false;

		if (printFrames != null)
			printFrames.stop();

		try {
			if (tmpSurfaceTexture != null)
				tmpSurfaceTexture.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		tmpSurfaceTexture = null;
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.setPreviewDisplay(null);
				camera.setPreviewTexture(null);
				camera.release();
			} catch (Exception e) {
			}
			camera = null;
		}

		ClientSingleton.toLog(TAG, "Camera closed camera=" + camera);
	}

	/**
	 * Angle for setDisplayOrientation from the camera mount angle and display rotation. Front
	 * camera: (orientation + rotation) % 360, then mirrored as (360 - result) % 360; 270 and 0
	 * give 270, then 90. Back camera: (orientation - rotation + 360) % 360; 90 and 90 give 0. The
	 * camera argument is not read.
	 */
	private int getAutoDisplayOrientation(int rotation, int defaultCameraId,
			Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(defaultCameraId, info);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + rotation) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - rotation + 360) % 360;
		}

		toLog("getAutoDisplayOrientation info.facing="
				+ info.facing + " info.orientation=" + info.orientation+" result="+result);
		return result;
	}

	private SurfaceTexture tmpSurfaceTexture = null;

	/**
	 * Turns the default display's rotation constant into degrees and, as a side effect, sets
	 * orientation: 0 and 180 count as portrait, 90 and 270 as landscape. Any other value gives 0
	 * degrees and leaves orientation unchanged.
	 */
	private int getDisplayOrientation() {

		WindowManager windowManager = (WindowManager) ClientSingleton
				.getClassSingleton().getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();

		int degrees = 0;

		toLog("getDisplayOrientation rotation "
				+ rotation);

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;

			orientation = Configuration.ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			degrees = 90;

			orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			degrees = 180;

			orientation = Configuration.ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;
		}

		ClientSingleton.toLog(TAG, "getDisplayOrientation degrees "
				+ degrees);
		
		

		return degrees;

	}

	/**
	 * Registers cdc as preview callback and queues NUM_CAMERA_PREVIEW_BUFFERS buffers of
	 * expectedFrameSize bytes. cameraBuffer is kept between runs and reallocated only when that
	 * size changes; out-of-memory is logged and that buffer skipped.
	 */
	private void setupCallback(Camera camera, AVCaptureStream cdc,
			int expectedFrameSize) {
		ClientSingleton
				.toLog(TAG,
						"getAutoDisplayOrientation setupCallback NUM_CAMERA_PREVIEW_BUFFERS="
								+ NUM_CAMERA_PREVIEW_BUFFERS);
		camera.setPreviewCallbackWithBuffer(null);
		camera.setPreviewCallback(cdc);
		for (int i = 0; i < NUM_CAMERA_PREVIEW_BUFFERS; ++i) {
			try {
				if (cameraBuffer == null
						|| cameraBuffer.length != expectedFrameSize)
					cameraBuffer = new byte[expectedFrameSize];
				camera.addCallbackBuffer(cameraBuffer);
			} catch (OutOfMemoryError e) {
				ClientSingleton.toLog(TAG, "OutOfMemoryError 413");

			} catch (Exception e) {
				ClientApplication.errorToLog(e);
			}
		}
	}

	byte[] cameraBuffer;

	private static byte[] rotateYUV420Degree180(byte[] nv21_aa, int imageWidth,
			int imageHeight) {

		byte[] nv21_rotated = new byte[imageWidth * imageHeight * 3 / 2];
		int i = 0;
		int count = 0;
		for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
			nv21_rotated[count] = nv21_aa[i];
			count++;
		}
		for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
				* imageHeight; i -= 2) {
			nv21_rotated[count++] = nv21_aa[i - 1];
			nv21_rotated[count++] = nv21_aa[i];
		}
		return nv21_rotated;
	}

	private void toLog(String str) {
		ClientSingleton.toLog(TAG, str);
	}

	/**
	 * Background thread that logs and resets framecount once a minute until stop. down is checked
	 * only after each sleep, so the thread may live up to a minute after stop.
	 */
	class PrintFrames implements Runnable {

		boolean down = false;

		public PrintFrames() {
			new Thread(this).start();
		}

		public void stop() {
			down = true;
		}

		@Override
		public void run() {
			while (!down) {
				try {
					Thread.sleep(60000);
					Log.e(this.getClass().getSimpleName(), "Camera frames "
							+ framecount);
					framecount = 0;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}

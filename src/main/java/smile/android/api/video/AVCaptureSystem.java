/*
 * Exposes the single AVCaptureStream through the CaptureSystem interface: one fixed device is
 * listed, and opening it returns the shared stream while, for a registered client, the camera
 * preview starts on the event thread pool; dispose closes the camera under the same condition.
 */
package smile.android.api.video;

import android.util.Log;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;

public class AVCaptureSystem implements CaptureSystem {

	/**
	 * Created once when the class loads; if construction fails the error is logged and it stays
	 * null.
	 */
	private static AVCaptureStream capture;
	static {
		try {
			capture = new AVCaptureStream();
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	public static AVCaptureStream getCaptureStream() {
		return capture;
	}

	private String TAG = "AVCaptureSystem";

	public AVCaptureSystem() {
		super();
	}

	public void init() {
		Log.i(TAG, "init");
	}

	public void dispose() {
		Log.i(TAG, "dispose");

		if (ClientSingleton.isRegistered()) {
			capture.closeCamera();
		}

	}

	public List getCaptureDeviceInfoList() {
		Log.i(TAG, "getCaptureDeviceInfoList");
		List devices = new ArrayList();
		devices.add(new CaptureDeviceInfo("android_camera",
				"Default_android_camera"));

		return devices;
	}

	public CaptureStream openCaptureStream(CaptureDeviceInfo dev) {
		try {
			// Thrown and caught only to print the current call stack.
			throw new Exception("openCaptureStream");
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientSingleton.toLog(TAG, "openCaptureStream "
				+ ClientSingleton.isRegistered());

		if (ClientSingleton.isRegistered()) {
			EventThreadPoolManager.getInstance().execute(() -> capture.createCameraPreview());
		}

		return capture;
	}
}

// Stand-in for LTI-CIVIL's com.lti.civil.CaptureObserver (see CaptureDeviceInfo): receives the
// captured frames of a CaptureStream.
package com.lti.civil;

public interface CaptureObserver {
	/** A frame of the stream's current VideoFormat, three bytes per pixel. */
	void onNewImage(CaptureStream stream, byte[] data);

	/** A frame of w x h pixels, rows lineLength bytes apart. */
	void onNewImage(byte[] data, int w, int h, int lineLength);

	void onError(CaptureStream stream, CaptureException e);
}

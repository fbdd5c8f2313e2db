// Stand-in for LTI-CIVIL's com.lti.civil.VideoFormat (see CaptureDeviceInfo); the type names the
// pixel format ("RGB24", "NV21" ...).
package com.lti.civil;

public class VideoFormat {
	private final String type;
	private final int width, height;
	private final float fps;

	public VideoFormat(String type, int width, int height, float fps) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	public String getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getFPS() {
		return fps;
	}

	/** "NV21 480x640 30.0": AVCaptureStream saves and parses formats in this form. */
	public String toString() {
		return type + " " + width + "x" + height + " " + fps;
	}
}

// Stand-in for LTI-CIVIL's com.lti.civil.CaptureDeviceInfo (capture library; the served
// com.github.sarxos:lti-civil-no-swt has another API and no camera can be had here).
package com.lti.civil;

public class CaptureDeviceInfo {
	private final String deviceID, description;

	public CaptureDeviceInfo(String deviceID, String description) {
		this.deviceID = deviceID;
		this.description = description;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getDescription() {
		return description;
	}
}

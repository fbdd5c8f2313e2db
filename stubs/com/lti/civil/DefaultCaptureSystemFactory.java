// Stand-in for LTI-CIVIL's com.lti.civil.DefaultCaptureSystemFactory (see CaptureDeviceInfo). On
// Android (java.vendor names it, as PhoneDevice tests) it gives the app's camera system
// smile.android.api.video.AVCaptureSystem; elsewhere GeneratedCaptureSystem, since no camera can
// be had here.
package com.lti.civil;

public class DefaultCaptureSystemFactory {
	private static final DefaultCaptureSystemFactory INSTANCE = new DefaultCaptureSystemFactory();

	public static DefaultCaptureSystemFactory instance() {
		return INSTANCE;
	}

	public CaptureSystem createCaptureSystem() throws CaptureException {
		if (!System.getProperty("java.vendor", "").contains("Android")) {
			return new GeneratedCaptureSystem();
		}
		try {
			return (CaptureSystem) Class.forName("smile.android.api.video.AVCaptureSystem").getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new CaptureException(e.toString());
		}
	}
}

// Stand-in for LTI-CIVIL's com.lti.civil.CaptureException (see CaptureDeviceInfo).
package com.lti.civil;

public class CaptureException extends Exception {
	public CaptureException(String message) {
		super(message);
	}
}

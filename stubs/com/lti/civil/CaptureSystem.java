// Stand-in for LTI-CIVIL's com.lti.civil.CaptureSystem (see CaptureDeviceInfo).
package com.lti.civil;

import java.util.List;

public interface CaptureSystem {
	void init() throws CaptureException;
	void dispose() throws CaptureException;
	List getCaptureDeviceInfoList() throws CaptureException;
	CaptureStream openCaptureStream(CaptureDeviceInfo info) throws CaptureException;
}

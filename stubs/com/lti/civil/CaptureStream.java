// Stand-in for LTI-CIVIL's com.lti.civil.CaptureStream (see CaptureDeviceInfo).
package com.lti.civil;

import java.util.List;

public interface CaptureStream {
	List<VideoFormat> enumVideoFormats() throws CaptureException;
	VideoFormat getVideoFormat() throws CaptureException;
	void setVideoFormat(VideoFormat format) throws CaptureException;
	void setObserver(CaptureObserver observer);
	void start() throws CaptureException;
	void stop() throws CaptureException;
	void dispose() throws CaptureException;
}

package com.smile.telephony;

import java.util.Hashtable;

/**
 * Receives a recording: PipeRecorder calls stopRecording when the last recorded socket is gone.
 */
public interface Recorder {
	public void startRecording(CTIPort port, String filename, Hashtable params);

	public void stopRecording(String extra);
}

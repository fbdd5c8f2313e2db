package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A call end that a CTIPort drives: a network port (SIP) or a device line. States: 1 idle, 3
 * offered, 4 connected, 5 calling, 6 accepted (ringing here), 7 disconnected, 8 alerting (ringing
 * there), 9 progress, 11 proceeding, 12 progress sent.
 */
public interface Port extends Resource {
	public int getState();

	/**
	 * @return 1 if a call is offered on the port, 0 if none; returns at once when none waits.
	 */
	public int waitCall(int timeout);

	/**
	 * Places a call (on a line: offers it to the user). @return "VOICE" when answered, "ALERTED",
	 * "PROGRESS" or "INBAND" while in progress, or the failure: "BUSY", "NO ANSWER", "NO DIAL TONE",
	 * "NO RINGBACK", "STOPPED", "COMPATIBILITY".
	 */
	public String makeCall(String number, int timeout, CallInfo info);

	/**
	 * Waits up to timeout seconds for the placed call to progress. @return as makeCall.
	 */
	public String progressCall(int timeout);

	/**
	 * Tells the caller of an offered call that it rings. @return 1 on success.
	 */
	public int acceptCall(int cause);

	public boolean answerCall(int timeout);

	public void dropCall(int cause);

	/**
	 * Ends what the port waits for (a call in progress, a play) from another thread.
	 */
	public void release();

	public String getCallingNumber();

	public String getCalledNumber();

	public String getConnectedNumber();

	public void setOriginNumber(String number);

	public int getDisconnectCause();

	public boolean isCallDisconnected();

	/**
	 * @return the call's "cti.*" properties.
	 */
	public Hashtable getCallInfo();

	/**
	 * @return the next digit or signal received, waiting up to timeout ms; 0 if none. Signals:
	 *         '\u001c' released, '\u001d' disconnected, '\u001e' fax.
	 */
	public char retriveSignal(int timeout);

	public void sendDigits(String digits);

	/**
	 * Digits received on this port that are not passed on to the port it is routed with.
	 */
	public void setDigitMask(char[] mask);

	public int play(InputStream in, char[] termMask, int timeout, WavAudioFormat format);

	public RouteSocket getRouteSocket();
}

package com.smile.telephony;

import smile.util.MimeMessage;

/**
 * Told by a device (the SIP device) of registrations, calls and messages.
 */
public interface DeviceListener {
	/**
	 * @return true if a new registration will be tried.
	 */
	public boolean onRegistrationLost(String id);

	public void onRegistrationFound(String id);

	/**
	 * A call waits to be taken by a port: ResourceManager.notifyWaitingPorts.
	 */
	public void incomingCallPresent();

	/**
	 * An offered call was cancelled before a port took it.
	 */
	public void incomingCallLost(CallInfo callinfo);

	/**
	 * The far end asked (SIP NOTIFY talk) to answer a ringing call.
	 */
	public void incomingCallRemoteAnswer();

	/**
	 * A message (SIP MESSAGE) arrived. @return the status to answer it with, 0 for the default.
	 */
	public int processMessage(MimeMessage message);

	/**
	 * The answer to a message sent with the given id.
	 */
	public boolean processResponse(String id, int code);

	public boolean processTimeout(String id);
}

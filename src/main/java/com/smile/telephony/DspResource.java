package com.smile.telephony;

/**
 * A resource that can send DTMF digits.
 */
public interface DspResource {
	public void sendDigits(String digits);
}

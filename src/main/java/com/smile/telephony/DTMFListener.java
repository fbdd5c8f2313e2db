package com.smile.telephony;

/**
 * Receives the DTMF digits a decoder finds.
 */
public interface DTMFListener {
	public void digitReceived(char digit);
}

package com.smile.telephony;

/**
 * A network port (SIP): opened on its device, and a call offered on it is checked before it is
 * taken.
 */
public interface SoftPort extends Port {
	public boolean open();

	/**
	 * @return false if the offered call cannot be taken (no common media); it is then rejected.
	 */
	public boolean proceed();
}

package com.smile.telephony;

/**
 * A named telephony resource: a line, a network port, a mixer.
 */
public interface Resource {
	public String getName();
}

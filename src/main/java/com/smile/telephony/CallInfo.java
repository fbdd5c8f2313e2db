package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What is known of a call: its "cti.*" attributes, and the diversions it went through.
 */
public class CallInfo {

	public static final String DIVERSION = "cti.DiversionInfo";

	private final Hashtable attributes;

	public CallInfo(Hashtable attributes) {
		this.attributes = attributes;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * @return diversion entries "number:reason", latest last; empty if the call was not diverted.
	 */
	public Vector getDiversionInfo() {
		Vector v = (Vector) attributes.get(DIVERSION);
		return v != null ? v : new Vector();
	}
}

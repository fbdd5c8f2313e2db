package com.smile.telephony;

/**
 * Told by a CTIPort's thread of a call on its port: 1 a call offered on the port (incoming on a
 * network port, dialled on a line), 2 the port connected by another CTIPort. The port is
 * disconnected when processEvent returns.
 */
public interface PortEventListener {
	public void processEvent(int event);
}

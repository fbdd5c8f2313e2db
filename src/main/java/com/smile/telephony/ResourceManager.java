package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Starts the devices (the phone device and the SIP device, each a ResourceProvider made by class
 * name) and gives a CTIPort for each of their ports.
 */
public class ResourceManager {

	static final String[] PROVIDERS = { "smile.cti.phone.PhoneDevice", "com.smile.telephony.sip.SipDevice" };
	static final int PORTS = 4;

	private final Vector<CTIPort> ports = new Vector<CTIPort>();

	/**
	 * @param name the board name each device is started with
	 */
	public ResourceManager(String name) throws Exception {
		for (String provider : PROVIDERS) {
			ResourceProvider device = (ResourceProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
			device.startBoard(name, new byte[PORTS]);
			Hashtable props = new Hashtable(device.getProperties());
			Resource[] resources = device.getResources();
			ResourceStore.toLog("ResourceManager " + device.getDeviceName() + ": " + resources.length + " ports");
			for (Resource r : resources) {
				if (r instanceof RTPMediaSocket)
					((RTPMediaSocket) r).setEndpointProperties(props);
				if (r instanceof SoftPort && !((SoftPort) r).open())
					ResourceStore.toLog("ResourceManager: " + r.getName() + " not opened");
				else if (r instanceof Port)
					ports.add(new CTIPort(this, (Port) r));
			}
		}
	}

	/**
	 * @return a CTIPort for each port, null if there is none.
	 */
	public CTIPort[] getPortDrivers() {
		return ports.isEmpty() ? null : ports.toArray(new CTIPort[ports.size()]);
	}

	public CTIPort getPortByName(String name) {
		for (CTIPort p : ports)
			if (p.getPortName().equals(name))
				return p;
		return null;
	}

	/**
	 * Wakes the ports waiting for a call, so they look for one now.
	 */
	public synchronized void notifyWaitingPorts() {
		notifyAll();
	}

	/**
	 * Waits up to timeout ms for notifyWaitingPorts.
	 */
	synchronized void waitForCall(long timeout) {
		try {
			wait(timeout);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * @return a free network port, now taken, or null if all are in use.
	 */
	CTIPort seizeSoftPort() {
		for (CTIPort p : ports)
			if (p.getPort() instanceof SoftPort && p.seize())
				return p;
		return null;
	}

	/**
	 * @return the ports in mixer.
	 */
	Vector getMixerPorts(Mixer mixer) {
		Vector v = new Vector();
		for (CTIPort p : ports)
			if (p.getMixer() == mixer)
				v.add(p);
		return v;
	}
}

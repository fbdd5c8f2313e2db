package com.smile.telephony;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * What the media ports of a signalling endpoint (SipEndpoint) share: the local addresses, STUN,
 * the media timeout and the jitter buffer bounds. The endpoint sets the protected fields.
 */
public class MediaEndpoint {

	private static Vector<InetAddress> localAddresses = new Vector<InetAddress>();

	/**
	 * STUN server for the media ports, null if none.
	 */
	public InetAddress stunAddress;
	public int stunPort = 3478;
	/**
	 * True if the address STUN finds may be given to the far end.
	 */
	protected boolean natUsable;
	/**
	 * ms without media after which a call is dropped, 0 for never.
	 */
	protected int socketTimeout;
	/**
	 * ms of received audio held before it is played, and held at most.
	 */
	protected int minJitter, maxJitter = 960;

	/**
	 * Reads the addresses of the interfaces that are up, for getLocalAddress.
	 */
	public static void checkNetworkInterfaces() {
		Vector<InetAddress> found = new Vector<InetAddress>();
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				if (ni.isUp())
					for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();)
						found.add(a.nextElement());
			}
		} catch (Exception ex) {
			ResourceStore.error("checkNetworkInterfaces", ex);
		}
		if (!found.equals(localAddresses))
			ResourceStore.toLog("Network interfaces: " + found);
		localAddresses = found;
	}

	public boolean isStunUsable() {
		return stunAddress != null;
	}

	public boolean isNatUsable() {
		return natUsable;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * @return the local address the far end reaches this endpoint's media at: the address of the
	 *         interface that routes to router (if given) or remote; localHost, the signalling
	 *         address, when that interface can't be found.
	 */
	public String getLocalAddress(String remote, String router, String localHost) throws Exception {
		String target = router != null && router.length() > 0 ? router : remote;
		if (target != null && target.indexOf(':') > 0 && target.indexOf(':') == target.lastIndexOf(':'))
			target = target.substring(0, target.indexOf(':'));
		if (target != null) {
			DatagramSocket probe = new DatagramSocket();
			try {
				probe.connect(new InetSocketAddress(InetAddress.getByName(target), 9));
				InetAddress a = probe.getLocalAddress();
				if (!a.isAnyLocalAddress() && (localAddresses.isEmpty() || localAddresses.contains(a)))
					return a.getHostAddress();
			} finally {
				probe.close();
			}
		}
		if (localHost == null)
			throw new Exception("No local address for " + remote);
		return localHost;
	}
}

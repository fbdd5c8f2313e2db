package com.smile.telephony;

/**
 * A socket that carries a call's media and can be routed with another: the audio of a routed
 * receiver is played by this socket, and this socket's audio goes to a routed transmitter.
 */
public abstract class RouteSocket {

	public static final int RECEIVE = 1;
	public static final int TRANSMIT = 2;

	/**
	 * The socket this one was last routed with both ways.
	 */
	protected RouteSocket socket;

	/**
	 * Routes the peer with this socket.
	 *
	 * @param mode RECEIVE: the peer's audio to this socket, TRANSMIT: this socket's audio to the
	 *             peer, or both
	 */
	public boolean route(RouteSocket peer, int mode) {
		if ((mode & RECEIVE) != 0 && !routeReceiver(peer))
			return false;
		if ((mode & TRANSMIT) != 0 && !routeTransmitter(peer)) {
			if ((mode & RECEIVE) != 0)
				unrouteReceiver(peer);
			return false;
		}
		if (mode == (RECEIVE | TRANSMIT)) {
			socket = peer;
			peer.socket = this;
		}
		onRoute();
		peer.onRoute();
		return true;
	}

	/**
	 * Undoes both directions of a route with the peer.
	 */
	public void unroute(RouteSocket peer) {
		unrouteReceiver(peer);
		unrouteTransmitter(peer);
		if (socket == peer)
			socket = null;
		if (peer.socket == this)
			peer.socket = null;
	}

	/**
	 * Called on both sockets once they are routed.
	 */
	public void onRoute() {
	}

	protected abstract boolean routeReceiver(RouteSocket sock);

	protected abstract boolean unrouteReceiver(RouteSocket sock);

	protected abstract boolean routeTransmitter(RouteSocket sock);

	protected abstract boolean unrouteTransmitter(RouteSocket sock);
}

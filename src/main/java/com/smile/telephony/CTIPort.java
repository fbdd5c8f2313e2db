package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.video.SipVideoPort;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import smile.util.ResourceStore;

/**
 * Drives one port for call control. Its thread looks for a call offered on the port and tells the
 * PortEventListener (event 1), or tells it that another CTIPort connected this one (event 2); the
 * port is disconnected when the listener returns. connect places or offers a call from this port
 * to a number (through a free network port) or to a port by name, and routes the two ports' media
 * when it is answered; ports joined in a conference are routed to a Mixer instead.
 */
public class CTIPort implements Runnable {

	private static final String DISCONNECTED = "DISCONNECT";

	private final ResourceManager manager;
	private final Port port;
	private PortEventListener listener;
	private boolean busy, connected;
	private CTIPort routed, target;
	private Mixer mixer;
	private String calledNumber, forwarded = "", digits = "", breakDigit = "", status = "";
	private int cause;

	CTIPort(ResourceManager manager, Port port) {
		this.manager = manager;
		this.port = port;
		Thread thread = new Thread(this, "CTIPort-" + port.getName());
		thread.setDaemon(true);
		thread.start();
	}

	public Port getPort() {
		return port;
	}

	public String getPortName() {
		return port.getName();
	}

	public String toString() {
		return getPortName();
	}

	public void setPortEventListener(PortEventListener listener) {
		this.listener = listener;
	}

	Mixer getMixer() {
		return mixer;
	}

	/**
	 * Takes the port for a call placed from another port. @return false if it is in use.
	 */
	synchronized boolean seize() {
		if (busy)
			return false;
		busy = true;
		return true;
	}

	public void run() {
		for (;;) {
			int event = 0;
			if (listener != null) {
				boolean look = false;
				synchronized (this) {
					if (connected) {
						connected = false;
						event = 2;
					} else if (!busy)
						look = busy = true;
				}
				if (look) {
					try {
						if (port.waitCall(0) == 1 && (!(port instanceof SoftPort) || ((SoftPort) port).proceed()))
							event = 1;
					} catch (Exception e) {
						ResourceStore.error(getPortName(), e);
					}
					if (event == 0)
						synchronized (this) {
							busy = false;
						}
				}
			}
			if (event == 0) {
				manager.waitForCall(1000);
				continue;
			}
			try {
				listener.processEvent(event);
			} catch (Throwable t) {
				ResourceStore.error(getPortName(), t);
			}
			disconnect();
		}
	}

	// -- placing and taking calls --

	public boolean answerCall() {
		return port.answerCall(30);
	}

	public String connect(String dest, int timeout, String prompt, String mask) {
		return connect(dest, timeout, prompt, mask, null);
	}

	/**
	 * Connects this port to dest: a port name (the call on this port is offered to it), or a number
	 * called through a free network port. A port or dest in a conference joins it. While this port
	 * is already connected, dest are digits sent to the far end.
	 *
	 * @param timeout seconds to wait for an answer
	 * @param prompt not used: no caller gives one
	 * @param mask digits received here that are not passed on to the connected port
	 * @param calling the calling number to give, null for the port's own
	 * @return "VOICE" when connected, else the failure (see Port.makeCall), "COMPATIBILITY" if the
	 *         media could not be routed, DISCONNECTED if this port's call ended meanwhile
	 */
	public String connect(String dest, int timeout, String prompt, String mask, String calling) {
		if (mask != null && mask.length() > 0)
			port.setDigitMask(mask.toCharArray());
		CTIPort t = manager.getPortByName(dest);
		if (t == null && (routed != null || mixer != null)) {
			dial(dest);
			return "VOICE";
		}
		if (t == this)
			return "BUSY";
		if (t != null && (mixer != null || t.mixer != null))
			return join(mixer != null ? mixer : t.mixer, t) ? "VOICE" : "COMPATIBILITY";
		if (t != null) {
			if (!t.seize()) {
				cause = 17;
				return "BUSY";
			}
			port.acceptCall(1);
		} else if ((t = manager.seizeSoftPort()) == null) {
			cause = 34;
			return "NO DIAL TONE";
		}
		target = t;
		if (calling != null)
			t.port.setOriginNumber(calling);
		// a network port offers or answers video as the port it is to be routed with has it
		if (t.port instanceof SipVideoPort && port instanceof VideoResource)
			((SipVideoPort) t.port).setVideoPeer((VideoResource) port);
		if (port instanceof SipVideoPort && t.port instanceof VideoResource)
			((SipVideoPort) port).setVideoPeer((VideoResource) t.port);
		String r = call(t, t.port instanceof SoftPort ? dest : calling != null ? calling : port.getCallingNumber(), timeout);
		if (r.equals("VOICE") && !(t.port instanceof SoftPort) && !port.answerCall(timeout))
			r = DISCONNECTED;
		if (r.equals("VOICE") && routed != t && !route(t))
			r = "COMPATIBILITY";
		if (r.equals("VOICE")) {
			synchronized (t) {
				t.connected = true;
			}
			manager.notifyWaitingPorts();
			return r;
		}
		if (routed == t)
			unroute();
		cause = r.equals("COMPATIBILITY") ? 88 : t.port.getDisconnectCause();
		try {
			forwarded = t.port.getConnectedNumber();
		} catch (Exception e) {
			forwarded = "";
		}
		t.disconnect(cause);
		return r;
	}

	/**
	 * Calls number on port t and waits for the answer; early media (INBAND) is routed at once.
	 * If this port's own call ends meanwhile, t is released.
	 */
	private String call(final CTIPort t, String number, int timeout) {
		final AtomicBoolean waiting = new AtomicBoolean(true);
		new Thread(getPortName() + "-watch") {
			public void run() {
				while (waiting.get()) {
					if (port.isCallDisconnected()) {
						t.port.release();
						return;
					}
					try {
						sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
		long end = System.currentTimeMillis() + timeout * 1000L;
		try {
			String r = t.port.makeCall(number, timeout, getCallInfo());
			while (r.equals("ALERTED") || r.equals("PROGRESS") || r.equals("INBAND")) {
				if (r.equals("INBAND") && routed != t)
					route(t);
				int left = (int) ((end - System.currentTimeMillis()) / 1000);
				if (left <= 0)
					return "NO ANSWER";
				r = t.port.progressCall(left);
			}
			return port.isCallDisconnected() ? DISCONNECTED : r;
		} finally {
			waiting.set(false);
		}
	}

	private boolean route(CTIPort t) {
		if (!port.getRouteSocket().route(t.port.getRouteSocket(), RouteSocket.RECEIVE | RouteSocket.TRANSMIT))
			return false;
		routed = t;
		t.routed = this;
		return true;
	}

	private void unroute() {
		CTIPort r = routed;
		if (r != null) {
			port.getRouteSocket().unroute(r.port.getRouteSocket());
			r.routed = null;
			routed = null;
		}
	}

	/**
	 * Sends digits to the far end of this port's connection: the connected port, or the other
	 * members of the conference.
	 */
	public void dial(String digits) {
		CTIPort r = routed;
		if (r != null)
			r.port.sendDigits(digits);
		else if (mixer != null && port.getRouteSocket() instanceof PipeSocket)
			for (int i = 0; i < digits.length(); i++)
				mixer.transmitDigit(digits.charAt(i), (PipeSocket) port.getRouteSocket());
	}

	public void disconnect() {
		disconnect(16);
	}

	/**
	 * Ends the call on this port with a cause (Q.850: 16 normal, 17 busy, 23 redirected) and frees
	 * the port; a port connected to it notices that it is no longer routed.
	 */
	public void disconnect(int cause) {
		unroute();
		if (mixer != null) {
			port.getRouteSocket().unroute(mixer);
			mixer = null;
		}
		synchronized (this) {
			if (!busy)
				return;
			busy = connected = false;
		}
		try {
			port.dropCall(cause);
		} catch (Exception e) {
			ResourceStore.error(getPortName(), e);
		}
		calledNumber = null;
		digits = breakDigit = status = "";
	}

	// -- conference --

	/**
	 * Moves this port's call into a conference: the port this one is connected with, and this port
	 * (mode RouteSocket.RECEIVE: heard, TRANSMIT: hears the others), are routed to the mixer.
	 *
	 * @param m the conference, null for a new one
	 */
	public boolean routeToMixer(Mixer m, int mode) {
		if (m == null)
			m = mixer != null ? mixer : new Mixer("mixer-" + getPortName());
		CTIPort r = routed;
		unroute();
		if (r != null)
			r.enter(m, RouteSocket.RECEIVE | RouteSocket.TRANSMIT);
		return enter(m, mode);
	}

	private boolean join(Mixer m, CTIPort t) {
		return routeToMixer(m, RouteSocket.RECEIVE | RouteSocket.TRANSMIT) && t.routeToMixer(m, RouteSocket.RECEIVE | RouteSocket.TRANSMIT);
	}

	private boolean enter(Mixer m, int mode) {
		if (mixer == m)
			return true;
		if (!m.route(port.getRouteSocket(), mode))
			return false;
		mixer = m;
		return true;
	}

	public Vector getConferencePorts() {
		return mixer == null ? new Vector() : manager.getMixerPorts(mixer);
	}

	public boolean inConference() {
		return mixer != null;
	}

	public boolean isRouted() {
		return routed != null || mixer != null;
	}

	public CTIPort getRoutedPort() {
		return routed;
	}

	public String getRoutedPortName() {
		CTIPort r = routed;
		return r != null ? r.getPortName() : "";
	}

	// -- digits and tones --

	/**
	 * Collects digits received on the port.
	 *
	 * @param max digits to collect
	 * @param timeout seconds
	 * @param term digits that end the collection (the break digit), not collected
	 * @return "DTMF" with digits (getDigitsBuffer, getBreakDigit), "TERMINATION" when the time ran
	 *         out with none or the port was released, "DISCONNECT", or "FAX" when fax starts
	 */
	public String getDigits(int max, int timeout, String term) {
		digits = breakDigit = "";
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (digits.length() < max) {
			if (port.isCallDisconnected())
				return DISCONNECTED;
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			char c = port.retriveSignal((int) Math.min(left, 1000));
			if (c == 0)
				continue;
			if (c == '\u001d')
				return DISCONNECTED;
			if (c == '\u001c')
				return "TERMINATION";
			if (c == '\u001e')
				return "FAX";
			if (c == '!' && port instanceof SoftPort) {
				status = status.equals("on hold") ? "resumed" : "on hold";
				continue;
			}
			if (term != null && term.indexOf(c) != -1) {
				breakDigit = String.valueOf(c);
				return "DTMF";
			}
			digits += c;
		}
		return digits.length() > 0 ? "DTMF" : "TERMINATION";
	}

	public String getDigitsBuffer() {
		return digits;
	}

	public String getBreakDigit() {
		return breakDigit;
	}

	/**
	 * Plays a tone of ToneGenerator times over on the port. @return the last play result.
	 */
	public int playTone(String tone, int times) {
		int code = 0;
		for (int i = 0; i < times && !port.isCallDisconnected(); i++)
			code = port.play(new ByteArrayInputStream(ToneGenerator.get(tone)), null, 0, WavAudioFormat.PCM_LINEAR16);
		return code;
	}

	// -- call data --

	/**
	 * @return "on hold" or "resumed" once the far end put the call on hold, else "".
	 */
	public String getPortStatus() {
		return status;
	}

	public boolean isDisconnected() {
		return port.isCallDisconnected();
	}

	public int getCause() {
		return cause;
	}

	/**
	 * @return the Q.850 cause of a connect result.
	 */
	public int getCause(String result) {
		if (result.equals("NO ANSWER"))
			return 19;
		if (result.equals("NO RINGBACK"))
			return 18;
		if (result.equals("NO DIAL TONE"))
			return cause == 34 ? 34 : 38;
		if (result.equals("COMPATIBILITY"))
			return 88;
		if (result.equals("STOPPED") || result.equals(DISCONNECTED))
			return 16;
		return cause;
	}

	/**
	 * @return where the last call was redirected to (with cause 22 or 23).
	 */
	public String getForwardedNumber() {
		return forwarded;
	}

	public void setOriginationNumber(String number) {
		port.setOriginNumber(number);
	}

	public void setCalledNumber(String number) {
		calledNumber = number;
	}

	public String getCalledNumber() {
		return calledNumber != null ? calledNumber : port.getCalledNumber();
	}

	public String getCallingNumber() {
		return port.getCallingNumber();
	}

	/**
	 * @return the far party: the port's own, or that of the port it is connected with.
	 */
	public String getConnectedNumber() {
		if (!busy)
			return "";
		String n = port.getConnectedNumber();
		CTIPort r = routed;
		return (n == null || n.length() == 0) && r != null ? r.port.getConnectedNumber() : n;
	}

	/**
	 * @return the call's properties: those of the connected port, then the port's own.
	 */
	public Hashtable getCallProperties() {
		Hashtable h = new Hashtable();
		CTIPort r = routed;
		if (r != null)
			h.putAll(r.port.getCallInfo());
		h.putAll(port.getCallInfo());
		return h;
	}

	public CallInfo getCallInfo() {
		return new CallInfo(getCallProperties());
	}
}

package com.smile.telephony;

import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.codec.Opus;
import com.smile.telephony.rtp.RTP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * The media half of a network port (SipPort): the RTP session, the codec capabilities offered and
 * accepted, SDES keys for SRTP, the digits and signals received, and play/record on the call.
 * Capability words: bits 8-15 the codec id, bits 0-7 frames per packet, bit 16 silence suppression
 * (for T.38: TCF sent over the network).
 */
public abstract class RTPMediaSocket extends PipeSocket implements MediaSocket, Resource, DspResource, DTMFListener {

	private static final String SUITE = "AES_CM_128_HMAC_SHA1_80";
	private static final String DIGITS = "0123456789*#ABCD";
	private static final int RTP_BASE = 16384, RTP_PORTS = 16384;
	private static final Random random = new Random();
	private static int count;

	/**
	 * Results of play and record, besides the code given to terminate.
	 */
	public static final int END_OF_DATA = 1, TERM_DIGIT = 2, TIMEOUT = 4;

	protected MediaEndpoint endpoint;
	protected int[] capabilities = new int[0];
	protected int[] parameters = new int[8];
	protected Hashtable<Integer, AudioCodec> localCapabilitiesInfo = new Hashtable<Integer, AudioCodec>();
	protected Hashtable<Integer, AudioCodec> remoteCapabilitiesInfo = new Hashtable<Integer, AudioCodec>();
	protected int preferredCapability;
	/**
	 * DTMF transport: 1 SIP INFO, 2 RFC 2833, 3 in band.
	 */
	protected int dtmfInfo = 2;
	/**
	 * True while the SDP gives the far end the routed port's media address (media bypass).
	 */
	protected boolean signallingOnly;
	protected boolean reopenRTPAllowed = true;
	protected boolean changeReceiverReq;
	/**
	 * The far end's media address, "host:port".
	 */
	protected String remoteOpen;
	/**
	 * ms: the wait for a first answer or an ACK, after a provisional answer, for an answer to our
	 * re-INVITE/UPDATE.
	 */
	protected int T1 = 32000, T2 = 32000, T3 = 32000;

	private final String name = "RTP" + (++count);
	private final Vector<Integer> accepted = new Vector<Integer>();
	private final StringBuffer signals = new StringBuffer();
	private RTP rtp;
	private String localKey, remoteCrypto;
	private Vector<String> localCrypto;
	private boolean terminated, faxing;
	private int terminateCode;

	public String getName() {
		return name;
	}

	public void toLog(String text) {
		ResourceStore.toLog(getName() + ": " + text);
	}

	public void setEndpoint(MediaEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	public MediaEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * Takes the endpoint's port settings ("H323_CAPABILITIES", "H323_PARAMETERS", ...).
	 */
	public abstract void setEndpointProperties(Hashtable props);

	public abstract int getState();

	public abstract void forceDisconnect();

	/**
	 * Offers the media again, after the local address changed.
	 */
	public abstract boolean redefineMedia();

	public int getSocketTimeout() {
		return endpoint != null ? endpoint.getSocketTimeout() : 0;
	}

	protected int getMinJitter() {
		return endpoint != null ? endpoint.minJitter : super.getMinJitter();
	}

	protected int getMaxJitter() {
		return endpoint != null ? endpoint.maxJitter : super.getMaxJitter();
	}

	// -- capabilities --

	protected void setLocalCapabilities(int[] caps) {
		capabilities = caps != null ? caps : new int[0];
		localCapabilitiesInfo.clear();
		for (int cap : capabilities) {
			AudioCodec ac = AudioCodec.getAudioCodec((cap >> 8) & 0xFF);
			if (ac != null)
				localCapabilitiesInfo.put(cap, ac);
		}
	}

	protected void setLocalParameters(int[] params) {
		parameters = new int[Math.max(8, params != null ? params.length : 0)];
		if (params != null)
			System.arraycopy(params, 0, parameters, 0, params.length);
	}

	/**
	 * @return the local capability word of codec id, 0 if not supported.
	 */
	protected int getCapability(int id) {
		for (int cap : capabilities)
			if (((cap >> 8) & 0xFF) == id)
				return cap;
		return 0;
	}

	protected int[] getOfferedCapabilities() {
		return capabilities.clone();
	}

	protected void clearAcceptedCapabilities() {
		remoteCapabilitiesInfo.clear();
		accepted.clear();
		preferredCapability = 0;
	}

	protected void setMediaParameters(int id, boolean suppression, int frames) {
		setMediaParameters(id, suppression, frames, 0);
	}

	/**
	 * Accepts a codec the far end offered if it is supported here, with the far end's packet size
	 * (frames, 0 for the local one). The first accepted codec is preferred, unless one is the codec
	 * of selected (the capability in use), which stays preferred.
	 */
	protected void setMediaParameters(int id, boolean suppression, int frames, int selected) {
		int local = getCapability(id);
		AudioCodec ac = AudioCodec.getAudioCodec(id);
		if (local == 0 || ac == null)
			return;
		int cap = (id << 8) | (frames > 0 ? Math.min(frames, 0xFF) : local & 0xFF) | (suppression ? 0x10000 : 0);
		remoteCapabilitiesInfo.put(cap, ac);
		accepted.add(cap);
		if (preferredCapability == 0 || ((selected >> 8) & 0xFF) == id)
			preferredCapability = cap;
	}

	protected void removeMediaParameters(int id) {
		for (Integer cap : new Vector<Integer>(accepted))
			if (((cap >> 8) & 0xFF) == id) {
				accepted.remove(cap);
				remoteCapabilitiesInfo.remove(cap);
			}
		if (((preferredCapability >> 8) & 0xFF) == id)
			preferredCapability = accepted.isEmpty() ? 0 : accepted.firstElement();
	}

	protected void setPreferredCapability(int id) {
		for (Integer cap : accepted)
			if (((cap >> 8) & 0xFF) == id)
				preferredCapability = cap;
	}

	/**
	 * @return the accepted capability words, the preferred first.
	 */
	protected Vector getAcceptedCapabilities() {
		Vector<Integer> v = new Vector<Integer>(accepted);
		if (v.remove((Integer) preferredCapability))
			v.add(0, preferredCapability);
		return v;
	}

	// -- media address --

	protected void setMediaAddress(String ip, int port, String origin) throws Exception {
		remoteOpen = ip + ":" + port;
		toLog("media address " + remoteOpen + " origin " + origin);
		if (rtp != null)
			rtp.setRemoteAddress(InetAddress.getByName(ip), port);
	}

	/**
	 * @return the far end media address of the RTP port this one is routed with, which the SDP may
	 *         give instead of our own; null if there is none.
	 */
	protected String getMediaAddress(boolean update) {
		return socket instanceof RTPMediaSocket ? ((RTPMediaSocket) socket).remoteOpen : null;
	}

	/**
	 * @return false while the routed RTP port's far end address is not yet known.
	 */
	protected boolean isMediaAddressReady(boolean update) {
		return !(socket instanceof RTPMediaSocket) || ((RTPMediaSocket) socket).remoteOpen != null;
	}

	protected void setLocalMediaAddress(boolean bypass) {
		signallingOnly = bypass;
	}

	/**
	 * Media may go straight between the far end at peer and the media address only if both are on
	 * the same side of a NAT: both private or both public.
	 */
	protected boolean allowDirectConnection(InetAddress peer, InetAddress media) {
		return peer != null && !media.isLoopbackAddress() && peer.isSiteLocalAddress() == media.isSiteLocalAddress();
	}

	protected String getLocalAddress(InetAddress remote, String router, String localHost) throws Exception {
		RTP r = getRTP();
		if (r.isNatAddress())
			return r.getLocalAddress();
		return endpoint.getLocalAddress(remote != null ? remote.getHostAddress() : null, router, localHost);
	}

	protected int getLocalDataPort() {
		try {
			return getRTP().getLocalPort();
		} catch (Exception e) {
			ResourceStore.error(getName(), e);
			return 0;
		}
	}

	protected int getSocketLocalPort() {
		return rtp != null ? rtp.getSocketLocalPort() : getLocalDataPort();
	}

	protected InetAddress getRemoteAddress() {
		return rtp != null ? rtp.getRemoteAddress() : null;
	}

	/**
	 * The RTP session, opened on an even port from 16384 (RTCP on the next one).
	 */
	private synchronized RTP getRTP() throws Exception {
		for (int i = 0; rtp == null; i++)
			try {
				rtp = new RTP(this, RTP_BASE + 2 * random.nextInt(RTP_PORTS / 2 - 1), InetAddress.getByName("0.0.0.0"), 0);
				if (endpoint != null && endpoint.isStunUsable())
					rtp.setStunAddress(endpoint.stunAddress, endpoint.stunPort);
				if (remoteOpen != null) {
					int p = remoteOpen.lastIndexOf(':');
					rtp.setRemoteAddress(InetAddress.getByName(remoteOpen.substring(0, p)), Integer.parseInt(remoteOpen.substring(p + 1)));
				}
			} catch (Exception e) {
				if (i == 20)
					throw e;
			}
		return rtp;
	}

	// -- SRTP keys (SDES, RFC 4568) --

	/**
	 * Makes our offer: a new key with the AES_CM_128_HMAC_SHA1_80 suite.
	 */
	protected void setLocalCryptoCapabilities() {
		if (localKey == null) {
			byte[] key = new byte[30];
			new SecureRandom().nextBytes(key);
			localKey = Base64.getEncoder().encodeToString(key);
		}
		localCrypto = new Vector<String>();
		localCrypto.add("1 " + SUITE + " inline:" + localKey);
		remoteCrypto = null;
	}

	/**
	 * @return our crypto attributes, each "tag suite inline:key".
	 */
	protected Vector getLocalCryptoCapabilities() {
		return localCrypto;
	}

	/**
	 * Takes the first of the far end's crypto attributes with a suite SRTP supports; our key then
	 * goes with the same tag and suite. With none, media stays plain RTP.
	 */
	protected void setRemoteCryptoCapabilities(Vector crypto) {
		remoteCrypto = null;
		if (crypto == null || localCrypto == null)
			return;
		for (Object o : crypto) {
			String[] parts = o.toString().trim().split("\\s+");
			if (parts.length >= 3 && parts[1].matches("AES_CM_128_HMAC_SHA1_(80|32)") && parts[2].startsWith("inline:")) {
				remoteCrypto = o.toString();
				localCrypto = new Vector<String>();
				localCrypto.add(parts[0] + " " + parts[1] + " inline:" + localKey);
				return;
			}
		}
	}

	private RTP startRTP() throws Exception {
		RTP r = getRTP();
		if (remoteCrypto != null)
			r.setCryptoParameters(localCrypto.firstElement(), remoteCrypto);
		return r;
	}

	// -- transmit and receive --

	protected void startTransmit(AudioCodec ac, int frames, HashMap prms) {
		try {
			RTP r = startRTP();
			if (ac.isFax())
				startFax(r);
			else
				r.startTransmitter(ac, frames > 0 ? frames : 2, prms);
		} catch (Exception e) {
			ResourceStore.error(getName(), e);
		}
	}

	protected void startReceive(AudioCodec ac) {
		try {
			startRTP().startReceiver(ac, true, dtmfInfo == 3);
		} catch (Exception e) {
			ResourceStore.error(getName(), e);
		}
	}

	protected void stopTransmit() {
		faxing = false;
		if (rtp != null)
			rtp.stopTransmitter();
	}

	protected void stopReceive() {
		if (rtp != null)
			rtp.stopReceiver();
	}

	/**
	 * T.38 over UDPTL: each read of the playing stream is one datagram, sent as it is.
	 */
	private void startFax(final RTP r) {
		faxing = true;
		new Thread(getName() + "-fax") {
			public void run() {
				byte[] buf = new byte[1500];
				while (faxing)
					try {
						int n = readBuffer(buf, 0, buf.length);
						if (n > 0)
							r.sendDataPacket(buf, n);
						else
							Thread.sleep(10);
					} catch (Exception e) {
						break;
					}
			}
		}.start();
	}

	/**
	 * A datagram that is not RTP: T.38 data while the fax codec is received.
	 */
	public void onReceiveData(byte[] data, int length) {
		if (rtp != null && rtp.getPayloadType() == 256)
			try {
				writeBuffer(data, 0, length);
			} catch (Exception e) {
			}
	}

	/**
	 * An RTP packet: its payload goes to the routed socket if it is of the received codec (isReceivedCodec).
	 * jitter ms of audio were lost before it, which the Opus decoder conceals.
	 */
	public void onReceiveData(byte[] buf, int size, int pt, int offset, boolean isReceivedCodec, int jitter) {
		if (!isReceivedCodec)
			return;
		try {
			OutputStream o = out;
			if (jitter > 0 && o instanceof ConvertedOutputStream && ((ConvertedOutputStream) o).getDecoder() instanceof Opus)
				o.write(null, 0, jitter * 64);
			writeBuffer(buf, offset, size - offset);
		} catch (Exception e) {
		}
	}

	// -- call --

	/**
	 * A call starts: the RTP session is opened so its address can be offered.
	 */
	protected void onAcceptCall() {
		terminated = false;
		getLocalDataPort();
	}

	/**
	 * Ends a play, record or signal wait in progress with code.
	 */
	protected void terminate(int code) {
		terminateCode = code;
		terminated = true;
		synchronized (signals) {
			signals.notifyAll();
		}
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * The call ended: closes the RTP session and forgets its media.
	 */
	protected void clear() {
		faxing = false;
		if (rtp != null)
			rtp.close();
		rtp = null;
		clearAcceptedCapabilities();
		remoteOpen = null;
		localKey = remoteCrypto = null;
		localCrypto = null;
		signallingOnly = changeReceiverReq = false;
	}

	public Hashtable getCallInfo() {
		Hashtable info = new Hashtable();
		AudioCodec ac = playCodec != null ? playCodec : recCodec;
		if (ac != null)
			info.put("cti.AudioCodec", ac.getName());
		return info;
	}

	public String getSessionInfo() {
		RTP r = rtp;
		if (r == null)
			return getName() + " no media";
		return getName() + " rtp " + r.getLocalPort() + "->" + r.getRemoteAddress() + ":" + r.getRemotePort() + " sent=" + r.getPacketsSent()
			+ " received=" + r.getPacketsReceived() + " lost=" + r.getPacketsLost() + " jitter=" + r.getJitter() + " " + r.getSessionInfo();
	}

	// -- digits and signals --

	/**
	 * A digit or signal received: kept for retriveSignal, and a DTMF digit is also passed on to the
	 * routed socket.
	 */
	public void digitReceived(char c) {
		synchronized (signals) {
			signals.append(c);
			signals.notifyAll();
		}
		if (DIGITS.indexOf(c) != -1)
			transmitDigit(c);
	}

	protected void clearDigitBuffer() {
		synchronized (signals) {
			signals.setLength(0);
		}
	}

	protected void setDigitBuffer(String s) {
		synchronized (signals) {
			signals.setLength(0);
			signals.append(s);
			signals.notifyAll();
		}
	}

	/**
	 * @return the next signal, waiting up to timeout ms; 0 if none came or terminate was called.
	 */
	public char retriveSignal(int timeout) {
		synchronized (signals) {
			long end = System.currentTimeMillis() + timeout;
			try {
				for (long wait; signals.length() == 0 && !terminated && (wait = end - System.currentTimeMillis()) > 0;)
					signals.wait(wait);
			} catch (InterruptedException e) {
			}
			terminated = false;
			if (signals.length() == 0)
				return 0;
			char c = signals.charAt(0);
			signals.deleteCharAt(0);
			return c;
		}
	}

	/**
	 * Sends digits: RFC 2833 events, or in band tones when the far end takes no events.
	 */
	public void sendDigits(String digits) {
		if (dtmfInfo == 3) {
			AudioCodec ac = playCodec;
			for (int i = 0; ac != null && i < digits.length(); i++) {
				byte[] tone = ToneGenerator.get(digits.substring(i, i + 1));
				InputStream in = new AudioConverter().getInputStream(new ByteArrayInputStream(tone), ac);
				if (in != null)
					play(in, null, 0, ac, getPlayBufferDepth());
			}
		} else if (rtp != null)
			rtp.sendDigits(digits, 100, 100, 10);
	}

	/**
	 * Sends a digit received by the RTP port routed to this one.
	 */
	public void transmitDigit(char c, RTPMediaSocket from) {
		sendDigits(String.valueOf(c));
	}

	// -- play and record --

	/**
	 * Transmits in (in codec) instead of the routed audio, until it ends, a digit of termMask
	 * comes, timeout ms pass (0: no limit) or terminate is called.
	 *
	 * @return END_OF_DATA, TERM_DIGIT, TIMEOUT or the terminate code.
	 */
	protected int play(final InputStream in, char[] termMask, int timeout, AudioCodec codec, int frames) {
		final boolean[] done = new boolean[1];
		InputStream tap = new InputStream() {
			public int read() throws IOException {
				throw new IOException("frames only");
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n < 0)
					done[0] = true;
				return n;
			}
		};
		InputStream saved = this.in;
		boolean idle = rtp == null || !rtp.isTransmit();
		this.in = tap;
		if (idle)
			startTransmit(codec, frames, null);
		int code = await(done, termMask, timeout);
		this.in = saved;
		if (idle)
			stopTransmit();
		return code;
	}

	/**
	 * Writes the received audio (in codec) to out instead of the routed socket, until limit bytes
	 * (0: no limit), a digit of termMask, timeout ms (0: no limit) or terminate.
	 *
	 * @return END_OF_DATA when limit is reached, TERM_DIGIT, TIMEOUT or the terminate code.
	 */
	protected int record(final OutputStream out, char[] termMask, int timeout, final int limit, AudioCodec codec) {
		final boolean[] done = new boolean[1];
		OutputStream tap = new OutputStream() {
			private int count;

			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (limit > 0)
					len = Math.min(len, limit - count);
				if (len > 0)
					out.write(b, off, len);
				count += len;
				done[0] = limit > 0 && count >= limit;
			}
		};
		OutputStream saved = this.out;
		boolean idle = rtp == null || rtp.getPayloadType() == -1;
		this.out = tap;
		if (idle)
			startReceive(codec);
		int code = await(done, termMask, timeout);
		this.out = saved;
		if (idle)
			stopReceive();
		return code;
	}

	private int await(boolean[] done, char[] termMask, int timeout) {
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		synchronized (this) {
			for (;;) {
				if (terminated) {
					terminated = false;
					return terminateCode;
				}
				if (done[0])
					return END_OF_DATA;
				if (termMask != null)
					synchronized (signals) {
						for (char c : termMask)
							if (signals.indexOf(String.valueOf(c)) != -1)
								return TERM_DIGIT;
					}
				long wait = Math.min(20, end - System.currentTimeMillis());
				if (wait <= 0)
					return TIMEOUT;
				try {
					wait(wait);
				} catch (InterruptedException e) {
					return TIMEOUT;
				}
			}
		}
	}
}

package com.smile.telephony.video;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.sip.SdpInfo;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * A SIP port with video. Its SDP carries an m=video stream with its VideoCapability list (rtpmap,
 * fmtp, rtcp-fb); an answer keeps the formats both sides have, in the offer's payload types. The
 * far end's formats are what this port sends; its VideoSocket carries the video between the far
 * end and the video resource routed to the port, and passes RTCP feedback on to that resource.
 */
public class SipVideoPort extends SipPort implements VideoResource {
	private static final String[] MODES = {"sendrecv", "sendonly", "recvonly", "inactive"};
	private static final String PICTURE_FAST_UPDATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+ "<media_control><vc_primitive><to_encoder><picture_fast_update/></to_encoder></vc_primitive></media_control>";
	private static final int RTP_BASE = 32768, RTP_PORTS = 16384;
	private static final Random random = new Random();

	private Vector capabilities = VideoCapability.getDefaultCapabilities();
	private Vector remoteCapabilities = new Vector();
	private VideoSocket videoSocket;
	private SdpInfo negotiated;
	private int videoMode = -1;
	private InetAddress remoteAddress;
	private int remotePort;
	private VideoResource peer;

	public SipVideoPort(String key) {
		super(key);
	}

	public synchronized VideoSocket getVideoSocket() {
		if (videoSocket == null) {
			videoSocket = new VideoSocket(this);
		}
		return videoSocket;
	}

	/** Opens the video RTP socket on an even port (RTCP on the next one), toward the far end when known. */
	public void createRTPSession(VideoSocket socket) {
		for (int i = 0; ; i++) {
			try {
				socket.createDatagramSocket(RTP_BASE + 2 * random.nextInt(RTP_PORTS / 2 - 1), InetAddress.getByName("0.0.0.0"), 0, true);
				break;
			} catch (Exception e) {
				if (i == 20) {
					toLog("createRTPSession: " + e);
					return;
				}
			}
		}
		if (endpoint != null && endpoint.isStunUsable()) {
			socket.setStunAddress(endpoint.stunAddress, endpoint.stunPort);
		}
		if (remoteAddress != null) {
			socket.setRemoteAddress(remoteAddress, remotePort, true);
		}
	}

	/** The video resource this port is to be routed with once its call is up: until then its video mode is the call's. */
	public void setVideoPeer(VideoResource peer) {
		this.peer = peer;
	}

	/** The video resource this port is routed with. */
	public VideoResource getRoutedVideoResource() {
		return master instanceof VideoResource ? (VideoResource) master : slave instanceof VideoResource ? (VideoResource) slave : null;
	}

	// -- SDP --

	protected SdpInfo buildSDPContent(int[] caps, boolean addFriends, boolean updateSdp) {
		SdpInfo sdp = super.buildSDPContent(caps, addFriends, updateSdp);
		if (sdp == null) {
			return null;
		}
		SdpInfo remote = call != null ? call.getRemoteSDPInfo() : null;
		VideoResource routed = getRoutedVideoResource();
		int mode = routed != null ? routed.getVideoMode() : peer != null ? peer.getVideoMode() : -1;
		Vector offer = capabilities;
		// an offer (updateSdp) gives our own formats, on a call with the far end's SDP too
		if (remote != null && !updateSdp) {
			negotiate();
			// the answer: our formats in the offer's payload types
			offer = new Vector();
			for (Object o : remoteCapabilities) {
				VideoCapability r = (VideoCapability) o;
				VideoCapability l = local(r);
				offer.add(new VideoCapability(l.getCodec(), r.getRTPType(), l.getFmtp(), l.getCapabilities()));
			}
		}
		if (mode == -1 || offer.isEmpty()) {
			// no video, or an offered video stream refused with port 0
			String v = remote != null ? remote.getVideo() : null;
			sdp.setVideo(v != null ? "m=video 0 RTP/AVP " + v.split("\\s+")[3] + "\r\n" : null);
			return sdp;
		}
		VideoSocket vs = getVideoSocket();
		if (vs.getLocalPort() == 0) {
			createRTPSession(vs);
		}
		StringBuilder m = new StringBuilder("m=video ").append(vs.getLocalPort()).append(" RTP/AVP");
		StringBuilder a = new StringBuilder();
		for (Object o : offer) {
			VideoCapability c = (VideoCapability) o;
			m.append(' ').append(c.getRTPType());
			a.append("a=rtpmap:").append(c.getRTPType()).append(' ').append(c.getCodec()).append("/90000\r\n");
			if (c.getFmtp().length() > 0) {
				a.append("a=fmtp:").append(c.getRTPType()).append(' ').append(c.getFmtp()).append("\r\n");
			}
			for (String fb : c.getCapabilities()) {
				a.append("a=rtcp-fb:").append(c.getRTPType()).append(' ').append(fb).append("\r\n");
			}
		}
		sdp.setVideo(m.append("\r\n").append(a).append("a=").append(MODES[mode]).append("\r\n").toString());
		return sdp;
	}

	/** Our capability of the far end's codec type, or null. */
	private VideoCapability local(VideoCapability remote) {
		for (Object o : capabilities) {
			if (((VideoCapability) o).isCompatible(remote)) {
				return (VideoCapability) o;
			}
		}
		return null;
	}

	/**
	 * Reads the far end's video stream when its SDP changed: address, direction (turned to ours)
	 * and the formats we have too, in its order.
	 */
	private synchronized void negotiate() {
		SdpInfo sdp = call != null ? call.getRemoteSDPInfo() : null;
		if (sdp == null || sdp == negotiated) {
			return;
		}
		negotiated = sdp;
		remoteCapabilities = new Vector();
		videoMode = -1;
		String video = sdp.getVideo();
		if (video == null || sdp.getVideoMode() == -1) {
			return;
		}
		String host = sdp.getHost();
		Vector<String> types = new Vector<String>();
		java.util.HashMap<String, String> rtpmap = new java.util.HashMap<String, String>(), fmtp = new java.util.HashMap<String, String>();
		java.util.HashMap<String, Vector<String>> fb = new java.util.HashMap<String, Vector<String>>();
		for (String line : video.split("\r\n")) {
			String[] w = line.substring(2).split("\\s+", 2);
			if (line.startsWith("m=")) {
				String[] mw = line.substring(2).split("\\s+");
				remotePort = Integer.parseInt(mw[1]);
				types.addAll(java.util.Arrays.asList(mw).subList(3, mw.length));
			} else if (line.startsWith("c=")) {
				host = line.substring(line.lastIndexOf(' ') + 1);
			} else if (line.startsWith("a=") && w.length == 2 && w[0].indexOf(':') != -1) {
				String name = w[0].substring(0, w[0].indexOf(':')), pt = w[0].substring(name.length() + 1);
				if (name.equals("rtpmap")) {
					rtpmap.put(pt, w[1].substring(0, w[1].indexOf('/')));
				} else if (name.equals("fmtp")) {
					fmtp.put(pt, w[1]);
				} else if (name.equals("rtcp-fb")) {
					fb.computeIfAbsent(pt, k -> new Vector<String>()).add(w[1]);
				}
			}
		}
		for (String pt : types) {
			String codec = rtpmap.containsKey(pt) ? rtpmap.get(pt) : pt.equals("34") ? "H263" : null;
			VideoCapability c = codec == null ? null : new VideoCapability(codec, Integer.parseInt(pt), fmtp.get(pt), fb.get(pt));
			if (c != null && local(c) != null) {
				remoteCapabilities.add(c);
			}
		}
		if (remoteCapabilities.isEmpty() || host == null) {
			return;
		}
		int m = sdp.getVideoMode();
		videoMode = m == 1 ? 2 : m == 2 ? 1 : m;
		try {
			remoteAddress = InetAddress.getByName(host);
			if (videoSocket != null && videoSocket.getLocalPort() != 0) {
				videoSocket.setRemoteAddress(remoteAddress, remotePort, true);
			}
		} catch (Exception e) {
			toLog("video address " + host + ": " + e);
		}
		toLog("video " + remoteAddress + ":" + remotePort + " mode=" + videoMode + " " + remoteCapabilities);
	}

	// -- VideoResource --

	public int getVideoMode() {
		negotiate();
		return videoMode;
	}

	/** The far end's formats that we have too: what this port sends. */
	public Vector getVideoCapabilities() {
		negotiate();
		return remoteCapabilities;
	}

	public void startReceiver(VideoResource peer, VideoCapability cap, FrameBuffer buffer) {
		getVideoSocket().startReceiver(cap, buffer, peer);
	}

	public void stopReceiver(Object peer) {
		if (videoSocket != null) {
			videoSocket.stopReceiver();
		}
	}

	/** Between two SIP ports the peer's receiver pipes its packets to our socket. */
	public void startTransmitter(VideoResource peer, VideoCapability cap, FrameBuffer buffer) {
		if (!(peer instanceof SipVideoPort)) {
			getVideoSocket().startTransmitter(cap, buffer);
		}
	}

	public void stopTransmitter(Object peer) {
		if (videoSocket != null) {
			videoSocket.stopTransmitter();
		}
	}

	public double adjustRate(VideoResource caller, int ssrc, int mssrc, double rate) {
		getVideoSocket().sendTMMBR(ssrc, mssrc, rate);
		return -1;
	}

	public int adjustFormat(VideoResource caller, int ssrc, int mssrc, int seq, int index) {
		getVideoSocket().sendTSTR(ssrc, mssrc, seq, index);
		return -1;
	}

	public void keyFrameRequest(VideoResource caller, int ssrc, int mssrc) {
		getVideoSocket().sendPLI(0, mssrc);
	}

	public void decoderRefreshRequest(VideoResource caller, int ssrc, int mssrc) {
		getVideoSocket().sendFIR(0, mssrc);
	}

	// -- feedback relayed from the other leg --

	public void sendRateNotification(int ssrc, double rate) {
		getVideoSocket().sendTMMBN(ssrc, rate);
	}

	public void sendFormatNotification(int ssrc, int seq, int index) {
		getVideoSocket().sendTSTN(ssrc, seq, index);
	}

	public void nackRequest(int ssrc, int mssrc, int seq, int nacklist) {
		getVideoSocket().sendNack(ssrc, mssrc, seq, nacklist);
	}

	/** Asks the far end for a key frame by SIP INFO (RFC 5168), for one that takes no RTCP feedback. */
	public void sendPictureFastUpdateRequest() {
		sendMediaControl(PICTURE_FAST_UPDATE);
	}

	/** A picture fast update from the far end goes to the video resource routed here as a key frame request. */
	public String processMediaControl(String spa) {
		VideoResource routed = getRoutedVideoResource();
		if (spa != null && spa.contains("picture_fast_update") && routed != null && !(routed instanceof SipVideoPort)) {
			routed.keyFrameRequest(this, 0, 0);
			return null;
		}
		return super.processMediaControl(spa);
	}

	/** With the call's video, "cti.VideoCodec": the codec this port sends. */
	public Hashtable getCallInfo() {
		Hashtable info = super.getCallInfo();
		Vector caps = getVideoCapabilities();
		if (videoMode != -1) {
			info.put("cti.VideoCodec", ((VideoCapability) caps.get(0)).getCodec());
		}
		return info;
	}

	/**
	 * The far end's answer to our new offer on a connected call: when it changed the video, the
	 * media are connected again with it, as a new offer from the far end does (processUpdate).
	 */
	public synchronized void processResponse(Response response, int code, boolean ack) {
		int mode = getVideoMode();
		super.processResponse(response, code, ack);
		if (getVideoMode() != mode && isConnected(TX)) {
			AudioCodec codec = getAudioCodecs(TX)[0];
			new Thread(() -> {
				connectSocket(TX, codec);
				connectSocket(RX, codec);
			}).start();
		}
	}

	protected void clear() {
		super.clear();
		peer = null;
		if (videoSocket != null) {
			videoSocket.close();
		}
		videoSocket = null;
		negotiated = null;
		remoteCapabilities = new Vector();
		videoMode = -1;
		remoteAddress = null;
	}
}

/*
 * Sends and receives one RTP video stream over a UDP socket, with a companion RTCP socket on the
 * next port and optional SRTP contexts for each direction. A receiver thread (run) reads datagrams
 * and does one of two things: it forwards them to a piped VideoSocket, or it orders them by
 * sequence number in a queue, requests retransmission of gaps with NACKs, and rebuilds H.264 or
 * H.263 frames in fuaBuffer before handing them to a FrameBuffer. RTCP feedback callbacks go to
 * the media port's routed video resource or to the transmitter, and receiver reports tune the
 * target rate and the receive buffer delay. createDatagramSocket must run before any send or
 * receive; startReceiver and startTransmitter ask the media port to create the socket when it is
 * absent.
 */
package com.smile.telephony.video;

import com.smile.net.StunClient;
import com.smile.telephony.rtp.RTCP;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;
import com.smile.telephony.rtp.SRTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.Utils;

/**
 * run is the receive loop and executes on the thread started by startReceive, while the public
 * methods are called from other threads and share the sequence, queue and buffer fields with it.
 */
public class VideoSocket implements Runnable {
	public static final int MAXBUFSIZE = 8192;
	public static Random random = new Random(System.currentTimeMillis());

	private static final int MTU = 1300;
	private static final int RCVBUF = 256*1024;
	private static final int SNDBUF = 512*1024;
	/**
	 * Milliseconds after an SSRC switch during which packets from yet another SSRC are dropped.
	 */
	private static final int RCVBUFDELAY = 3000;
	/**
	 * Largest sequence gap treated as recoverable by NACK; it is also the size of the window that
	 * checkProcess scans for overdue retransmission requests.
	 */
	private static final int MAXSEQLOST = 15;

	
	private int payloadType;
	private DatagramSocket socket;
	private SipVideoPort media;
	
	private VideoSocket pipe;
	private VideoCapability capability;
	private VideoSocketTransmitter transmitter;

	private InetAddress remoteAddress;
	private int remotePort;
	
	private int localPort;
	private String localAddress;
	/**
	 * Port advertised to the peer; it equals the bound port unless a STUN response supplied a
	 * mapped port.
	 */
	private int exposedLocalPort;
	
	/**
	 * Nonzero only during the RCVBUFDELAY window after an SSRC switch, and it blocks any further
	 * switch during that time.
	 */
	private int oldssrc;
	private int currentSsrc;
	/**
	 * RTP timestamp of the last frame delivered or abandoned, and packets not newer than it are
	 * dropped as late. Zero means nothing has been delivered yet.
	 */
	private long passedTimestamp;
	/**
	 * Holds the bytes of the frame being assembled, with each NAL unit preceded by a 0,0,1 start
	 * code.
	 */
	private ByteArrayOutputStream fuaBuffer;
	private boolean running;
	
	private boolean first;
	private RTCP rtcp;
	private boolean sym;
	private boolean dmz;
	private boolean nat;

	private String cryptoParameters;
	private SRTP srtpR;
	private SRTP srtpT;
	
	private FrameBuffer output;
	
	private Frame lastKeyFrame;
	
	private int totalPacketsSent = 0;
	private int totalOctetsSent = 0;
	private int totalPacketsReceived = 0;
	private int totalOctetsReceived = 0;
	private int mtu = MTU;
	
	/**
	 * 3000 ms times 90 ticks per ms gives 270000 ticks, and rcvBufferDelay never drops below this.
	 */
	private long minRcvBufferDelay = 3000 * 90; //in 90kHz RTP clock units
	private long rcvBufferDelay = 3000 * 90;
	private int roundTripDelay = 200;
	private double minMediaRate = 32000; //32kb
	private double maxMediaRate = 0;
	/**
	 * Last rate announced with TMMBN. onReceiverReport compares it with maxMediaRate to decide
	 * whether to raise the rate.
	 */
	private double targetRate = Integer.MAX_VALUE; //2Gb/s
	private int losslessReports = 0;
	/**
	 * True while the receiver thread is alive, so a second startReceive reconfigures that thread
	 * instead of starting another.
	 */
	private boolean inwork = false;
	private boolean nack = false;
	/**
	 * Set when startReceive is called on a running receiver, so a FIR goes out once the next first
	 * packet shows the sender's SSRC.
	 */
	private boolean fir = false;
	private boolean pli = false;
	private long last_pli = 0;
	
	private int expectedSeqnumber;
	/**
	 * Packets waiting for delivery, kept in ascending sequence order with wraparound taken into
	 * account.
	 */
	private Vector<RTPPacket> queue = new Vector();
	/**
	 * Maps a missing sequence number (Integer) to the time in ms (Long) after which its
	 * retransmission should be requested again.
	 */
	private Hashtable nacks = new Hashtable();

	public VideoSocket(SipVideoPort media) {
		this.media = media;
		localPort = 0;
	}

	/**
	 * Binds the RTP socket, then binds RTCP on the RTP port plus one; if that port is taken the
	 * exception propagates. A wildcard or loopback bind address is not recorded as the advertised
	 * address, and a failure to set the traffic class is ignored.
	 */
	public void createDatagramSocket(int localPort, InetAddress localAddress, int tos, boolean sym) throws Exception {
		socket = new DatagramSocket(localPort, localAddress);
		this.localPort = exposedLocalPort = socket.getLocalPort();

		if(!localAddress.isAnyLocalAddress() && !localAddress.isLoopbackAddress()) {
			this.localAddress = localAddress.getHostAddress();
		}

		if(tos != 0) {
			try {
				socket.setTrafficClass(tos);
			} catch(Exception e) {
			}
		}

		rtcp = new RTCP(this, new DatagramSocket(socket.getLocalPort() + 1, localAddress));
		// A remote endpoint set before the socket existed is handed on to RTCP here, using the
		// same port-plus-one rule.
		if(remoteAddress != null) rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
		rtcp.setReportInterval(2500);
		rtcp.open();

		this.sym = sym;
		this.running = true;
	}

	/**
	 * Sends one STUN request through the RTP socket itself, so the mapped address belongs to this
	 * port. Only a successful reply replaces the advertised address and port and marks the socket
	 * as NATed.
	 */
	public void setStunAddress(InetAddress stunServerAddress, int stunServerPort) {
		if(stunServerAddress == null) return;
		StunClient stunClient = new StunClient(socket);
		stunClient.sendRequest(stunServerAddress, stunServerPort);
		String stunAddress = stunClient.getReturnAddress();
		if(stunAddress != null) {
			this.localAddress = stunAddress;
			this.exposedLocalPort = stunClient.getReturnPort();
			nat = true;
		}
	}

	/**
	 * Drops the STUN mapping when the STUN address differs from the socket's bound address,
	 * falling back to the bound port with no advertised address.
	 */
	public void redefineMedia() {
		if(nat && localAddress != null) {
			String address = socket.getLocalAddress().getHostAddress();
			if(!localAddress.equals(address)) {
				localAddress = null;
				exposedLocalPort = localPort;
				nat = false;
			}
		}
	}

	//When we know the remote media end point, we know if we are behind NAT
	public void setRemoteAddress(InetAddress address, int port, boolean symmetric) {
		// Always set here, which makes the receiver thread send probe packets and poll for the
		// first reply.
		dmz = true;
		// A public peer being replaced by a site-local one, such as a 10.x address, means the peer
		// is on the local network, so the STUN mapping is dropped.
		if(nat && remoteAddress != null) {
			if(!remoteAddress.isSiteLocalAddress() && address.isSiteLocalAddress()){
				localAddress = null;
				exposedLocalPort = localPort;
				nat = false;
			}
		}
		
		remoteAddress = address;
		remotePort = port;
		if(rtcp != null) rtcp.setRemoteAddress(address, port + 1);
		// Makes the receiver re-latch the source address and reset its sequence state on the next
		// packet.
		first = true;
		toLog("setRemoteVideoAddress " + remoteAddress + ":" + remotePort + " dmz=" + dmz + " localAddress=" + localAddress + ":" + exposedLocalPort);
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public String getCryptoParameters() {
		return cryptoParameters;
	}

	public void setMTU(int mtu) {
		this.mtu = mtu;
	}

	public int getMTU() {
		return mtu;
	}

	public void setMinBuffer(int millisec) {
		// Converts milliseconds to 90 kHz ticks, so 500 ms gives 45000. It resets both the floor
		// and the current delay.
		minRcvBufferDelay = rcvBufferDelay = millisec * 90;
	}
	
	public long getMaxBuffer() {
		return rcvBufferDelay;
	}
	
	public String toString() {
		return "VideoSocket " + remoteAddress + ":" + remotePort;
	}

	/**
	 * Clearing running first lets the receive loop exit quietly when the socket close unblocks
	 * receive. The sockets are closed on a separate thread so close returns without waiting.
	 */
	public void close() {
		running = false;
		if(transmitter != null) transmitter.close();
		new Thread() {
			public void run() {
				if(rtcp != null) rtcp.close();
				if(socket != null) socket.close();
			}
		}.start();
	}
	
	public void removeCryptoParameters() {
		cryptoParameters = null;
		srtpT = null;
		srtpR = null;
	}
	
	public void setCryptoParameters(String tsm, String rcv) throws Exception {
		toLog("setCryptoParameters tsm=" + (tsm != null) + " rcv=" + (rcv != null));
		// Only the transmit parameters are exposed through getCryptoParameters. A null argument
		// leaves the existing context for that direction unchanged.
		this.cryptoParameters = tsm;
		if(tsm != null) srtpT = new SRTP(tsm);
		if(rcv != null) srtpR = new SRTP(rcv);
	}
	
	public void setCryptoKey(byte[] key) {
		// The same key builds separate contexts for sending and receiving.
		srtpT = new SRTP(key);
		srtpR = new SRTP(key);
		toLog("setCryptoKey srtpT=" + srtpT + " srtpR=" + srtpR);
	}
	
	public Vector getSessionInfo() {
		return rtcp.getSessionInfo();
	}

	public String getReceiveCodec() {
		return rtcp.getReceiveCodec();
	}
	
	public String getSendCodec() {
		return rtcp.getSendCodec();
	}
	
	/**
	 * Read-and-clear counters: each getter returns the total since the previous call and resets it
	 * to zero, and the same holds for the three getters that follow.
	 */
	public int getPacketsSent() {
		int packetsSent = totalPacketsSent;
		totalPacketsSent = 0;
		return packetsSent;
	}

	public int getOctetsSent() {
		int octetsSent = totalOctetsSent;
		totalOctetsSent = 0;
		return octetsSent;
	}
	
	public int getPacketsReceived() {
		int packetsReceived = totalPacketsReceived;
		totalPacketsReceived = 0;
		return packetsReceived;
	}

	public int getOctetsReceived() {
		int octetsReceived = totalOctetsReceived;
		totalOctetsReceived = 0;
		return octetsReceived;
	}
	
	public int getPacketsLost() {
		return rtcp.getPacketsLost();
	}
	
	public int getJitter() {
		return rtcp.getJitter();
	}

	public int getJitterMax() {
		return rtcp.getJitterMax();
	}

	public int getPacketsSentLost() {
		return rtcp.getPacketsSentLost();
	}
	
	public int getJitterFarEnd() {
		return rtcp.getJitterFarEnd();
	}
	
	public int getDelay() {
		return rtcp.getDelay();
	}

	public int getDelayMax() {
		return rtcp.getDelayMax();
	}
	
	public int getSocketLocalPort() {
		return socket.getLocalPort();
	}
	
	public int getLocalPort() {
		return exposedLocalPort;
	}

	public String getLocalAddress() {
		return localAddress;
	}
	
	public int getRemotePort() {
		return remotePort;
	}

	public void startReceiver(VideoCapability capability, FrameBuffer output, Object pipedReceiver) {
		// Asks the media port to create the RTP session when no socket exists yet, which is
		// expected to call createDatagramSocket.
		if(socket == null) media.createRTPSession(this);
		startReceive(capability, output, pipedReceiver);
	}
	
	public void stopReceiver() {
		if(inwork) stopReceive();
	}
	
	public void startTransmitter(VideoCapability capability, FrameBuffer output) {
		if(socket == null) {
			media.createRTPSession(this);
		}
		
		// The transmitter is created once and then reused by later start and stop calls.
		if(transmitter == null) {
			transmitter = new VideoSocketTransmitter(this);
		}
		
		transmitter.start(capability, output);
	}

	public void stopTransmitter() {
		if(transmitter != null) transmitter.stop();
	}
	
	public boolean isTransmit() {
		return transmitter != null && transmitter.isRunning();
	}
	
	public int getTransmitCodecType() {
		if(transmitter == null) return -1;
		return transmitter.getPayloadType();
	}
	
	public int getReceiveCodecType() {
		// Returns -1 when no receiver thread is running.
		if(!inwork) return -1;
		return getPayloadType();
	}
	
	//for pipe mode
	public void onRTCPPacket(byte[] data, int size) throws Exception {
		// Relays the raw RTCP packet to the peer socket's RTCP channel.
		VideoSocket socket = getPipe();
		if(socket != null) {
			socket.sendRTCPPacket(data, size);
		}
	}
	
	/**
	 * maxMediaRate keeps the highest rate ever reported. After four lossless reports in a row
	 * while the target is below that peak, the target rises by 32768. A loss above 2 scales the
	 * rate by (100-2*loss)/100 with a floor of 0.5: loss 10 gives 0.8, and loss 30 gives 0.4,
	 * which is raised to 0.5. A loss in (0,2] only resets the streak.
	 */
	public void onReceiverReport(int mssrc, int ssrc, double maxrate, double packetLostRate, long RTT) {
		if(maxrate > maxMediaRate) maxMediaRate = maxrate;

		if(packetLostRate == 0) {
			if(targetRate < maxMediaRate) {
				losslessReports++;
				if(losslessReports >3) {
					adjustRate(ssrc, mssrc, targetRate + Math.pow(2, 15));
					losslessReports = 0;
				}
			}

		} else {
			losslessReports = 0;
			if(packetLostRate > 2 && targetRate > minMediaRate) {
				double byte_loss = (100 - packetLostRate*2) / 100;
				if(byte_loss < .5) byte_loss = .5;
				double rate = Math.min(targetRate, maxMediaRate);
				adjustRate(ssrc, mssrc, rate * byte_loss);
			}
		}
		
		if(RTT > 0) {
			// An RTT of 200 gives 280 here, which is 25200 ticks; that value applies only if it
			// exceeds the configured floor.
			roundTripDelay = (int)(RTT * 1.4);
			rcvBufferDelay = Math.max(minRcvBufferDelay, roundTripDelay * 90);
		}
	}

	/**
	 * Asks the routed resource for a rate, and a result of -1 means no change. When that resource
	 * is not a SIP port, only requests about this transmitter's own sync source are honoured. An
	 * accepted rate is announced with TMMBN, which also stores it as targetRate.
	 */
	public void adjustRate(int ssrc, int mssrc, double max_rate) {
		if(media.isCallDisconnected()) return;
		VideoResource master = media.getRoutedVideoResource();
		if(master == null) return;
		
		if(!(master instanceof SipVideoPort)) {
			VideoSocketTransmitter transmitter = this.transmitter;
			if(transmitter != null && transmitter.getSyncSource() != mssrc) return;
		}
		
		double rate = master.adjustRate(media, ssrc, mssrc, max_rate);
		if(rate != -1) {
			sendTMMBN(mssrc, rate);
		}
		toLog(" adjustRate rate=" + max_rate + " newrate=" + rate + " targetRate=" + targetRate);
	}
	
	public void rateChangeRequest(int ssrc, int mssrc, double rate) {
		toLog(" RTP_FEEDBACK: TMMBR ssrc=" + ssrc +  " rsrc=" + mssrc + " rate=" + rate);
		adjustRate(ssrc, mssrc, rate);
	}
	
	public void rateChangeNotification(int ssrc, double rate) {
		toLog(" RTP_FEEDBACK: TMMBN ssrc=" + ssrc +  " rate=" + rate);
		VideoResource master = media.getRoutedVideoResource();
		// Notifications are relayed only when the routed resource is another SIP port.
		if(master instanceof SipVideoPort) ((SipVideoPort)master).sendRateNotification(ssrc, rate);
	}
	
	public void temporalSpatialRequest(int ssrc, int mssrc, int seq, int index) {
		toLog(" RTP_FEEDBACK: TSTR ssrc=" + ssrc +  " rsrc=" + mssrc + " seq=" + seq + " index=" + index);
		VideoResource master = media.getRoutedVideoResource();
		if(master != null) {
			// The resource may change the requested index, and a result of -1 suppresses the TSTN
			// reply.
			index = master.adjustFormat(media, ssrc, mssrc, seq, index);
			if(index != -1) sendTSTN(mssrc, seq, index);
			toLog(" temporalSpatialRequest seq=" + seq + " newindex=" + index);
		}
	}

	public void temporalSpatialNotification(int ssrc, int seq, int index) {
		toLog(" RTP_FEEDBACK: TSTN ssrc=" + ssrc +  " seq=" + seq + " index=" + index);
		VideoResource master = media.getRoutedVideoResource();
		if(master instanceof SipVideoPort) ((SipVideoPort)master).sendFormatNotification(ssrc, seq, index);
	}

	public void pictureLostIndication(int ssrc, int mssrc) {
		toLog(" RTP_FEEDBACK: PLI ssrc=" + ssrc +  " rsrc=" + mssrc);
		VideoResource master = media.getRoutedVideoResource();
		if(master != null) master.keyFrameRequest(media, ssrc, mssrc);
		// Clearing the transmitter's store follows any picture loss indication, even when there is
		// no routed resource.
		if(transmitter != null) transmitter.clearStore();
	}
	
	public void decoderRefreshRequest(int ssrc, int mssrc) {
		toLog(" RTP_FEEDBACK: FIR ssrc=" + ssrc  +  " rsrc=" + mssrc);
		VideoResource master = media.getRoutedVideoResource();
		if(master != null) master.decoderRefreshRequest(media, ssrc, mssrc);
	}

	/**
	 * A SIP-port resource relays the NACK to its own peer; otherwise this socket's transmitter
	 * answers it.
	 */
	public void nack(int ssrc, int mssrc, int seq, int nacklist) {
		VideoResource master = media.getRoutedVideoResource();
		if(master instanceof SipVideoPort) {
			((SipVideoPort)master).nackRequest(ssrc, mssrc, seq, nacklist);
		} else if(transmitter != null) {
			transmitter.nackReceived(mssrc, seq, nacklist);
		}
	}

	public void sendNack(int seq, int ssrc, int perr, int nacklist) {
		rtcp.sendNack(seq, ssrc, perr, nacklist);
	}

	public void sendFIR(int ssrc, int mssrc) {
		rtcp.sendFIR(ssrc, mssrc);
		toLog(" sendFIR: ssrc=" + ssrc +  " mssrc=" + mssrc);
	}

	public void sendPLI(int ssrc, int mssrc) {
		rtcp.sendPLI(ssrc, mssrc);
		toLog(" sendPLI: ssrc=" + ssrc +  " mssrc=" + mssrc + " ls=" + rtcp.getLocalSources().keySet());
	}

	public void sendTMMBR(int ssrc, int mssrc, double rate) {
		rtcp.sendTMMBR(ssrc, mssrc, rate);
		toLog(" sendTMMBR: ssrc=" + ssrc +  " rsrc=" + mssrc + " rate=" + rate);
	}

	public void sendTMMBN(int mssrc, double rate) {
		rtcp.sendTMMBN(mssrc, rate);
		targetRate = rate;
		toLog(" sendTMMBN: rsrc=" + mssrc +  " rate=" + rate);
	}

	public void sendTSTR(int ssrc, int mssrc, int seq, int index) {
		// An SSRC of 0 is replaced by the one RTCP has recorded for the current remote endpoint.
		if(ssrc == 0) ssrc = rtcp.findSSRC(remoteAddress.getHostAddress(), remotePort);
		rtcp.sendTSTR(ssrc, mssrc, seq, index);
		toLog(" sendTSTR: ssrc=" + ssrc +  " rsrc=" + mssrc + " seq=" + seq + " index=" + index);
	}
	
	public void sendTSTN(int mssrc, int seq, int index) {
		rtcp.sendTSTN(mssrc, seq, index);
		toLog(" sendTSTN: rsrc=" + mssrc + " seq=" + seq + " index=" + index);
	}

	public void sendRTCPPacket(byte[] data, int size) throws Exception {
		rtcp.send(data, size);
	}
	
	public void sendRTPPacket(byte[] data, int size) throws Exception {
		sendRTPPacket(new RTPPacket(data, size));
	}
	
	public void sendRTPPacket(RTPPacket packet) throws Exception {
		sendRTPPacket(packet, srtpT);
	}
	
	/**
	 * Does nothing when closed or when no remote endpoint is known. Encryption modifies the packet
	 * in place, and the socket send is synchronized on this socket object.
	 */
	public void sendRTPPacket(RTPPacket packet, SRTP srtp) throws Exception {
		if(!running || remoteAddress == null) return;
		
		if(srtp != null) {
			srtp.encrypt(packet);
		}
			
		DatagramPacket datagram = new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort);
		synchronized(this) {
			socket.send(datagram);
		}

		//rtcp
		rtcp.onSendData(packet, remoteAddress.getHostAddress(), remotePort);
		
		totalPacketsSent++;
		totalOctetsSent += (packet.getSize() + 20);
	}
	
	/**
	 * A repeated call while the thread runs replaces the capability, output and pipe in place. PLI
	 * and NACK use depend on the capability flags "nack pli" and "nack".
	 */
	public void startReceive(VideoCapability capability, FrameBuffer output, Object pipedReceiver) {
		this.capability = capability;
		this.output = output;
		this.pipe = pipedReceiver instanceof SipVideoPort ? ((SipVideoPort)pipedReceiver).getVideoSocket() : null;
		this.payloadType = capability.getRTPType();
		this.fuaBuffer = new ByteArrayOutputStream(1024);
		pli = this.capability.hasCapability("nack pli");
		nack = this.capability.hasCapability("nack");
		
		toLog("start VideoReceiver inwork=" + inwork + " buffer=" + this.output + " payloadType=" + payloadType + " fb=" + capability.getCapabilities());
		if(!inwork) {
			inwork = true;
			new Thread(this, "VideoReceiver-" + localPort).start();
		} else fir = true;
	}
	
	public void stopReceive() {
		toLog("STOP VideoReceiver. buffer=" + this.output);
		// A payload type of -1 makes run discard every datagram while the thread keeps running.
		this.payloadType = -1;
		this.output.dispose();
		this.pipe = null;
		first = true;
	}
	
	public int getPayloadType() {
		return payloadType;
	}
	
	public boolean isPipeMode() {
		return pipe != null;
	}
	
	public VideoSocket getPipe() {
		return pipe;
	}
	
	public void run() {
		int timeout = media.getEndpoint().getSocketTimeout();
		long dmztimeout = 0;
		
	    // In dmz mode a probe packet goes out first, and the socket polls every 50 ms for up to 5
	    // s, re-sending the probe on each timeout until a packet arrives.
	    if (dmz) {
	    	sendDumb(payloadType);
	    	try{socket.setSoTimeout(50);} catch(SocketException ex){}
	    	dmztimeout = System.currentTimeMillis() + 5*1000;
	    } else if(timeout > 0) {
	        try{socket.setSoTimeout(timeout);} catch(SocketException ex){}
	    }
	    
	    toLog("Run VideoReceiver-" + hashCode() + " codec=" + capability.getCodec() + " dmztimeout=" + dmztimeout + " socketTimeout=" + timeout + " socket=" + socket +  " srtp=" + srtpR + " running=" + running);

	    RTPPacket packet;
		long passedRTPTimestamp = 0;
		
	    while(running) {
			try {
				byte[] buffer = new byte[MAXBUFSIZE];
				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			    socket.receive(datagram);
			    
			    if(payloadType == -1) continue;
				packet = new RTPPacket(datagram.getData(), datagram.getLength());
				int size = packet.getSize();

				// Packets no longer than the 12-byte fixed RTP header, or carrying another payload
				// type, are dropped before decryption.
				if(size < 13 || packet.getPayloadType() != payloadType) {
					toLog("VideoReceiver: invalid packet: ssrc=" + packet.getSyncSource() + " sn=" + packet.getSequenceNumber() + " ts=" + packet.getTimestamp() + " type=" + packet.getPayloadType() + " psize=" + packet.getPayloadSize() + " size=" + packet.getSize());
					continue;
				}

				int sn = packet.getSequenceNumber();
				long rtpTimestamp = packet.getTimestamp();
				int ssrc = packet.getSyncSource();
				
				if(srtpR != null) {
					try {
						srtpR.decrypt(packet, !nack);
					} catch(Exception ex) {
						// A packet that fails decryption is dropped without being counted.
						continue;
					}
				}
				packet.setVersion(RTP.VERSION);
				
				if(first) {
					first = false;
					InetAddress addr = datagram.getAddress();
					int port = datagram.getPort();
					toLog("VideoReceiver: receivedAddress=" + addr + ":" + port + " remoteAddress=" + remoteAddress + ":" + remotePort + " sym=" + sym);
					// The source address is latched when no remote is known, or when symmetric
					// mode is on and the source differs from the configured remote; RTCP follows
					// it to port plus one.
					if(remoteAddress == null || sym && (port != remotePort || !addr.equals(remoteAddress))) {
						remoteAddress = addr;
						remotePort = port;
						rtcp.setRemoteAddress(addr, port + 1);
					}
					if(dmztimeout > 0) {
						dmztimeout = 0;
						socket.setSoTimeout(timeout);
					}
					if(fir) {
						rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc);
						fir = false;
					}
					expectedSeqnumber = sn;
					currentSsrc = ssrc;
					queue.clear();
					nacks.clear();
					passedRTPTimestamp = rtpTimestamp;
				}
				
				//packets that leave this block are counted as received
				process: {
					if(pipe != null) {
						pipe.sendRTPPacket(packet.getBuffer(), packet.getSize());
						break process;
					}
					
					if(output.isPauseMode()) break process;

					if(packet.getPayloadOffset() >= packet.getSize()) {
						toLog("VideoReceiver: invalid packet payload: ssrc=" + ssrc + " sn=" + sn + " ts=" + rtpTimestamp + " type=" + packet.getPayloadType() + " psize=" + packet.getPayloadSize() + " size=" + packet.getSize() + " offset=" + packet.getPayloadOffset());
						continue;
					}
					
					// A new SSRC is accepted only if it is nonzero and no switch happened in the
					// last RCVBUFDELAY ms. Acceptance restarts sequence tracking and empties the
					// queue, the pending NACKs and the output.
					if(ssrc != currentSsrc) {
						if(oldssrc != 0 || ssrc == 0) continue;
						toLog("New SSRC packet sn=" + sn + " ts=" + rtpTimestamp + " passedTimestamp=" + passedTimestamp + " oldssrc=" + oldssrc + " ssrc=" + ssrc);
						oldssrc = currentSsrc;
						currentSsrc = ssrc;
						expectedSeqnumber = (sn+1) & 0xFFFF;
						passedTimestamp = 0;
						queue.clear();
						nacks.clear();
						output.reset();
						Utils.getTimer().schedule(new TimerTask() {
							@Override
							public void run() {
								oldssrc = 0;
							}
						}, RCVBUFDELAY);
						passedRTPTimestamp = rtpTimestamp;
					}
					
					// Handles 32-bit timestamp wraparound: with passedTimestamp 4294967000 and a
					// packet at 200, the difference -4294966800 becomes 496 and the packet is
					// accepted. A passedTimestamp of 0 skips the backward correction, so the first
					// frame is never seen as late.
					long tsdiff = rtpTimestamp - passedTimestamp;
					if(tsdiff < -2147483648) tsdiff += 4294967296L;
					else if(tsdiff > 2147483647 && passedTimestamp != 0) tsdiff -= 4294967296L;
					if(tsdiff <= 0) continue; //LATE
					
					//find the insert position, ordered by sequence number
					boolean duplicate = false;
					int index = queue.size() - 1;
					for(; index >= 0;  index--) {
						int seqlost = sn - queue.elementAt(index).getSequenceNumber();
						if(seqlost > 0 || seqlost < -32768) break;
						if(seqlost == 0) {
							duplicate = true;
							break;
						}
					}

					if(duplicate) continue;
					queue.insertElementAt(packet, index + 1);
					
					long current = System.currentTimeMillis();
					// The gap is measured with wraparound, so an expected 65535 and an arriving 1
					// give 2.
					int seqlost = sn - expectedSeqnumber;
					if(seqlost < -32768) seqlost += 65536;
					if(seqlost > 0) {
						// A gap of up to 15 schedules every missing number for a first NACK 25 ms
						// later when NACK is enabled. Without NACK such a gap is tolerated unless
						// the packet is part of an IDR slice. Larger gaps request a new picture
						// and resynchronize after this packet, unless it is an SPS.
						if(seqlost <= MAXSEQLOST && (nack || !isIFrame(packet))) {
							if(nack) {
								nacks.put(expectedSeqnumber, current + 25);
								for(int i = 1; i < seqlost; i++) {
									nacks.put((expectedSeqnumber + i) & 0xFFFF, current + 25);
								}
							}
						} else if(!isStartSequence(packet)) {
							//reset
							pictureLost(ssrc, current);
							expectedSeqnumber = (sn+1)&0xFFFF;
							passedRTPTimestamp = rtpTimestamp;
							continue;
						}
					}
					
					// In-order or newer packets move the expected number forward, while an older
					// one is a retransmission and clears its pending NACK.
					if(seqlost >= 0) {
						expectedSeqnumber = (sn+1)&0xFFFF;
						passedRTPTimestamp = rtpTimestamp;
					} else if(nack) {
						nacks.remove(sn);
					}

					// An in-order packet in the middle of a frame triggers no delivery attempt;
					// processing runs at marker packets, gaps, retransmissions and timestamp
					// changes.
					if(seqlost == 0 && !packet.getMarker() && rtpTimestamp == passedRTPTimestamp) break process;
					try {
						int skpd = checkProcess(ssrc, rtpTimestamp, current);
						if(skpd > 0) {
							rtcp.onPacketsSkipped(ssrc, skpd);
						}
					} catch(Exception ex) {ex.printStackTrace();}
				}
				rtcp.onReceiveData(packet, datagram.getAddress(), datagram.getPort(), false);
				totalPacketsReceived++;
				totalOctetsReceived += (datagram.getLength() + 20);
		    } catch(SocketTimeoutException ex) {
				toLog("VideoReceiver-" + hashCode() + " SocketTimeoutException socketTimeout=" + timeout + " dmztimeout=" + dmztimeout);
		    	if(dmztimeout > 0) {
		    		if(System.currentTimeMillis() < dmztimeout) sendDumb(payloadType);
		    		else {
		    			dmztimeout = 0;
		    			try{socket.setSoTimeout(timeout);} catch(Exception e){}
		    		}
		    	}
	    	} catch(Throwable ex) {
	    		if(running) ex.printStackTrace();
	    		break;
			}
	    }
	    
	    inwork = false;
	    toLog("End VideoReceiver-" + hashCode());
	}
	
	/**
	 * Limited to one request per max(1000 ms, round trip). It prefers PLI, then FIR when "ccm fir"
	 * is negotiated, and otherwise a fast update request through the media port. Pending NACKs are
	 * cleared because they are no longer useful once a new picture is requested.
	 */
	private void pictureLost(int ssrc, long current) {
		if(current - last_pli < Math.max(1000, roundTripDelay)) return;
		last_pli = current;
		if(pli) {
			rtcp.sendPLI(remoteAddress.getHostAddress(), remotePort, ssrc);
		} else if(capability.hasCapability("ccm fir")) {
			rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc);
		} else {
			media.sendPictureFastUpdateRequest();
		}
		nacks.clear();
		toLog(" pictureLost");
	}
	
	public void sendNack(int ssrc, int seq, int nacklist) {
		rtcp.sendNack(remoteAddress.getHostAddress(), remotePort, ssrc, seq, nacklist);
	}
	
	/**
	 * Returns the number of packets skipped. While NACKs are pending, it first looks for a
	 * complete key frame near the tail that can be delivered at once, and otherwise waits on
	 * overdue retransmissions. It then delivers complete frames from the head, abandoning
	 * incomplete ones whose gap has expired or has no pending NACK.
	 */
	private int checkProcess(int ssrc, long timestamp, long current) throws IOException {
		int skpd = 0;
		//check LATE frame(I)
		if(!nacks.isEmpty()) {
			int k = queue.size() - 1;
			int firstkey = -1;
			// Walks backward: a marker packet of an IDR frame opens a candidate, and the candidate
			// survives while sequence numbers stay consecutive. When the timestamp changes, the
			// scan stops if the following packet is an IDR start, and otherwise the candidate is
			// dropped.
			for(; k >= 0;  k--) {
				RTPPacket p = queue.elementAt(k);
				if(firstkey != -1) {
					RTPPacket nextPacket = queue.elementAt(k + 1);
					if(nextPacket.getTimestamp() != p.getTimestamp()) {
						if(isIFrameStart(nextPacket)) break;
						firstkey = -1;
					}
					if(nextPacket.getSequenceNumber() != ((p.getSequenceNumber() +  1) & 0xFFFF)) {
						firstkey = -1;
					}
				} else if(p.getMarker() && isIFrame(p)) {
					firstkey = k;
				}
			}
		
			if(firstkey != -1) {
				this.processQueuePackets(k + 1, firstkey);
				// Clears pending NACKs for the holes before the delivered key frame, so queued
				// packets 100 and 103 clear 101 and 102.
				for(int kk = 0; kk < k + 1; kk++) {
					int seq = (queue.elementAt(kk).getSequenceNumber() + 1) & 0xFFFF;
					int skpsq = queue.elementAt(kk + 1).getSequenceNumber() - seq;
					if(skpsq != 0) {
						if(skpsq < -32768) skpsq += 65536;
						for(int i = 0; i < skpsq; i++) {
							nacks.remove((seq + i) & 0xFFFF);
						}
					}
				}
				for(; firstkey >= 0; firstkey--) {
					queue.removeElementAt(firstkey);
				}
				if(queue.isEmpty()) return k;
				skpd = k;
			}
			
			// Checks the 15 sequence numbers just before the oldest queued packet. The window
			// counts as expired once that packet is older than rcvBufferDelay ticks relative to
			// the current packet.
			int first = queue.elementAt(0).getSequenceNumber();
			long diff = timestamp - queue.elementAt(0).getTimestamp();
			if(diff < - 2147483648) diff += 4294967296L;//0xFFFFFFFF + 1
			boolean expired = diff  > rcvBufferDelay;

			int n = MAXSEQLOST;
			boolean pack = true;
			int perr = 0;
			int nacklist = 0;
			for(int i = MAXSEQLOST; i > 0; i--) {
				int seq = first - i;
				if(seq < 0) seq +=  65536;
				if(expired) {
					nacks.remove(seq);
				} else {
					Long ex = (Long)nacks.get(seq);
					if(ex != null) {
						pack = false;
						if(current > ex) {
							// The first overdue number becomes the NACK base and later ones set
							// bits: overdue first-5 and first-3 give base first-5, n=4, and bit 1,
							// which stands for base+2. Each one is re-armed one round trip later.
							if(perr == 0) {
								n = i - 1;
								perr = seq;
							} else {
								nacklist |= 1 << (n - i);
							}
							//re-request
							nacks.put(seq, roundTripDelay + current);
						}
					}
				}
			}
			// pack stays true when no NACK is pending in the window. An expired or empty window
			// falls through to frame delivery; otherwise any overdue request is sent and the
			// method returns to wait.
			if(expired || pack) {
			} else {
				if(perr != 0) {
					sendNack(ssrc, perr, nacklist);
				}
				return skpd;
			}
		}

		//full frame process
		int skp = 0;
		boolean lost = false;
		boolean next = true;
		// q is the index of the last consumed packet. next turns false at the first unresolved
		// gap, and after that no more frames are delivered in this pass.
		int q = -1;
		for(int k = 0; k < queue.size();  k++) {
			if(k > 0) {
				//check missing for PACKETIZATION_MODE =1
				int expected = (queue.elementAt(k - 1).getSequenceNumber() + 1) & 0xFFFF;
				int missing1 = (queue.elementAt(k).getSequenceNumber() & 0xFFFF) - expected;
				if(missing1 != 0) {
					if(missing1 < -32768) missing1 += 65536;
					long t = queue.elementAt(k-1).getTimestamp();
					long diff = timestamp - t;
					if(diff < -2147483648) diff += 4294967296L;
					
					// The gap is abandoned when it is older than the buffer delay or no NACK is
					// pending. Its NACKs are cleared, every remaining packet of that timestamp is
					// skipped, and passedTimestamp moves to it so stragglers count as late.
					if(diff >= rcvBufferDelay || nacks.isEmpty()) {
						for(int n = 0; n < missing1; n++) {
							nacks.remove((expected + n) & 0xFFFF);
						}
						
						//skip the rest of the incomplete frame
						while(queue.elementAt(k).getTimestamp() == t) {
							k++;
							if(k == queue.size()) break;
							int expected2 = (queue.elementAt(k - 1).getSequenceNumber() + 1) & 0xFFFF;
							int missing2 = queue.elementAt(k).getSequenceNumber() - expected2;
							if(missing2 != 0) {
								if(missing2 < -32768) missing2 += 65536;
								for(int n = 0; n < missing2; n++) {
									nacks.remove((expected2 + n) & 0xFFFF);
								}
							}
						}
						
						// The loss needs a new picture when NACK is off, the queue ran out, or the
						// abandoned frame was an IDR frame.
						if(!nack || k == queue.size() || isIFrame(queue.elementAt(k - 1))) lost = true;
						skp += k - (q + 1);
						q = k - 1;
						passedTimestamp = t;
						next = false;
					} else {
						//see NACK
						Long ex = (Long)nacks.get(expected);
						// Once the first missing number's deadline has passed, the whole gap is
						// requested again: a gap of 3 gives the bitmask 0b11, which covers
						// expected+1 and expected+2.
						if(ex != null && current > ex) {
							//re-request
							long retry = roundTripDelay + current;
							nacks.put(expected, retry);
							int nacklist = 0;
							for(int i = 1; i < missing1; i++) {
								nacklist += 1 << (i - 1);
								nacks.put((expected + i) & 0xFFFF, retry);
							}
							sendNack(ssrc, expected, nacklist);
						}
						next = false;
					}
				}
			}
			
			// A frame is delivered when a marker packet closes it and the first unconsumed packet
			// is a whole NAL or an FU start. A rejection by the output counts as a loss.
			if(next && queue.elementAt(k).getMarker() && isCompleteOrFirst(queue.elementAt(q + 1))) {
				if(!processQueuePackets(q + 1, k)) lost = true;
				q = k;
			}
		}
		
		if(q != -1) {
			for(; q >= 0; q--) {
				queue.removeElementAt(q);
			}
		}
		
		// A queued SPS is expected to start a recovery, so nothing is requested. Otherwise a new
		// picture is requested and the last key frame is fed again into the reset output.
		if(lost) {
			for(int i = 0; i < queue.size(); i++) {
				if(this.isStartSequence(queue.elementAt(i))) {
					return skpd + skp;
				}
			}
			pictureLost(ssrc, current);
			if(lastKeyFrame != null) {
				this.output.reset();
				this.output.put(lastKeyFrame);
			}
		}
		return skpd + skp;
	}

	/**
	 * Appends packets n to k inclusive to fuaBuffer and records the frame timestamp. When anything
	 * beyond a start code was gathered, it emits a Frame and returns false only if the output
	 * refuses it.
	 */
	private boolean processQueuePackets(int n, int k) throws IOException {
		for(; n <= k; n++) {
			processPacket(queue.elementAt(n));
		}
		
		passedTimestamp = queue.elementAt(k).getTimestamp();

		if(fuaBuffer.size() > 3) {
			byte[] data = fuaBuffer.toByteArray();
			Frame frame = new Frame(data, passedTimestamp);
			
			// data[3] is the first NAL header after the 3-byte start code. For an access unit
			// delimiter (type 9), byte 8 is the next NAL header, found after the 2-byte delimiter
			// and another start code.
			int type = data[3] & 0x1F;
			if(type == 9 && data.length > 8) type = data[8] & 0x1F;
			
			// IDR, SPS or PPS content marks the frame as a key frame and keeps it for replay after
			// a loss.
			if(type == 5 || type == 7 || type == 8) {
				frame.setKey();
				lastKeyFrame = frame;
			}
			
			fuaBuffer.reset();
			if(!output.put(frame)) return false;
		}
		return true;
	}
	/**
	 * Codec type 1 uses the four-byte-header H.263 parser and 2 the P/V/PLEN-header parser, while
	 * 4 is H.264; other types add nothing to the frame buffer.
	 */
	private void processPacket(RTPPacket packet) throws IOException {
		int codecType = capability.getCodecType();
		switch(codecType) {
		case 1: processH263_RFC2190(packet);break;
		case 2: processH263(packet);break;
		case 4: processH264(packet);break;
		}
	}
	/**
	 * True only for an H.264 packet whose NAL type is 7 (SPS).
	 */
	private boolean isStartSequence(RTPPacket packet) {
		int codecType = capability.getCodecType();
		if(codecType != 4) return false;
		byte[] data = packet.getBuffer();
		int start = packet.getPayloadOffset();
		int type = data[start] & 0x1F;
		return (type == 7);
	}
	/**
	 * True for an IDR slice (type 5), or for an FU-A/FU-B fragment whose FU header carries type 5,
	 * at any position in the NAL.
	 */
	private boolean isIFrame(RTPPacket packet) {
		int codecType = capability.getCodecType();
		if(codecType != 4) return false;
		byte[] data = packet.getBuffer();
		int start = packet.getPayloadOffset();
		int type = data[start] & 0x1F;
		return (type == 5 || (type == 28 || type == 29) && ((data[start + 1] & 0x1F) == 5));
	}
	/**
	 * Like isIFrame, but a fragment must also be the first one: the mask 0x9F keeps the start bit
	 * and the type, and 0x85 means the start bit is set with type 5.
	 */
	private boolean isIFrameStart(RTPPacket packet) {
		int codecType = capability.getCodecType();
		if(codecType != 4) return false;
		byte[] data = packet.getBuffer();
		int start = packet.getPayloadOffset();
		int type = data[start] & 0x1F;
		return (type == 5 || (type == 28 || type == 29) && (data[start + 1] & 0x9F) == 0x85);
	}
	private boolean isValuedFrame(RTPPacket packet) {
		int codecType = capability.getCodecType();
		if(codecType != 4) return false;
		byte[] data = packet.getBuffer();
		int start = packet.getPayloadOffset();
		int type = (data[start] & 0xE0) >> 5;
		return (type == 3);
	}
	/**
	 * Non-H.264 packets always qualify; an H.264 fragment qualifies only when its FU start bit is
	 * set.
	 */
	private boolean isCompleteOrFirst(RTPPacket packet) {
		int codecType = capability.getCodecType();
		if(codecType != 4) return true;
		byte[] data = packet.getBuffer();
		int start = packet.getPayloadOffset();
		int type = data[start] & 0x1F;
		return (type != 28 && type != 29) || ((data[start + 1] & 0x80) != 0);
	}
	
	//Single NAL unit packet: 1-23
	//Aggregation packet: 24
	private static final byte[] NAL_PREFIX = new byte[]{0,0,1};
	/**
	 * Single NAL units are copied whole after a start code. For FU-A, the NAL header is rebuilt
	 * from the indicator's top three bits and the FU type, so an indicator of 0x7C and a header of
	 * 0x85 give 0x65. Middle and end fragments are appended only after a start fragment has filled
	 * the buffer.
	 */
	private boolean processH264(RTPPacket packet) throws IOException {
		byte[] data = packet.getBuffer();
		int size = packet.getPayloadSize();
		int offset = packet.getPayloadOffset();
		int type = data[offset] & 0x1F;
		
		if(type>=1 && type <= 23) {
			fuaBuffer.write(NAL_PREFIX);
			fuaBuffer.write(data, offset, size);
			return true;
		} else if(type == 24) { //STAP_A
		} else if(type == 28) { //FU-A
			offset++; size--;
			byte fuHeader = data[offset];//Fu Header
			int start = fuHeader & 0x80;
			int end = fuHeader & 0x40;
			offset++; size--;
			if(start != 0) {
				byte nalHeader = (byte)(data[offset - 2] & 0xE0 | fuHeader & 0x1F);
				fuaBuffer.write(NAL_PREFIX);
				fuaBuffer.write(nalHeader);
				fuaBuffer.write(data, offset, size);
				return false;
			} else {
				if(fuaBuffer.size() == 0) return false;
				fuaBuffer.write(data, offset, size);
			}
			return end != 0;
		}
		return false;
	}
	
	/**
	 * Decodes the two-byte header: P set means the two zero bytes of the picture start code were
	 * left out, so they are written back. The header, PLEN extra bytes and an optional VRC byte
	 * are skipped; bytes 0x04 0x00 give p=1, v=0, hlen=0.
	 */
	private void processH263(RTPPacket packet) throws IOException {
		byte[] data = packet.getBuffer();
		int size = packet.getPayloadSize();
		int offset = packet.getPayloadOffset();
		if(size < 2) return;
		
		int p = (data[offset] & 0x04) != 0 ? 1 : 0;
		int v = (data[offset] & 0x02) != 0 ? 1 : 0;
		int hlen = ((data[offset] & 0x01) << 5) + ((data[offset + 1] & 0xF8) >> 3);
		int datalen = size - 2 - hlen - v;
		if(datalen < 0) return;

		if(p != 0) {
			fuaBuffer.write(0);
			fuaBuffer.write(0);
		}
		offset += hlen + (v == 0 ? 2 : 3);
		fuaBuffer.write(data, offset, datalen);
	}

	/**
	 * Skips a fixed 4-byte payload header and appends the rest; payloads under 4 bytes are
	 * ignored.
	 */
	private void processH263_RFC2190(RTPPacket packet) throws IOException {
		byte[] data = packet.getBuffer();
		int size = packet.getPayloadSize();
		int offset = packet.getPayloadOffset();
		if(size < 4) return;
		offset += 4;
		fuaBuffer.write(data, offset, size - 4);
	}
	
	/**
	 * Builds a 16-byte RTP packet with sequence number 1, sends it first through RTCP and then,
	 * encrypted when a transmit context exists, to the RTP peer. run uses it in dmz mode, and
	 * failures are only printed.
	 */
	public void sendDumb(int type) {
		try {
			RTPPacket data = new RTPPacket(16);
			data.setPayloadType(type);
			data.setTimestamp(System.currentTimeMillis());
			data.setSequenceNumber(1);
			
			rtcp.send(data.getBuffer(), data.getSize());
			
		    if (srtpT != null) srtpT.encrypt(data);
			DatagramPacket p = new DatagramPacket(data.getBuffer(), data.getSize(), remoteAddress, remotePort);
			socket.send(p);
			toLog("VideoReceiver-" + this.hashCode() + " send " + p.getLength() + " byte packet to " + remoteAddress + ":" + remotePort);
		} catch(Exception e) {
			System.out.println("Sending initial packet: " + e.toString());
		}
	}
	
	/**
	 * Routes all log text through the owning media port.
	 */
	public void toLog(String text) {
		media.toLog(text);
	}
}

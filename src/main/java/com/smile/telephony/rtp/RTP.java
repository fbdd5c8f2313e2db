/*
 * Runs one RTP media session over UDP: a media socket bound to the given port and an RTCP channel
 * on the next port up. A receiver thread started by startReceive loops in run: it reads datagrams,
 * decrypts them with SRTP, picks out RFC 2833 and inband DTMF, and passes each packet to the media
 * socket and RTCP. Outgoing audio, raw data and probe packets go to remoteAddress/remotePort,
 * which setRemoteAddress sets and the first received packet can replace. payloadType, first,
 * running and the remote endpoint are shared between the receiver thread and callers; payloadType
 * -1 means nothing is delivered, and 256 means raw, unparsed data.
 */
package com.smile.telephony.rtp;

import com.smile.net.StunClient;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.codec.DTMFDecoder;
import com.smile.telephony.codec.Opus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import smile.util.ResourceStore;

public class RTP implements Runnable {
	/**
	 * Indexed by the RFC 2833 event number: events 0-15 map to the keypad, and event 16 maps to
	 * '!', which sendDigits uses in place of '&'; run ignores any event of 17 or above.
	 */
	public static final char RFC2833CHARSET[] = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'A', 'B', 'C', 'D', '!' };
	/**
	 * Payload type 101; run compares received payload types against it to detect telephone events.
	 */
	public static int RFC2833 = 0x65;
	/**
	 * run allocates a buffer of this size for every receive, so a larger datagram is truncated.
	 */
	public static int MAXBUFSIZE = 32768;
	public static int VERSION = 2;

	private RTPMediaSocket media;
	private InetAddress remoteAddress;
	private int remotePort;
	// udp packets counts
	private int totalPacketsSent = 0;
	private int totalOctetsSent = 0;
	private int totalPacketsReceived = 0;
	private int totalOctetsReceived = 0;
	private String localAddress;
	private int localPort;
	// port exposed to the remote side
	private int exposedlocalPort;
	// control channel and data transfer socket
	private RTCP rtcp;
	private DatagramSocket socket;
	// is receive processor working
	private boolean running;
	/**
	 * True while the receiver thread is alive, so startReceive never starts a second thread.
	 */
	private boolean inwork;
	/**
	 * Set only when a STUN lookup returned a mapped address; cleared when that mapping is
	 * discarded.
	 */
	private boolean nat;
	// active payload
	private int payloadType = -1;
	/**
	 * Inband DTMF detector; run feeds it payloads of the active codec, and it is closed when the
	 * thread ends or the codec changes.
	 */
	private DTMFDecoder dtmfDecoder;

	private RTPTransmitter transmitter;
	private boolean sym;
	/**
	 * Set by setRemoteAddress and stopReceive; the next received packet may then re-learn the
	 * remote endpoint and ends DMZ probing.
	 */
	private boolean first;
	private SRTP srtpT;
	private SRTP srtpR;
	/**
	 * Set by every setRemoteAddress call; it makes run send probe packets before media arrives.
	 */
	private boolean dmz;
	/**
	 * True only for Opus; it enables the loss-based jitter estimate in run.
	 */
	private boolean ecm;

	
	/**
	 * Binds RTP to port and RTCP to port+1 on addr. If RTCP cannot bind, the RTP socket is closed
	 * and the error rethrown. A failed TOS setting is ignored. localAddress stays null for
	 * wildcard or loopback binds.
	 */
	public RTP(RTPMediaSocket media, int port, InetAddress addr, int tos) throws Exception {
		this.media = media;
		socket = new DatagramSocket(port, addr);
		if (tos != 0) {
			try {
				socket.setTrafficClass(tos);
			} catch (Exception e) {
			}
		}
		try {
			rtcp = new RTCP(new DatagramSocket(socket.getLocalPort() + 1, addr));
		} catch (Exception e) {
			socket.close();
			throw e;
		}
		rtcp.open();
		if (!(addr.isAnyLocalAddress() || addr.isLoopbackAddress())) {
			localAddress = addr.getHostAddress();
		}
		localPort = port;
		exposedlocalPort = port;
		running = true;
		ResourceStore.toLog("Create RTP socket " + addr + ":" + port + " rcvbuf=" + socket.getReceiveBufferSize() + " sndbuf=" + socket.getSendBufferSize());
	}

	/**
	 * Sends the STUN request through the media socket itself, so the mapped address and port
	 * belong to the RTP port. With no answer, the local values are kept.
	 */
	public void setStunAddress(InetAddress stunServerAddress, int stunServerPort) {
		if (stunServerAddress == null) {
			return;
		}
		StunClient stunsocket = new StunClient(socket);
		stunsocket.sendRequest(stunServerAddress, stunServerPort);
		String stunAddress = stunsocket.getReturnAddress();
		if (stunAddress != null) {
			localAddress = stunAddress;
			exposedlocalPort = stunsocket.getReturnPort();
			nat = true;
		}
	}

	public boolean isNatAddress() {
		return nat;
	}

	/**
	 * Sockets are closed on a separate thread. Closing the media socket makes the blocked receive
	 * in run throw, which ends the receiver loop.
	 */
	public void close() {
		running = false;
		if (transmitter != null) {
			transmitter.close();
		}
		(new Thread() {
			@Override
			public void run() {
				rtcp.close();
				socket.close();
			}
		}).start();
	}

	/**
	 * Either side may be null, which leaves that direction's SRTP context unchanged.
	 */
	public void setCryptoParameters(String localCrypto, String remoteCrypto) throws Exception {
		if (localCrypto != null) {
			srtpT = new SRTP(localCrypto);
		}
		if (remoteCrypto != null) {
			srtpR = new SRTP(remoteCrypto);
		}
	}

	public void setCryptoKey(byte[] b) {
		srtpT = new SRTP(b);
		srtpR = new SRTP(b);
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
	
	public int getPacketsSent() {
		return totalPacketsSent;
	}

	public int getOctetsSent() {
		return totalOctetsSent;
	}

	public int getPacketsReceived() {
		return totalPacketsReceived;
	}

	public int getOctetsReceived() {
		return totalOctetsReceived;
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

	public InetAddress getSocketLocalAddress() {
		return socket.getLocalAddress();
	}

	public int getSocketLocalPort() {
		return socket.getLocalPort();
	}

	public int getRTCPLocalPort() {
		return rtcp.getLocalPort();
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public int getLocalPort() {
		return exposedlocalPort;
	}

	/**
	 * A STUN mapping is discarded when the previous remote was public and the new one is
	 * site-local, so the bound address is advertised again. RTCP is pointed at p+1.
	 */
	public void setRemoteAddress(InetAddress a, int p) {
		dmz = true;
		if (nat && remoteAddress != null && !remoteAddress.isSiteLocalAddress() && a.isSiteLocalAddress()) {
			localAddress = null;
			exposedlocalPort = localPort;
			nat = false;
		}
		remoteAddress = a;
		remotePort = p;
		rtcp.setRemoteAddress(a, p + 1);
		first = true;
		media.toLog("setRemoteAddress " + remoteAddress + ":" + remotePort + " dmz=" + dmz);
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void startReceiver(AudioCodec codec, boolean symmetric, boolean dtmfSaved) {
		sym = symmetric;
		startReceive(codec, dtmfSaved);
	}

	public void stopReceiver() {
		stopReceive();
	}

	public void startTransmitter(AudioCodec codec, int packetsize, HashMap map) {
		if (transmitter == null) {
			transmitter = new RTPTransmitter(this);
		}
		transmitter.start(codec, packetsize, map);
	}

	public void stopTransmitter() {
		if (transmitter != null) {
			transmitter.stop();
		}
	}

	public boolean isTransmit() {
		return transmitter == null ? false : transmitter.isTransmit();
	}

	public int getTransmitCodecType() {
		return transmitter == null ? -1 : transmitter.getPayloadType();
	}

	public int getReceiveCodecType() {
		return payloadType;
	}

	//Returns the number of bytes read.
	public int readBuffer(byte[] b, int off, int maxLength) {
		return media.readBuffer(b,  off,  maxLength);
	}

	/**
	 * A ',' pauses 2000 ms, and '&' is sent as '!'. For example, "12,3" sends 1 and 2, waits two
	 * seconds, then sends 3. Note that sendDigit takes vol before interval.
	 */
	public void sendDigits(String digits, int edge, int interval, int vol) {
		if (transmitter == null) {
			transmitter = new RTPTransmitter(this);
		}
		char c;
		for (int i = 0; i < digits.length(); i++) {
			c = digits.charAt(i);
			if (c == ',') {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			} else {
				if (c == '&') {
					c = '!';
				}
				transmitter.sendDigit(c, edge, vol, interval);
			}
		}
	}

	// send rawData packet
	public void sendDataPacket(byte[] buffer, int size) throws IOException {
		// Raw, unencrypted send that bypasses RTCP accounting. It does nothing once the session is
		// closed or before a remote address is known.
		if (!running)
			return;
		if (remoteAddress == null) {
			return;
		}
		try {
			socket.send(new DatagramPacket(buffer, size, remoteAddress, remotePort));
			totalPacketsSent++;
			// 20 bytes are added per packet, so a 160-byte payload counts as 180.
			totalOctetsSent += size + 20;// bytes of header size
		} catch (Exception e) {
			ResourceStore.error("sendDataPacket", e);
		}
	}

	// send audioPacket
	public void sendRTPPacket(byte[] buf, int size) throws Exception {
		// RTCP sees the packet before encryption; send errors are logged, not thrown.
		if (!running)
			return;
		if (remoteAddress == null) {
			return;
		}
		// SRTP encrypts in place: the caller's buffer (the DTMF event frame is sent again and again) is kept
		RTPPacket p = new RTPPacket(srtpT != null ? buf.clone() : buf, size);
		rtcp.onSendData(p, remoteAddress.getHostAddress(), remotePort);
		try {
			if (srtpT != null) {
				srtpT.encrypt(p);
			}
			socket.send(new DatagramPacket(p.getBuffer(), p.getSize(), remoteAddress, remotePort));
			totalPacketsSent++;
			totalOctetsSent += p.getSize() + 20;
		} catch (Exception e) {
			ResourceStore.error("sendRTPPacket", e);
		}
	}

	/**
	 * Probe packet with a zero-filled payload: 92 bytes for payload types 0 and 8, 32 bytes
	 * otherwise. It carries the active payload type and the wall-clock time as its timestamp, and
	 * failures are silently dropped.
	 */
	protected void sendDumb(int seq) {
				try {
					int size = payloadType == 0 || payloadType == 8 ? 92 : 32;
					RTPPacket p = new RTPPacket(size);
					p.setVersion(VERSION);
					p.setPayloadType(payloadType);
					p.setTimestamp(System.currentTimeMillis());
					p.setSequenceNumber(seq);
					if (srtpT != null) {
						srtpT.encrypt(p);
					}
					socket.send(new DatagramPacket(p.getBuffer(), p.getSize(), remoteAddress, remotePort));
				} catch (Exception e) {
				}
	}

	// starts the receiver thread for the local codec; dtmfSaved enables inband DTMF detection
	public void startReceive(AudioCodec codec, boolean dtmfSaved) {
		// With inband DTMF, a codec change to any type other than 256 first sets payloadType to -1
		// and waits 100 ms. While it is -1, run neither delivers packets nor feeds the old
		// decoder, which is then closed and replaced.
		int pt = codec.getPayloadType();
		media.toLog("start Receiver payloadType=" + payloadType + " inwork=" + inwork + " dtmfInband=" + dtmfSaved);
		if (dtmfSaved) {
			if (pt != payloadType && pt != 256) {
				if (payloadType != -1) {
					payloadType = -1;
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				if (dtmfDecoder != null) {
					try {
						dtmfDecoder.close();
					} catch (Exception e) {
					}
				}
				try {
					dtmfDecoder = new DTMFDecoder(codec, media);
				} catch (IOException e) {
				}
			}
		}
		payloadType = pt;
		ecm = codec instanceof Opus ? true : false;
		// Only the first call starts a thread; later calls just switch payloadType for the running
		// loop.
		if (!inwork) {
			inwork = true;
			(new Thread(this, "RTPReceiver-" + localPort)).start();
		}
	}

	/**
	 * The thread keeps reading and counting packets, but none reach the media socket until
	 * startReceive sets a payload type again.
	 */
	public void stopReceive() {
		media.toLog("stop Receiver ");
		payloadType = -1;
		first = true;
	}

	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * Receive loop; it exits when running is cleared, the socket fails, or an idle timeout with an
	 * active codec forces a disconnect.
	 */
	@Override
	public void run() {
		DatagramPacket datagram = null;
		byte[] buf = null;
		boolean isDtmf = false;
		boolean isReceivedCodec = false;
		int pt = 0;
		int socketTimeout = media.getSocketTimeout();
		int dumbSeq = 1;
		long dmzTimeout = 0;
		// In DMZ mode it sends one probe now, then polls every 50 ms for up to 5000 ms.
		if (dmz) {
			sendDumb(dumbSeq++);
			try {
				socket.setSoTimeout(50);
			} catch (SocketException e) {
			}
			dmzTimeout = System.currentTimeMillis() + 5000;
		} else if (socketTimeout > 0) {
			try {
				socket.setSoTimeout(socketTimeout);
			} catch (SocketException e) {
			}
		}
		media.toLog("Run Receiver-" + hashCode() + " codec=" + payloadType + " dmztimeout=" + dmzTimeout + " socketTimeout=" + socketTimeout + " localAddr=" + localAddress + ":" + getLocalPort() + " srtp=" + srtpR + " running=" + running + " p=" + Thread.currentThread().getPriority());
		int lastSeq = 0;
		long lastts = 0;
		int jitter = 0;
		while (running) {
			try {
				datagram = new DatagramPacket(buf = new byte[MAXBUFSIZE], buf.length);
				socket.receive(datagram);
				if (payloadType == 256) {
					media.onReceiveData(datagram.getData(), datagram.getLength());
				} else {
					RTPPacket p = new RTPPacket(datagram.getData(), datagram.getLength());
					if (ecm) {
						// Counts missing sequence numbers modulo 65536, so 65535 followed by 0
						// gives 0. Example: last 100, now 103 gives a gap of 2; a timestamp step
						// of 30 then gives 30*2/3 = 20. A result outside 0..30 becomes 0.
						jitter = first ? 0 : p.getSequenceNumber() - lastSeq - 1 & 0xffff;
						if (jitter > 0) {
							jitter = (int) ((p.getTimestamp() - lastts) * jitter / (jitter + 1));
							jitter = jitter < 0 || jitter > 30 ? 0 : jitter;
						}
					} else {
						jitter = 0;
					}
					lastSeq = p.getSequenceNumber();
					lastts = p.getTimestamp();
					if (srtpR != null) {
						try {
							srtpR.decrypt(p);
						} catch (Exception e) {
							media.toLog("decryption error");
							continue;
						}
					}
					// Too short for a 12-byte header plus payload, so it is delivered as raw data.
					if (p.getSize() < 13) {
						media.onReceiveData(datagram.getData(), datagram.getLength());
						continue;
					}
					p.setVersion(VERSION);
					pt = p.getPayloadType();
					isReceivedCodec = true;
					if (pt != payloadType) {
						// Payload type 19 counts as the receive codec only while the active type
						// is 18.
						if (pt == 19) {
							isReceivedCodec = payloadType == 18;
						} else {
							isReceivedCodec = false;
						}
					}
					// A digit is reported once, on the first end-bit packet with a duration of at
					// least 80. Example: event 5 with duration 800 reports '5'. Repeated end
					// packets are suppressed until a packet without the end bit clears isDtmf.
					if (pt == RFC2833 && p.getPayloadSize() == 4) {
						if ((p.getByte(1) & 0x80) != 0) {
							if (!isDtmf) {
								int event = (p.getByte(0) & 0xff);
								int duration = ((p.getByte(2) << 8) & 0xff00) | (p.getByte(3) & 0xff);
								if (duration >= 80 && event < RFC2833CHARSET.length) {
									media.digitReceived(RFC2833CHARSET[event]);
									isDtmf = true;
								}
							}
						} else {
							isDtmf = false;
						}

					} else {
						if (isReceivedCodec && dtmfDecoder != null) {
							try {
								dtmfDecoder.check(p.getBuffer(), p.getPayloadOffset(), p.getPayloadSize());
							} catch (Exception e) {
							}
						}
					}
					if (payloadType != -1) {
						media.onReceiveData(p.getBuffer(), p.getSize(), pt, p.getPayloadOffset(), isReceivedCodec, jitter);
					}
					// RTCP statistics are updated even while payloadType is -1.
					rtcp.onReceiveData(p, datagram.getAddress(), datagram.getPort(), p.getMarker());
				}
				// Also counts raw-mode datagrams, plus 20 header bytes each.
				totalPacketsReceived++;
				totalOctetsReceived += datagram.getLength() + 20;
				if (first) {
					InetAddress receivedAddress = datagram.getAddress();
					int receivedPort = datagram.getPort();
					media.toLog("receivedAddress=" + receivedAddress + ":" + receivedPort + " remoteAddress=" + remoteAddress + ":" + remotePort + " sym=" + sym);
					// symmetric RTP: follow the address the media actually comes from
					if (remoteAddress == null || (sym && (receivedPort != remotePort || !receivedAddress.equals(remoteAddress)))) {
						remoteAddress = receivedAddress;
						remotePort = receivedPort;
						rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
					}
					first = false;
					// Media arrived, so probing ends and the normal timeout returns; a timeout of
					// 0 makes receive block indefinitely.
					if (dmzTimeout > 0) {
						dmzTimeout = 0;
						socket.setSoTimeout(socketTimeout);
					}
				}
			} catch (SocketTimeoutException e) {
				media.toLog("Receiver " + this + " SocketTimeoutException socketTimeout=" + socketTimeout + " dmztimeout=" + dmzTimeout);
				// Once 5000 ms have passed and the media state is 4, a STUN mapping is dropped and
				// the media is redefined. Before that, or in any other state, it probes again.
				if (dmzTimeout > 0) {
					if (System.currentTimeMillis() >= dmzTimeout && media.getState() == 4) {
						if (nat) {
							localAddress = null;
							exposedlocalPort = localPort;
							nat = false;
							media.redefineMedia();
						}
						try {
							socket.setSoTimeout(socketTimeout);
						} catch (Exception e2) {
						}
						dmzTimeout = 0;
					} else {
						sendDumb(dumbSeq++);
					}
				} else {
					// An idle timeout outside DMZ mode ends the call only while a codec is active.
					if (socketTimeout > 0 && payloadType != -1) {
						media.forceDisconnect();
						break;
					}
				}
			} catch (Throwable e) {
				// socket closed or receive failed: stop receiving
				break;
			}
		}
		if (dtmfDecoder != null) {
			try {
				dtmfDecoder.close();
			} catch (Exception e) {
			}
		}
		// Cleared last, so a later startReceive can start a fresh thread.
		inwork = false;
		media.toLog("End Receiver-" + hashCode());
	}
}

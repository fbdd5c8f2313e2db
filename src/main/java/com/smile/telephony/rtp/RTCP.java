/*
 * Tracks RTP traffic and exchanges RTCP with one far end. The RTP code calls onSendData and
 * onReceiveData for each packet, and these update per-SSRC Source records in two maps guarded by
 * this object's lock. open() starts a thread in run() that waits on the socket until the next
 * report is due, parses incoming compound packets and sends a report on time. Reports and feedback
 * messages are built under the lock and sent outside it. close() ends the loop, sends a last
 * report with BYE and closes the socket.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.video.VideoSocket;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * RTCP (RFC 3550) of one RTP session: sender and receiver reports with SDES CNAME sent every
 * report interval and BYE at close, reception statistics (loss, interarrival jitter, round trip),
 * and for a video session the feedback messages of RFC 4585 and RFC 5104 (NACK, PLI, FIR,
 * TMMBR/TMMBN, TSTR/TSTN), sent on request and handed to the VideoSocket when received.
 */
public class RTCP implements Runnable {

	/**
	 * RTCP packet types, written into the second header byte and matched in onPacket; any other
	 * type is skipped there.
	 */
	private static final int SR = 200, RR = 201, SDES = 202, BYE = 203, RTPFB = 205, PSFB = 206;
	/**
	 * Seconds from the NTP epoch (1900) to the Unix epoch (1970); it is added to Unix seconds to
	 * get NTP seconds.
	 */
	private static final long NTP_OFFSET = 2208988800L;
	/**
	 * Static, so all instances share it for the default SSRC and for randomising report times.
	 */
	private static final Random random = new Random();

	/**
	 * Statistics of one source: a local one we send, or a remote one we receive.
	 */
	static class Source {
		/**
		 * payloadType is -1 until the first packet, and codecName gives null for it.
		 */
		int ssrc, payloadType = -1;
		InetAddress address;
		int port;
		// sending
		long packets, octets, timestamp, timestampTime, intervalOctets;
		// receiving (RFC 3550 A.1, A.3, A.8)
		int baseSeq, maxSeq, cycles, received, expectedPrior, receivedPrior, skipped;
		/**
		 * Transit of the previous packet in RTP clock units (arrival minus RTP timestamp); only
		 * differences between packets are used, so the unrelated clocks of both ends cancel.
		 */
		long transit;
		/**
		 * Interarrival jitter estimate in RTP clock units; multiply by 1000 and divide by the
		 * clock rate for ms.
		 */
		double jitter;
		/**
		 * Middle 32 bits of the NTP time in this source's last SR, and the local ms it arrived;
		 * our report blocks echo them as LSR and DLSR.
		 */
		long lastSR, lastSRTime;
		// what the far end reports about a local source
		int lost, fractionLost, farJitter;

		/**
		 * A Source is either sent (packets counts) or received (received counts), so the sum shows
		 * whichever applies.
		 */
		public String toString() {
			return "ssrc=" + (ssrc & 0xFFFFFFFFL) + " pt=" + payloadType + " packets=" + (packets + received)
				+ " lost=" + lost + " skipped=" + skipped + " jitter=" + (int) jitter;
		}
	}

	private final DatagramSocket socket;
	private final VideoSocket video;
	private InetAddress remoteAddress;
	private int remotePort;
	private int reportInterval = 5000;
	private boolean running;
	private final String cname;
	/**
	 * SSRC used in reports, feedback and BYE while no packet has been sent yet.
	 */
	private final int defaultSsrc = random.nextInt();
	private final Map<Integer, Source> localSources = new HashMap<Integer, Source>();
	private final Map<Integer, Source> remoteSources = new HashMap<Integer, Source>();
	/**
	 * Payload type of the last received non-DTMF packet; -1 before any.
	 */
	private int lastReceived = -1;
	/**
	 * Time the last report was written; onReportBlock measures the sending rate over the time
	 * since then.
	 */
	private long lastReport;
	/**
	 * delay is the last round trip in ms; firSeq is incremented before each FIR, and only its low
	 * 8 bits go on the wire.
	 */
	private int delay, delayMax, jitterMax, firSeq;

	public RTCP(DatagramSocket socket) {
		this(null, socket);
	}

	public RTCP(VideoSocket video, DatagramSocket socket) {
		this.video = video;
		this.socket = socket;
		// CNAME sent in the SDES chunk of every report.
		cname = "smile@" + socket.getLocalAddress().getHostAddress();
	}

	public void open() {
		// Set before the thread starts, or run would leave its loop at once.
		running = true;
		new Thread(this, "RTCP-" + socket.getLocalPort()).start();
	}

	/**
	 * Sends BYE for the local sources and closes the socket.
	 */
	public void close() {
		// Only an opened session sends the final report and BYE; running goes false first so the
		// thread stops, and an error from the closed socket is not logged.
		if (running) {
			running = false;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			synchronized (this) {
				writeReport(out);
				int[] ssrcs = localSsrcs();
				// BYE lists every local SSRC; the length field is the word count minus one, which
				// here equals the SSRC count.
				header(out, BYE, ssrcs.length, ssrcs.length);
				for (int ssrc : ssrcs)
					write(out, ssrc, 4);
			}
			// Sent outside the lock; nothing goes out if no remote address was set.
			sendCompound(out, remoteAddress, remotePort);
		}
		// Closing the socket also makes a blocked receive in run throw, which ends the thread.
		socket.close();
	}

	public synchronized void setRemoteAddress(InetAddress address, int port) {
		remoteAddress = address;
		remotePort = port;
	}

	public void setReportInterval(int millis) {
		reportInterval = millis;
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/**
	 * Counts a sent RTP packet.
	 */
	public synchronized void onSendData(RTPPacket packet, String host, int port) {
		// octets counts payload bytes for the SR octet count, while intervalOctets counts whole
		// packets for the rate in onReportBlock; timestamp and timestampTime let writeReport
		// extrapolate the RTP timestamp to report time.
		Source s = source(localSources, packet.getSyncSource());
		s.payloadType = packet.getPayloadType();
		s.packets++;
		s.octets += packet.getPayloadSize();
		s.intervalOctets += packet.getSize();
		s.timestamp = packet.getTimestamp();
		s.timestampTime = System.currentTimeMillis();
	}

	/**
	 * Counts a received RTP packet: sequence, loss and interarrival jitter of its source. marker
	 * starts a talkspurt, whose first packet is not compared with the one before it.
	 */
	public synchronized void onReceiveData(RTPPacket packet, InetAddress address, int port, boolean marker) {
		Source s = source(remoteSources, packet.getSyncSource());
		int seq = packet.getSequenceNumber();
		int pt = packet.getPayloadType();
		s.address = address;
		s.port = port;
		// First packet of this source (or first after a restart) sets the sequence base.
		if (s.received == 0) {
			s.baseSeq = s.maxSeq = seq;
			s.expectedPrior = s.receivedPrior = 0;
		} else {
			// Forward distance modulo 65536. Example: maxSeq 65530 and seq 5 give delta 11, so a
			// wrap is counted. A slightly late packet (delta above 65436) changes nothing, and a
			// duplicate (delta 0) leaves maxSeq as it is.
			int delta = (seq - s.maxSeq) & 0xFFFF;
			if (delta < 3000) {
				// A smaller number within a small forward step means the 16-bit sequence wrapped;
				// cycles holds wraps times 65536.
				if (seq < s.maxSeq)
					s.cycles += 65536;
				s.maxSeq = seq;
			} else if (delta <= 65536 - 100) {
				// a jump too big to be loss: the source restarted its sequence
				s.baseSeq = s.maxSeq = seq;
				// received restarts at 0 and becomes 1 just below.
				s.cycles = s.received = s.expectedPrior = s.receivedPrior = 0;
			}
		}
		// Duplicates are counted too, so the loss of a source can come out below zero.
		s.received++;
		// telephone-event packets keep one timestamp through an event, so they are kept out of the
		// jitter, codec and lastReceived tracking.
		if (pt != RTP.RFC2833) {
			int clock = clockRate(pt);
			// Arrival time in RTP clock units, e.g. ms times 8 at 8000 Hz.
			long arrival = System.currentTimeMillis() * clock / 1000;
			long transit = arrival - packet.getTimestamp();
			// Skipped after a payload type change or at a talkspurt start, where the transit steps
			// for reasons other than the network.
			if (s.payloadType == pt && !marker) {
				long d = Math.abs(transit - s.transit);
				// J += (|D| - J) / 16. Example: J 0 and D 160 give J 10.
				s.jitter += (d - s.jitter) / 16;
				// Peak in ms: 10 units at 8000 Hz give 1 ms after integer division.
				jitterMax = Math.max(jitterMax, (int) (s.jitter * 1000 / clock));
			}
			s.transit = transit;
			s.payloadType = pt;
			lastReceived = pt;
		}
	}

	/**
	 * Counts packets of a source that were received but skipped, not played.
	 */
	public synchronized void onPacketsSkipped(int ssrc, int count) {
		// This can create a source with nothing received; writeReport and getPacketsLost skip such
		// sources.
		source(remoteSources, ssrc).skipped += count;
	}

	public synchronized Vector getSessionInfo() {
		Vector info = new Vector();
		for (Source s : localSources.values())
			info.add("send " + s + " farJitter=" + s.farJitter + " rtt=" + delay);
		for (Source s : remoteSources.values())
			info.add("receive " + s + " from=" + s.address + ":" + s.port);
		return info;
	}

	public String getReceiveCodec() {
		return codecName(lastReceived);
	}

	public synchronized String getSendCodec() {
		Source s = latest(localSources);
		return s == null ? null : codecName(s.payloadType);
	}

	/**
	 * @return packets lost of all received sources.
	 */
	public synchronized int getPacketsLost() {
		int lost = 0;
		for (Source s : remoteSources.values())
			if (s.received > 0)
				lost += Math.max(0, s.cycles + s.maxSeq - s.baseSeq + 1 - s.received);
		return lost;
	}

	/**
	 * @return interarrival jitter in ms of the source received last.
	 */
	public synchronized int getJitter() {
		int jitter = 0;
		// When several sources match, the last one the HashMap iterates wins.
		for (Source s : remoteSources.values())
			if (s.payloadType == lastReceived)
				jitter = (int) (s.jitter * 1000 / clockRate(s.payloadType));
		return jitter;
	}

	public int getJitterMax() {
		return jitterMax;
	}

	/**
	 * @return packets of ours the far end reports lost.
	 */
	public synchronized int getPacketsSentLost() {
		int lost = 0;
		// Sum of the signed 24-bit cumulative loss each far-end block reported.
		for (Source s : localSources.values())
			lost += s.lost;
		return lost;
	}

	/**
	 * @return the jitter in ms the far end reports for our stream.
	 */
	public synchronized int getJitterFarEnd() {
		Source s = latest(localSources);
		// Far-end jitter from clock units to ms: 720 at 90000 Hz gives 8 ms.
		return s == null ? 0 : s.farJitter * 1000 / clockRate(s.payloadType);
	}

	/**
	 * @return round trip time in ms from the last report about our stream.
	 */
	public int getDelay() {
		return delay;
	}

	public int getDelayMax() {
		return delayMax;
	}

	public synchronized Map getLocalSources() {
		// The map is copied, but it holds the live Source objects.
		return new HashMap(localSources);
	}

	/**
	 * @return the SSRC of the source received from host and RTP port, 0 if none.
	 */
	public synchronized int findSSRC(String host, int port) {
		for (Source s : remoteSources.values())
			if (s.port == port && s.address != null && s.address.getHostAddress().equals(host))
				return s.ssrc;
		return 0;
	}

	/**
	 * Sends raw data to the far end's RTCP port.
	 */
	public void send(byte[] data, int size) throws Exception {
		// remoteAddress is read once, so the null check and the send see the same value.
		InetAddress address = remoteAddress;
		if (address != null)
			socket.send(new DatagramPacket(data, size, address, remotePort));
	}

	// -- feedback messages: ssrc is the sender (0: our own), mssrc the media source --

	public void sendNack(int ssrc, int mssrc, int pid, int blp) {
		// FCI word: PID in the high 16 bits, BLP in the low 16. Bit i of BLP marks PID+i+1 lost,
		// so PID 1000 with BLP 3 asks for 1000 to 1002.
		feedback(RTPFB, 1, ssrc, mssrc, new int[] { (pid << 16) | (blp & 0xFFFF) }, null, 0);
	}

	public void sendNack(String host, int port, int mssrc, int pid, int blp) {
		// The host and port variants take the RTP port; feedback sends to port + 1.
		feedback(RTPFB, 1, 0, mssrc, new int[] { (pid << 16) | (blp & 0xFFFF) }, host, port);
	}

	public void sendPLI(int ssrc, int mssrc) {
		// PLI (PSFB FMT 1) carries no FCI.
		feedback(PSFB, 1, ssrc, mssrc, new int[0], null, 0);
	}

	public void sendPLI(String host, int port, int mssrc) {
		feedback(PSFB, 1, 0, mssrc, new int[0], host, port);
	}

	public void sendFIR(int ssrc, int mssrc) {
		// FIR (PSFB FMT 4) leaves the header media SSRC at 0; the FCI holds the media SSRC, then
		// the sequence number in the top byte.
		feedback(PSFB, 4, ssrc, 0, new int[] { mssrc, (++firSeq & 0xFF) << 24 }, null, 0);
	}

	public void sendFIR(String host, int port, int mssrc) {
		feedback(PSFB, 4, 0, 0, new int[] { mssrc, (++firSeq & 0xFF) << 24 }, host, port);
	}

	public void sendTMMBR(int ssrc, int mssrc, double rate) {
		// TMMBR (RTPFB FMT 3): the FCI holds the target SSRC and the bitrate word.
		feedback(RTPFB, 3, ssrc, 0, new int[] { mssrc, bitrate(rate) }, null, 0);
	}

	public void sendTMMBN(int mssrc, double rate) {
		// TMMBN (RTPFB FMT 4) is sent with our own SSRC.
		feedback(RTPFB, 4, 0, 0, new int[] { mssrc, bitrate(rate) }, null, 0);
	}

	public void sendTSTR(int ssrc, int mssrc, int seq, int index) {
		// TSTR (PSFB FMT 5): sequence number in the top byte, index in the low 5 bits.
		feedback(PSFB, 5, ssrc, 0, new int[] { mssrc, ((seq & 0xFF) << 24) | (index & 0x1F) }, null, 0);
	}

	public void sendTSTN(int mssrc, int seq, int index) {
		// TSTN (PSFB FMT 6) uses the same FCI layout as TSTR.
		feedback(PSFB, 6, 0, 0, new int[] { mssrc, ((seq & 0xFF) << 24) | (index & 0x1F) }, null, 0);
	}

	/**
	 * Receives and handles RTCP packets, and sends a report every interval (0.5 to 1.5 times the
	 * set interval, RFC 3550 6.2).
	 */
	public void run() {
		byte[] buf = new byte[2048];
		// The first report goes out one whole interval after start.
		long next = System.currentTimeMillis() + reportInterval;
		while (running) {
			try {
				long wait = next - System.currentTimeMillis();
				// The report is written under the lock and sent outside it.
				if (wait <= 0) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					synchronized (this) {
						writeReport(out);
					}
					sendCompound(out, remoteAddress, remotePort);
					// interval/2 plus a random value below interval: with 5000 ms, from 2500 to
					// 7499 ms.
					next = System.currentTimeMillis() + reportInterval / 2 + random.nextInt(reportInterval);
					continue;
				}
				// The receive waits only until the next report is due; wait is positive here.
				socket.setSoTimeout((int) wait);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// In pipe mode the raw packet also goes to the video socket, and onPacket handles
				// only reports, not feedback.
				if (video != null && video.isPipeMode())
					video.onRTCPPacket(p.getData(), p.getLength());
				onPacket(p.getData(), p.getLength());
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				if (running)
					ResourceStore.error("RTCP", e);
				break;
			}
		}
	}

	private void onPacket(byte[] b, int size) throws Exception {
		long now = System.currentTimeMillis();
		// Walks the sub-packets of a compound packet; each needs at least a 4-byte header and an
		// SSRC.
		for (int off = 0; off + 8 <= size;) {
			int count = b[off] & 0x1F;
			int type = b[off + 1] & 0xFF;
			// Length field is words minus one, so 6 means 28 bytes; a length past the datagram is
			// cut to its end.
			int end = Math.min(size, off + 4 + 4 * get(b, off + 2, 2));
			int ssrc = get(b, off + 4, 4);
			// Report blocks start at off+8 for RR, or 20 bytes later for an SR, after its sender
			// info.
			if (type == SR || type == RR) {
				int blocks = off + 8;
				if (type == SR) {
					synchronized (this) {
						Source s = source(remoteSources, ssrc);
						// The NTP timestamp is at off+8..off+15; its middle 32 bits start at
						// off+10.
						s.lastSR = get(b, off + 10, 4) & 0xFFFFFFFFL;
						s.lastSRTime = now;
					}
					blocks += 20;
				}
				// Only as many 24-byte blocks as count says and the packet holds.
				for (int i = 0; i < count && blocks + 24 <= end; i++, blocks += 24)
					onReportBlock(ssrc, b, blocks, now);
			} else if ((type == RTPFB || type == PSFB) && video != null && !video.isPipeMode()) {
				// Sender SSRC is at off+4, media SSRC at off+8, FCI from off+12.
				onFeedback(type, count, ssrc, get(b, off + 8, 4), b, off + 12, end);
			}
			// end is past off, so the walk always advances; a cut length ends it at size.
			off = end > off ? end : size;
		}
	}

	/**
	 * Block layout: SSRC, fraction lost (1 byte), cumulative lost (3), highest sequence (4),
	 * jitter (4), LSR (4), DLSR (4).
	 */
	private void onReportBlock(int reporter, byte[] b, int off, long now) {
		int mssrc = get(b, off, 4);
		double rate;
		long rtt = 0;
		int fraction;
		synchronized (this) {
			Source s = localSources.get(mssrc);
			// Blocks about sources we do not send are ignored.
			if (s == null)
				return;
			s.fractionLost = fraction = b[off + 4] & 0xFF;
			// Sign-extends the 24-bit count: 0xFFFFFF gives -1.
			s.lost = get(b, off + 5, 3) << 8 >> 8;
			s.farJitter = get(b, off + 12, 4);
			long lsr = get(b, off + 16, 4) & 0xFFFFFFFFL;
			long dlsr = get(b, off + 20, 4) & 0xFFFFFFFFL;
			if (lsr != 0) {
				// NTP now minus LSR minus DLSR, in 1/65536 s, masked to 32 bits, then turned into
				// ms: 0x8000 gives 500 ms.
				rtt = ((ntp(now) - lsr - dlsr) & 0xFFFFFFFFL) * 1000 >> 16;
				// A result of 60 s or more, as from a negative difference wrapped by the mask, is
				// reported as 0 and not kept.
				if (rtt < 60000) {
					delay = (int) rtt;
					delayMax = Math.max(delayMax, delay);
				} else
					rtt = 0;
			}
			// Rate over the time since our last report, when intervalOctets was reset; at least 1
			// ms. Example: 50000 octets in 5000 ms give 80000 bit/s.
			long interval = Math.max(1, now - lastReport);
			rate = s.intervalOctets * 8000.0 / interval;
		}
		// Called outside the lock; fraction 64 of 256 gives 25.0 percent.
		if (video != null)
			video.onReceiverReport(mssrc, reporter, rate, fraction * 100.0 / 256, rtt);
	}

	private void onFeedback(int type, int fmt, int ssrc, int mssrc, byte[] b, int off, int end) {
		if (type == PSFB && fmt == 1) {
			video.pictureLostIndication(ssrc, mssrc);
			return;
		}
		if (type == RTPFB && fmt == 1) {
			// Each 4-byte FCI word is one PID and BLP pair.
			for (; off + 4 <= end; off += 4)
				video.nack(ssrc, mssrc, get(b, off, 2), get(b, off + 2, 2));
			return;
		}
		// The remaining types carry 8-byte FCI entries: SSRC, then one word.
		for (; off + 8 <= end; off += 8) {
			int fssrc = get(b, off, 4);
			int word = get(b, off + 4, 4);
			int seq = word >>> 24;
			if (type == RTPFB && (fmt == 3 || fmt == 4)) {
				// Exponent in the top 6 bits, 17-bit mantissa below it, 9-bit overhead ignored:
				// exponent 2 with mantissa 100000 gives 400000 bit/s.
				double rate = (double) ((word >>> 9) & 0x1FFFF) * (1L << (word >>> 26));
				if (fmt == 3)
					video.rateChangeRequest(ssrc, fssrc, rate);
				else
					video.rateChangeNotification(ssrc, rate);
			} else if (type == PSFB && fmt == 4)
				video.decoderRefreshRequest(ssrc, fssrc);
			else if (type == PSFB && fmt == 5)
				video.temporalSpatialRequest(ssrc, fssrc, seq, word & 0x1F);
			else if (type == PSFB && fmt == 6)
				video.temporalSpatialNotification(ssrc, seq, word & 0x1F);
		}
	}

	/**
	 * Writes an SR (if we sent since the last report) or RR with a block per received source, then
	 * SDES CNAME.
	 */
	private void writeReport(ByteArrayOutputStream out) {
		// Callers hold the lock; it reads and resets Source fields.
		long now = System.currentTimeMillis();
		Source sender = latest(localSources);
		// SR only when the newest local source sent bytes since the last report.
		boolean sr = sender != null && sender.intervalOctets > 0;
		int ssrc = sender != null ? sender.ssrc : defaultSsrc;
		Vector<Source> received = new Vector<Source>();
		// At most 31 blocks, since the count field has 5 bits.
		for (Source s : remoteSources.values())
			if (s.received > 0 && received.size() < 31)
				received.add(s);
		int n = received.size();
		// The length field is total words minus one: the SSRC, 5 sender-info words if SR, and 6
		// per block.
		header(out, sr ? SR : RR, n, 1 + (sr ? 5 : 0) + 6 * n);
		write(out, ssrc, 4);
		if (sr) {
			// NTP seconds, then the fraction as ms * 2^32 / 1000: 500 ms gives 0x80000000.
			write(out, now / 1000 + NTP_OFFSET, 4);
			write(out, ((now % 1000) << 32) / 1000, 4);
			// RTP timestamp moved to now: 20 ms after the last packet at 8000 Hz adds 160.
			write(out, sender.timestamp + (now - sender.timestampTime) * clockRate(sender.payloadType) / 1000, 4);
			write(out, sender.packets, 4);
			write(out, sender.octets, 4);
		}
		for (Source s : received) {
			int expected = s.cycles + s.maxSeq - s.baseSeq + 1;
			// Clamped to the signed 24-bit range of the field.
			int lost = Math.max(-0x800000, Math.min(0x7FFFFF, expected - s.received));
			int expectedInterval = expected - s.expectedPrior;
			int lostInterval = expectedInterval - (s.received - s.receivedPrior);
			s.expectedPrior = expected;
			s.receivedPrior = s.received;
			write(out, s.ssrc, 4);
			// Loss since the last report times 256: 5 lost of 100 expected gives 12; none or
			// negative gives 0.
			write(out, expectedInterval == 0 || lostInterval <= 0 ? 0 : (lostInterval << 8) / expectedInterval, 1);
			write(out, lost, 3);
			// Extended highest sequence; cycles is already a multiple of 65536.
			write(out, s.cycles + s.maxSeq, 4);
			write(out, (long) s.jitter, 4);
			write(out, s.lastSR, 4);
			// Delay since that SR in 1/65536 s, 0 when none came: 250 ms gives 16384.
			write(out, s.lastSRTime == 0 ? 0 : (now - s.lastSRTime) * 65536 / 1000, 4);
		}
		// Starts the next interval for the SR decision and the rate in onReportBlock.
		for (Source s : localSources.values())
			s.intervalOctets = 0;
		lastReport = now;
		byte[] name = cname.getBytes();
		// Chunk of SSRC, type, length and name plus at least one zero, padded to whole words. A
		// 16-byte name gives 6 words with 2 zeros. With the header word, the length field is
		// words.
		int words = (4 + 2 + name.length + 4) / 4;
		header(out, SDES, 1, words);
		write(out, ssrc, 4);
		out.write(1);
		out.write(name.length);
		out.write(name, 0, name.length);
		for (int pad = words * 4 - 4 - 2 - name.length; pad > 0; pad--)
			out.write(0);
	}

	/**
	 * The report goes first so the compound packet starts with SR or RR; ssrc 0 becomes our
	 * current SSRC.
	 */
	private void feedback(int type, int fmt, int ssrc, int mssrc, int[] fci, String host, int port) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		synchronized (this) {
			writeReport(out);
			if (ssrc == 0) {
				Source s = latest(localSources);
				ssrc = s != null ? s.ssrc : defaultSsrc;
			}
		}
		// The count field holds FMT; the length covers both SSRCs and the FCI.
		header(out, type, fmt, 2 + fci.length);
		write(out, ssrc, 4);
		write(out, mssrc, 4);
		for (int word : fci)
			write(out, word, 4);
		try {
			// A given host resolves here and receives on its RTP port plus one.
			sendCompound(out, host == null ? remoteAddress : InetAddress.getByName(host), host == null ? remotePort : port + 1);
		} catch (Exception e) {
			ResourceStore.error("RTCP feedback", e);
		}
	}

	private void sendCompound(ByteArrayOutputStream out, InetAddress address, int port) {
		if (address == null)
			return;
		try {
			socket.send(new DatagramPacket(out.toByteArray(), out.size(), address, port));
		} catch (Exception e) {
			if (running)
				ResourceStore.error("RTCP send", e);
		}
	}

	private int[] localSsrcs() {
		// defaultSsrc fills the single slot only when nothing was sent; the loop overwrites it
		// otherwise.
		int[] ssrcs = new int[Math.max(1, localSources.size())];
		ssrcs[0] = defaultSsrc;
		int i = 0;
		for (Integer ssrc : localSources.keySet())
			ssrcs[i++] = ssrc;
		return ssrcs;
	}

	/**
	 * The source with the newest sent packet; for received sources timestampTime stays 0, so the
	 * first one iterated is returned.
	 */
	private Source latest(Map<Integer, Source> sources) {
		Source latest = null;
		for (Source s : sources.values())
			if (latest == null || s.timestampTime > latest.timestampTime)
				latest = s;
		return latest;
	}

	private static Source source(Map<Integer, Source> sources, int ssrc) {
		Source s = sources.get(ssrc);
		if (s == null) {
			s = new Source();
			s.ssrc = ssrc;
			sources.put(ssrc, s);
		}
		return s;
	}

	/**
	 * RTP clock rate: 90 kHz for video; for audio 8 kHz for the static payload types, and 48 kHz
	 * for the dynamic ones, where the only audio codec is Opus.
	 */
	private int clockRate(int pt) {
		return video != null ? 90000 : pt < 96 ? 8000 : AudioCodec.OPUSNB.getClockRate();
	}

	private String codecName(int pt) {
		if (pt < 0)
			return null;
		if (video == null)
			for (int id : new int[] { 5, 9, 1, 12 }) {
				AudioCodec c = AudioCodec.getAudioCodec(id);
				if (c.getPayloadType() == pt)
					return c.getName();
			}
		// Other dynamic audio types report Opus; video and unknown types report the number.
		return pt >= 96 && video == null ? AudioCodec.OPUSNB.getName() : String.valueOf(pt);
	}

	/**
	 * @return the middle 32 bits of the NTP time of a time in ms.
	 */
	private static long ntp(long millis) {
		long seconds = millis / 1000 + NTP_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		// Low 16 bits of the seconds and high 16 of the fraction: half a second gives 0x8000 in
		// the low half.
		return ((seconds & 0xFFFF) << 16) | (fraction >>> 16);
	}

	/**
	 * TMMBR/TMMBN word: 6-bit exponent, 17-bit mantissa of the bit rate, overhead 0.
	 */
	private static int bitrate(double rate) {
		long mantissa = (long) rate;
		int exp = 0;
		// Halves until the mantissa fits 17 bits: 400000 becomes 100000 with exponent 2; the
		// dropped bits are lost.
		while (mantissa > 0x1FFFF) {
			mantissa >>= 1;
			exp++;
		}
		return (exp << 26) | ((int) mantissa << 9);
	}

	private static void header(ByteArrayOutputStream out, int type, int count, int words) {
		// Version 2 in the top bits; count must stay below 32 to fit its 5 bits.
		out.write(0x80 | count);
		out.write(type);
		write(out, words, 2);
	}

	private static void write(ByteArrayOutputStream out, long value, int bytes) {
		// Big-endian, low bytes of value only.
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int) (value >> (8 * i)));
	}

	private static int get(byte[] b, int off, int len) {
		int v = 0;
		// Big-endian unsigned bytes; a 4-byte read may come out negative.
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}
}

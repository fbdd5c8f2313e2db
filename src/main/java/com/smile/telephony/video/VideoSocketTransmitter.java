package com.smile.telephony.video;

import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;

import java.io.IOException;

/**
 * Sends the coded frames of a FrameBuffer through a VideoSocket as RTP: H.264 as single NAL unit
 * and FU-A packets (RFC 6184, packetization mode 1), H.263+ with the RFC 4629 header, H.263 with
 * the RFC 2190 mode A header. The last packet of a frame carries the marker. The packets sent last
 * are kept (unencrypted) to answer NACKs.
 */
public class VideoSocketTransmitter implements Runnable {
	private static final int STORE = 512;

	private final VideoSocket socket;
	private final int ssrc = VideoSocket.random.nextInt();
	private final long tsOffset = VideoSocket.random.nextInt() & 0xFFFFFFFFL;
	private final byte[][] store = new byte[STORE][];
	private int seqNumber = VideoSocket.random.nextInt(0x7FFF);
	private int payloadType = -1;
	private VideoCapability capability;
	private FrameBuffer input;
	private Thread thread;
	private volatile boolean running;

	public VideoSocketTransmitter(VideoSocket socket) {
		this.socket = socket;
	}

	public synchronized void start(VideoCapability capability, FrameBuffer input) {
		stop();
		this.capability = capability;
		this.input = input;
		payloadType = capability.getRTPType();
		running = true;
		thread = new Thread(this, "VideoTransmitter-" + ssrc);
		thread.start();
		socket.toLog("start VideoTransmitter ssrc=" + ssrc + " codec=" + capability.getCodec() + " payloadType=" + payloadType);
	}

	public synchronized void stop() {
		running = false;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	public void close() {
		stop();
		clearStore();
	}

	public boolean isRunning() {
		return running;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public int getSyncSource() {
		return ssrc;
	}

	public void clearStore() {
		synchronized (store) {
			java.util.Arrays.fill(store, null);
		}
	}

	/** Sends again packet seq and those of the bitmask nacklist (bit i: seq + i + 1) when kept. */
	public void nackReceived(int mssrc, int seq, int nacklist) {
		if (mssrc != ssrc) {
			return;
		}
		for (int i = -1; i < 16; i++) {
			if (i >= 0 && (nacklist & (1 << i)) == 0) {
				continue;
			}
			int sn = (seq + i + 1) & 0xFFFF;
			byte[] p;
			synchronized (store) {
				p = store[sn % STORE];
			}
			if (p != null && (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) == sn) {
				try {
					socket.sendRTPPacket(new RTPPacket(p.clone(), p.length));
				} catch (Exception e) {
					socket.toLog("VideoTransmitter resend " + sn + ": " + e);
				}
			}
		}
	}

	public void run() {
		while (running) {
			try {
				Frame frame = input.get();
				if (frame == null) {
					Thread.sleep(5);
					continue;
				}
				long ts = (frame.getTimestamp() + tsOffset) & 0xFFFFFFFFL;
				byte[] data = frame.getData();
				if (capability.getCodecType() == 4) {
					sendH264(data, ts);
				} else {
					sendH263(data, ts, capability.getCodecType() == 1);
				}
			} catch (IOException e) {
				break; // buffer disposed
			} catch (Exception e) {
				socket.toLog("VideoTransmitter: " + e);
			}
		}
		running = false;
		socket.toLog("End VideoTransmitter ssrc=" + ssrc);
	}

	/** Start of the next Annex B start code (00 00 01) at or after from, or len. */
	private static int startCode(byte[] d, int from, int len) {
		for (int i = from; i + 2 < len; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				return i;
			}
		}
		return len;
	}

	private void sendH264(byte[] d, long ts) throws Exception {
		int max = socket.getMTU() - 12;
		int s = startCode(d, 0, d.length);
		while (s < d.length) {
			int nal = s + 3;
			int next = startCode(d, nal, d.length);
			int end = next;
			while (end > nal && d[end - 1] == 0) {
				end--; // zero byte of a 4-byte start code, or trailing zeros
			}
			boolean last = next >= d.length;
			if (end - nal <= max) {
				send(d, nal, end - nal, null, last, ts);
			} else {
				// FU-A: indicator with the NAL's F and NRI, header with start/end bits and its type
				byte[] fu = {(byte) (d[nal] & 0xE0 | 28), (byte) (0x80 | d[nal] & 0x1F)};
				for (int o = nal + 1; o < end; o += max - 2) {
					int n = Math.min(max - 2, end - o);
					if (o + n == end) {
						fu[1] |= 0x40;
					}
					send(d, o, n, fu, last && o + n == end, ts);
					fu[1] &= 0x1F;
				}
			}
			s = next;
		}
	}

	/**
	 * Packets start at picture or GOB start codes (00 00 1x..) where they fit, else the data is
	 * cut. RFC 4629: P set where the start code's two zero bytes are left out. RFC 2190 mode A:
	 * source format and picture coding type from the picture header.
	 */
	private void sendH263(byte[] d, long ts, boolean rfc2190) throws Exception {
		int max = socket.getMTU() - 12 - 4;
		byte[] head = rfc2190 && d.length > 4 ? new byte[] {0, (byte) ((d[4] & 0x1C) << 3 | (d[4] & 0x02) << 3), 0, 0} : null;
		for (int o = 0; o < d.length;) {
			int cut = Math.min(o + max, d.length);
			for (int i = Math.min(cut, d.length - 3); cut < d.length && i > o; i--) {
				if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] & 0x80) != 0) {
					cut = i;
					break;
				}
			}
			boolean p = !rfc2190 && cut - o > 2 && d[o] == 0 && d[o + 1] == 0;
			int from = p ? o + 2 : o;
			send(d, from, cut - from, rfc2190 ? head : new byte[] {(byte) (p ? 0x04 : 0), 0}, cut == d.length, ts);
			o = cut;
		}
	}

	/** Sends header + d[off..off+len) as the next packet, and keeps it for NACKs. */
	private void send(byte[] d, int off, int len, byte[] header, boolean marker, long ts) throws Exception {
		int h = header == null ? 0 : header.length;
		byte[] buf = new byte[12 + h + len];
		if (h > 0) {
			System.arraycopy(header, 0, buf, 12, h);
		}
		System.arraycopy(d, off, buf, 12 + h, len);
		RTPPacket packet = new RTPPacket(buf, buf.length);
		packet.setVersion(RTP.VERSION);
		packet.setPayloadType(payloadType);
		packet.setSyncSource(ssrc);
		packet.setSequenceNumber(seqNumber);
		packet.setTimestamp(ts);
		packet.setMarker(marker);
		synchronized (store) {
			store[seqNumber % STORE] = buf.clone();
		}
		seqNumber = (seqNumber + 1) & 0xFFFF;
		socket.sendRTPPacket(packet);
	}
}

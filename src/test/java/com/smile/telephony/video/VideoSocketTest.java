package com.smile.telephony.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.sip.SipEndpoint;

import com.smile.telephony.rtp.RTPPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.Test;

import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;

/**
 * Video captured from the generated capture system, coded by the sending VideoDevice, sent by
 * VideoSocket over 127.0.0.1, decoded by the receiving VideoDevice onto its DisplayPane; the
 * receiver's key frame request (RTCP PLI or FIR) reaches the sender's device and a key frame comes.
 */
public class VideoSocketTest {

	/** What the phone line does for the device: hands it the far end's key frame requests. */
	public static class Line implements VideoResource {
		final VideoDevice device;
		volatile int requests;

		public Line(VideoDevice device) {
			this.device = device;
		}

		public int getVideoMode() { return 0; }
		public Vector getVideoCapabilities() { return device.getVideoCapabilities(); }
		public void startReceiver(VideoResource peer, VideoCapability cap, FrameBuffer buffer) {}
		public void stopReceiver(Object peer) {}
		public void startTransmitter(VideoResource peer, VideoCapability cap, FrameBuffer buffer) {}
		public void stopTransmitter(Object peer) {}
		public double adjustRate(VideoResource caller, int ssrc, int mssrc, double rate) { return -1; }
		public int adjustFormat(VideoResource caller, int ssrc, int mssrc, int seq, int index) { return -1; }
		public void keyFrameRequest(VideoResource caller, int ssrc, int mssrc) { requests++; device.keyFrameRequest(); }
		public void decoderRefreshRequest(VideoResource caller, int ssrc, int mssrc) { requests++; device.decoderRefreshRequest(); }
	}

	static SipVideoPort port(String name, final VideoResource routed) throws Exception {
		SipVideoPort port = new SipVideoPort(name) {
			public VideoResource getRoutedVideoResource() {
				return routed;
			}
		};
		port.setEndpoint(new SipEndpoint(null, 0, null, "test"));
		port.createRTPSession(port.getVideoSocket());
		return port;
	}

	/** Times of the key frames the receiving socket puts into its buffer. */
	static class Received extends FrameBuffer {
		final int codecType;
		volatile long lastKey;
		volatile int keys;

		Received(int codecType) {
			this.codecType = codecType;
		}

		public boolean put(Frame f) throws java.io.IOException {
			// H.263: picture coding type (bit 9 of PTYPE) 0 is intra
			if (codecType == 4 ? f.isKey() : (f.getData()[4] & 0x02) == 0) {
				lastKey = System.currentTimeMillis();
				keys++;
			}
			return super.put(f);
		}
	}

	private void call(VideoCapability cap, String format, boolean fir) throws Exception {
		VideoDevice sender = new VideoDevice(), receiver = new VideoDevice();
		Vector caps = new Vector();
		caps.add(cap);
		sender.setVideoCapabilities(caps);
		assertEquals(format, sender.setCaptureChannel(null, true));
		sender.setVideoMode(0);
		receiver.setVideoMode(2);
		final int[] shown = new int[3];
		receiver.setDisplayChannel(new DisplayPane() {
			public void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean local) {
				shown[0]++;
				shown[1] = width;
				shown[2] = data.length;
			}
		});
		Line line = new Line(sender), line2 = new Line(receiver);
		SipVideoPort a = port("a", line), b = port("b", null);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		a.getVideoSocket().setRemoteAddress(lo, b.getVideoSocket().getLocalPort(), true);
		b.getVideoSocket().setRemoteAddress(lo, a.getVideoSocket().getLocalPort(), true);
		try {
			// as PipeSocket.connectVideo joins them: each receiver feeds the buffer its peer's transmitter takes
			FrameBuffer tx = new FrameBuffer();
			Received rx = new Received(cap.getCodecType());
			sender.startReceiver(line, cap, tx);
			a.startTransmitter(line, cap, tx);
			b.startReceiver(line2, cap, rx);
			receiver.startTransmitter(line2, cap, rx);

			long end = System.currentTimeMillis() + 8000;
			while (shown[0] < 10 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			int w = Integer.parseInt(format.substring(0, format.indexOf('x'))), h = Integer.parseInt(format.substring(format.indexOf('x') + 1));
			assertTrue("frames shown: " + shown[0], shown[0] >= 10);
			assertEquals(w, shown[1]);
			assertEquals(w * h * 3 / 2, shown[2]); // NV21

			// right after a periodic key frame (one every 2 s), ask for one
			long key = rx.lastKey;
			while (rx.lastKey == key && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
			key = rx.lastKey;
			if (fir) {
				b.decoderRefreshRequest(null, 0, 0);
			} else {
				b.keyFrameRequest(null, 0, 0);
			}
			Thread.sleep(1000);
			assertEquals(1, line.requests);
			assertTrue("no key frame after the request", rx.lastKey > key);
		} finally {
			sender.stopReceiver(line);
			sender.setCapturing(false);
			receiver.stopTransmitter(line2);
			a.getVideoSocket().close();
			b.getVideoSocket().close();
		}
	}

	@Test
	public void h264WithPictureLossIndication() throws Exception {
		call(VideoCapability.getDefaultCapabilities(4), "640x480", false);
	}

	@Test
	public void h263WithFullIntraRequest() throws Exception {
		call((VideoCapability) VideoCapability.getDefaultCapabilities().get(2), "352x288", true);
	}

	/** While a lost packet is being asked for again (NACK), a complete key frame after it goes to the decoder at once. */
	@Test
	public void keyFrameNotHeldBackByLostPacket() throws Exception {
		// H.264 single NAL unit packets: a P frame, a P frame whose first packet (5002) is lost, an IDR frame
		assertTrue("key frame held back", receive(new long[][] {{5001, 90000, 1}, {5003, 93000, 1}, {5004, 96000, 5}}).lastKey != 0);
	}

	/** Frames go on to the decoder when the RTP timestamp wraps around 2^32. */
	@Test
	public void keyFrameAfterTimestampWrapIsTaken() throws Exception {
		assertEquals(2, receive(new long[][] {{7001, 4294964296L, 5}, {7002, 3000, 5}}).keys);
	}

	/** Two decoded frames waiting to be shown keep each its own picture. */
	@Test
	public void queuedDecodedFramesKeepTheirPictures() throws Exception {
		FrameBuffer buffer = new FrameBuffer();
		buffer.setDecoder(new com.smile.telephony.codec.video.H264() {
			public synchronized byte[] process(byte[] data, int len) {
				return data.clone();
			}
		});
		try {
			for (byte b = 1; b <= 2; b++) {
				Frame f = new Frame(new byte[] {b, b}, 3000 * b);
				f.setKey();
				buffer.put(f);
				Thread.sleep(200);
			}
			assertEquals(1, buffer.get().getData()[0]);
			assertEquals(2, buffer.get().getData()[0]);
		} finally {
			buffer.dispose();
		}
	}

	/** The receiving buffer, after the packets (sequence number, timestamp, NAL type) came. */
	private Received receive(long[][] packets) throws Exception {
		SipVideoPort b = port("b", null);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		DatagramSocket far = new DatagramSocket(0, lo);
		Received rx = new Received(4);
		try {
			b.getVideoSocket().setRemoteAddress(lo, far.getLocalPort(), true);
			b.startReceiver(null, VideoCapability.getDefaultCapabilities(4), rx);
			for (long[] p : packets) {
				RTPPacket packet = new RTPPacket(new byte[16], 16);
				packet.setVersion(2);
				packet.setPayloadType(96);
				packet.setSyncSource(1234);
				packet.setSequenceNumber((int) p[0]);
				packet.setTimestamp(p[1]);
				packet.setMarker(true);
				packet.getBuffer()[12] = (byte) (0x60 | p[2]);
				far.send(new DatagramPacket(packet.getBuffer(), 16, lo, b.getVideoSocket().getSocketLocalPort()));
				Thread.sleep(50);
			}
			Thread.sleep(200);
			return rx;
		} finally {
			b.getVideoSocket().close();
			far.close();
		}
	}
}

/*
 * Sets up a real SIP call between two SipVideoPorts, each with its own UDP SipEndpoint on an
 * ephemeral port. It then joins each port to a device through FrameBuffers and counts the pictures
 * the receiving device draws. A callee thread waits for the call and answers it while makeCall
 * blocks on the caller's side. Once that thread is joined, the negotiated capabilities are checked
 * before frames flow.
 */
package com.smile.telephony.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.CallInfo;
import com.smile.telephony.sip.SipEndpoint;

import java.util.Hashtable;

import org.junit.Test;

import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;

/**
 * A video call between two SIP endpoints on 127.0.0.1: the caller's SipVideoPort offers its video
 * formats, the callee answers the common ones; each port then carries the video negotiated, from
 * the caller's device to the callee's DisplayPane.
 */
public class SipVideoCallTest {

	static SipVideoPort port(String name, VideoResource routed) throws Exception {
		final VideoResource r = routed;
		// An anonymous subclass, so the port routes its video to the given line.
		SipVideoPort port = new SipVideoPort(name) {
			public VideoResource getRoutedVideoResource() {
				return r;
			}
		};
		port.setEndpoint(new SipEndpoint("UDP", 0, null, name));
		Hashtable props = new Hashtable();
		props.put("H323_CAPABILITIES", new int[] {(9 << 8) | 2}); // PCMU, 20 ms
		// Eight zero parameters go with the single audio capability.
		props.put("H323_PARAMETERS", new int[8]);
		port.setEndpointProperties(props);
		return port;
	}

	@Test
	public void videoOfferAnswerCarriesFrames() throws Exception {
		VideoDevice sender = new VideoDevice(), receiver = new VideoDevice();
		sender.setCaptureChannel(null, true);
		sender.setVideoMode(1);
		receiver.setVideoMode(2);
		// A counter written from the display callback. It is an array so the inner class can
		// change it.
		final int[] shown = new int[1];
		receiver.setDisplayChannel(new DisplayPane() {
			public void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean local) {
				shown[0]++;
			}
		});
		final VideoSocketTest.Line line = new VideoSocketTest.Line(sender), line2 = new VideoSocketTest.Line(receiver);
		final SipVideoPort a = port("a", line), b = port("b", line2);
		Thread callee = new Thread() {
			public void run() {
				// Polls waitCall every 20 ms, at most 250 times (about 5 s), then proceeds and
				// answers whether or not a call showed up.
				for (int i = 0; i < 250 && b.waitCall(0) == 0; i++) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
				b.proceed();
				b.answerCall(5000);
			}
		};
		callee.start();
		try {
			// Dials b's listening port. join then waits until the callee thread has finished
			// answering.
			a.makeCall("b@127.0.0.1:" + ((SipEndpoint) b.getEndpoint()).getListenerPort(), 5000, new CallInfo(new Hashtable()));
			callee.join();
			// the callee answered H.264 first, in the caller's payload type
			VideoCapability ca = (VideoCapability) a.getVideoCapabilities().get(0), cb = (VideoCapability) b.getVideoCapabilities().get(0);
			assertEquals("H264", ca.getCodec());
			assertEquals(96, cb.getRTPType());
			assertEquals(0, b.getVideoMode());
			assertEquals("H264", b.getCallInfo().get("cti.VideoCodec"));

			// as PipeSocket.connectVideo joins each port with its line
			FrameBuffer tx = new FrameBuffer(), rx = new FrameBuffer();
			// The chain: the sender device fills tx, port a sends tx over RTP, port b fills rx
			// from RTP, and the receiver device decodes rx onto the pane.
			sender.startReceiver(line, ca, tx);
			a.startTransmitter(line, ca, tx);
			b.startReceiver(line2, cb, rx);
			receiver.startTransmitter(line2, cb, rx);
			long end = System.currentTimeMillis() + 8000;
			// Waits up to 8 s for 10 drawn pictures, checking every 20 ms.
			while (shown[0] < 10 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue("frames shown: " + shown[0], shown[0] >= 10);
		} finally {
			// Runs even after a failed assertion, so capture, the device threads, both calls and
			// the endpoint sockets end with the test.
			sender.stopReceiver(line);
			sender.setCapturing(false);
			receiver.stopTransmitter(line2);
			a.dropCall(16);
			b.dropCall(16);
			((SipEndpoint) a.getEndpoint()).dispose();
			((SipEndpoint) b.getEndpoint()).dispose();
		}
	}
}

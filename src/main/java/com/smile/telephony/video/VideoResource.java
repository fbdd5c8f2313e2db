package com.smile.telephony.video;

import java.util.Vector;

/**
 * A port that carries video. Routing two of them (PipeSocket) starts the receiver of one, which
 * puts its frames into a FrameBuffer, and the transmitter of the other, which takes them from it.
 * The RTP side (VideoSocket) passes the far end's RTCP feedback to the resource routed to it.
 */
public interface VideoResource {
	/** -1 without video, else the SDP direction: 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive. */
	int getVideoMode();

	/** The VideoCapability list, in order of preference. */
	Vector getVideoCapabilities();

	void startReceiver(VideoResource peer, VideoCapability cap, FrameBuffer buffer);

	void stopReceiver(Object peer);

	void startTransmitter(VideoResource peer, VideoCapability cap, FrameBuffer buffer);

	void stopTransmitter(Object peer);

	/** TMMBR from caller's far end: returns the bitrate now sent, or -1 when nothing changed. */
	double adjustRate(VideoResource caller, int ssrc, int mssrc, double rate);

	/** TSTR: returns the trade-off index now used, or -1. */
	int adjustFormat(VideoResource caller, int ssrc, int mssrc, int seq, int index);

	/** PLI: the next frame sent must be a key frame. */
	void keyFrameRequest(VideoResource caller, int ssrc, int mssrc);

	/** FIR: the decoder must be refreshed, by a key frame. */
	void decoderRefreshRequest(VideoResource caller, int ssrc, int mssrc);
}

package com.smile.telephony;

import com.smile.telephony.codec.ConvertedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Records the audio of the sockets routed to it (routed as their transmitter), mixed into one
 * stream of 16-bit linear PCM. The Recorder is told when the last socket stops.
 */
public class PipeRecorder extends RouteSocket {

	private static final int FRAME = 160;
	private static final int MAX_LAG = 1600;

	/**
	 * PCM a source wrote that is not yet mixed.
	 */
	private static class Pending extends ByteArrayOutputStream {
		OutputStream in = this;

		/**
		 * Adds up to a frame of samples to sum and drops them.
		 */
		void take(int[] sum) {
			int n = Math.min(FRAME, count) & ~1;
			for (int i = 0; i < n / 2; i++)
				sum[i] += (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
			System.arraycopy(buf, n, buf, 0, count - n);
			count -= n;
		}
	}

	private Recorder recorder;
	private OutputStream out;
	private String extra;
	private final Hashtable<Object, Pending> sources = new Hashtable<Object, Pending>();

	/**
	 * @param recorder told by stopRecording(extra) when the recording ends
	 * @param out where the mixed PCM goes
	 */
	public void setRecorder(Recorder recorder, OutputStream out, String extra) {
		this.recorder = recorder;
		this.out = out;
		this.extra = extra;
	}

	/**
	 * Starts recording what source writes, in codec (null: linear PCM).
	 */
	public synchronized boolean startRecord(Object source, AudioCodec codec) {
		Pending p = new Pending();
		if (codec != null && !codec.equals(AudioCodec.PCM16LINEAR)) {
			p.in = new AudioConverter().getOutputStream(p, new AudioCodec[] { codec });
			if (p.in == null)
				return false;
		}
		sources.put(source, p);
		return true;
	}

	/**
	 * Stops recording source; when no source is left, the rest is written and the Recorder told.
	 */
	public synchronized void cancelRecord(Object source) {
		Pending p = sources.get(source);
		if (p == null)
			return;
		try {
			mix(true);
		} catch (IOException e) {
		}
		sources.remove(source);
		if (p.in instanceof ConvertedOutputStream)
			((ConvertedOutputStream) p.in).release();
		if (sources.isEmpty() && recorder != null)
			recorder.stopRecording(extra);
	}

	public synchronized void write(Object source, byte[] b, int off, int len) throws IOException {
		Pending p = sources.get(source);
		if (p != null) {
			p.in.write(b, off, len);
			mix(false);
		}
	}

	/**
	 * Mixes a frame at a time while every source has one, or one source is MAX_LAG ahead (the
	 * others are silent); with all, mixes everything held.
	 */
	private void mix(boolean all) throws IOException {
		for (;;) {
			int least = Integer.MAX_VALUE, most = 0;
			for (Pending p : sources.values()) {
				least = Math.min(least, p.size());
				most = Math.max(most, p.size() & ~1);
			}
			if (most == 0 || least < FRAME && most < MAX_LAG && !all)
				return;
			int[] sum = new int[FRAME / 2];
			for (Pending p : sources.values())
				p.take(sum);
			byte[] frame = new byte[FRAME];
			for (int i = 0; i < sum.length; i++) {
				int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
				frame[2 * i] = (byte) s;
				frame[2 * i + 1] = (byte) (s >> 8);
			}
			out.write(frame);
		}
	}

	/**
	 * Records sock: the recorder is routed as sock's transmitter.
	 */
	protected boolean routeReceiver(RouteSocket sock) {
		return sock.routeTransmitter(this);
	}

	protected boolean unrouteReceiver(RouteSocket sock) {
		return sock.unrouteTransmitter(this);
	}

	/**
	 * A recorder has no audio to give.
	 */
	protected boolean routeTransmitter(RouteSocket sock) {
		return false;
	}

	protected boolean unrouteTransmitter(RouteSocket sock) {
		return true;
	}
}

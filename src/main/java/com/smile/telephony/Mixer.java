package com.smile.telephony;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import smile.util.ResourceStore;

/**
 * Conference mixer of 16-bit linear PCM: each member routed with it both ways hears the sum of the
 * other members, made every 20 ms from what each has ready (a member with nothing ready is
 * silent).
 */
public class Mixer extends PipeSocket implements Resource, Runnable {

	private static final int FRAME = 320;
	private static final int FRAME_TIME = 20;

	private final String name;
	private final Hashtable<Object, InputStream> inputs = new Hashtable<Object, InputStream>();
	private final Hashtable<Object, OutputStream> outputs = new Hashtable<Object, OutputStream>();
	private Thread thread;

	public Mixer(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * @return each member's audio, keyed by the member.
	 */
	public Hashtable getInputStreams() {
		return inputs;
	}

	public AudioCodec[] getAudioCodecs(int type) {
		return new AudioCodec[] { AudioCodec.PCM16LINEAR };
	}

	/**
	 * Takes in the audio of member.
	 */
	protected synchronized boolean startPlayback(Object member, InputStream in, AudioCodec codec) {
		inputs.put(member, in);
		start();
		return true;
	}

	/**
	 * Gives member the mix of the others in out.
	 */
	protected synchronized boolean startRecord(Object member, OutputStream out, AudioCodec codec) {
		outputs.put(member, out);
		start();
		return true;
	}

	protected synchronized void cancelPlayback(Object member) {
		InputStream in = inputs.remove(member);
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	protected synchronized void cancelRecord(Object member) {
		OutputStream out = outputs.remove(member);
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Passes a digit one member received on to the others that can send digits.
	 */
	public void transmitDigit(char c, PipeSocket from) {
		for (Object member : outputs.keySet().toArray())
			if (member != from && member instanceof DspResource)
				((DspResource) member).sendDigits(String.valueOf(c));
	}

	/**
	 * This mixer mixes audio only, so there is nothing for a media control request (such as a
	 * video picture update) to act on.
	 *
	 * @return no answer: null.
	 */
	public String processMediaControl(String spa) {
		ResourceStore.toLog(name + ": media control not handled by an audio mixer");
		return null;
	}

	private void start() {
		if (thread == null) {
			thread = new Thread(this, name);
			thread.start();
		}
	}

	public void run() {
		byte[] buf = new byte[FRAME];
		long next = System.currentTimeMillis();
		for (;;) {
			synchronized (this) {
				if (inputs.isEmpty() && outputs.isEmpty()) {
					thread = null;
					return;
				}
				Hashtable<Object, int[]> heard = new Hashtable<Object, int[]>();
				int[] sum = new int[FRAME / 2];
				for (Object member : inputs.keySet()) {
					int[] own = new int[FRAME / 2];
					try {
						InputStream in = inputs.get(member);
						int n = Math.min(in.available(), FRAME) & ~1;
						n = n > 0 ? in.read(buf, 0, n) : 0;
						for (int i = 0; i < n / 2; i++)
							own[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
					} catch (Exception e) {
					}
					for (int i = 0; i < own.length; i++)
						sum[i] += own[i];
					heard.put(member, own);
				}
				for (Object member : outputs.keySet().toArray()) {
					int[] own = heard.get(member);
					for (int i = 0; i < sum.length; i++) {
						int s = sum[i] - (own != null ? own[i] : 0);
						s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
						buf[2 * i] = (byte) s;
						buf[2 * i + 1] = (byte) (s >> 8);
					}
					try {
						outputs.get(member).write(buf, 0, FRAME);
					} catch (Exception e) {
						outputs.remove(member);
					}
				}
			}
			next += FRAME_TIME;
			long wait = next - System.currentTimeMillis();
			if (wait > 0)
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
		}
	}

	public boolean isCallDisconnected() {
		return false;
	}

	public int getPlayBufferDepth() {
		return 2;
	}

	public int getRecBufferDepth() {
		return 2;
	}

	/**
	 * A mixer plays and records only for a member: see startPlayback(Object, ...).
	 */
	public boolean startPlayback(AudioCodec audioCodec) {
		return false;
	}

	public boolean startRecord(AudioCodec audioCodec) {
		return false;
	}

	public void stopRecord() {
	}

	public void stopPlayback() {
	}
}

package com.smile.telephony.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Mixes 16-bit little-endian linear PCM streams by adding their samples, clipped to 16 bits. A
 * stream that ends is dropped; the mix ends when none is left.
 */
public class MixedInputStream extends InputStream {

	private final Vector<InputStream> inputs = new Vector<InputStream>();
	private byte[] tmp = new byte[0];

	public void addInputStream(InputStream in) {
		inputs.add(in);
	}

	public int read() throws IOException {
		throw new IOException("16-bit samples only");
	}

	/**
	 * Reads up to len bytes from each stream and returns the mix of the longest read; a stream
	 * that has nothing ready adds silence.
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		len &= ~1;
		if (inputs.isEmpty())
			return -1;
		if (tmp.length < len)
			tmp = new byte[len];
		int[] sum = new int[len / 2];
		int max = 0;
		for (InputStream in : new Vector<InputStream>(inputs)) {
			int n = in.read(tmp, 0, len);
			if (n < 0) {
				inputs.remove(in);
				continue;
			}
			n &= ~1;
			for (int i = 0; i < n / 2; i++)
				sum[i] += (short) ((tmp[2 * i] & 0xff) | (tmp[2 * i + 1] << 8));
			max = Math.max(max, n);
		}
		if (max == 0)
			return inputs.isEmpty() ? -1 : 0;
		for (int i = 0; i < max / 2; i++) {
			int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
			b[off + 2 * i] = (byte) s;
			b[off + 2 * i + 1] = (byte) (s >> 8);
		}
		return max;
	}

	public int available() throws IOException {
		int n = 0;
		for (InputStream in : new Vector<InputStream>(inputs))
			n = Math.max(n, in.available());
		return n;
	}

	public void close() throws IOException {
		for (InputStream in : new Vector<InputStream>(inputs))
			in.close();
		inputs.clear();
	}
}

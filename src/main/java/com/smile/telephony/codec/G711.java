package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

/**
 * G.711 companding of 16-bit little-endian linear PCM, one byte per sample. Subclasses give the
 * compression law; expansion goes through a table built from it at class load.
 */
abstract class G711 extends AudioCodec {

	private final short[] expand;

	G711(int id, String name, int payloadType, short[] expand) {
		super(id, name, payloadType, 80, 10, 8000);
		this.expand = expand;
	}

	abstract int compress(int pcm);

	/**
	 * Encodes samples 16-bit samples of l16 into buf at off. @return bytes written.
	 */
	public int encode(byte[] l16, byte[] buf, int off, int samples) {
		for (int i = 0, j = 0; i < samples; i++, j += 2)
			buf[off + i] = (byte) compress((short) ((l16[j] & 0xff) | (l16[j + 1] << 8)));
		return samples;
	}

	/**
	 * Decodes len bytes of buf from off into out. @return bytes written.
	 */
	public int decode(byte[] buf, int off, int len, byte[] out) {
		for (int i = 0, j = 0; i < len; i++) {
			short s = expand[buf[off + i] & 0xff];
			out[j++] = (byte) s;
			out[j++] = (byte) (s >> 8);
		}
		return len * 2;
	}

	public int encode(byte[] in, byte[] out) {
		return encode(in, out, 0, in.length / 2);
	}

	public int decode(byte[] in, byte[] out) {
		return decode(in, 0, in.length, out);
	}

	/**
	 * Position of the first segment end not below value, 8 if none.
	 */
	static int segment(int value, int[] ends) {
		int seg = 0;
		while (seg < 8 && value > ends[seg])
			seg++;
		return seg;
	}
}

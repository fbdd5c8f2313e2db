package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

/**
 * 16-bit little-endian linear PCM at 8 kHz: the form every converter passes through.
 */
public class Linear16 extends AudioCodec {

	public Linear16() {
		super(128, "PCM16LINEAR", -1, 160, 10, 8000);
	}

	public int encode(byte[] in, byte[] out) {
		System.arraycopy(in, 0, out, 0, in.length);
		return in.length;
	}

	public int decode(byte[] in, byte[] out) {
		return encode(in, out);
	}
}

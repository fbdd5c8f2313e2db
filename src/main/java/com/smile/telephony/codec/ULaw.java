/*
 * Compress turns a 16-bit linear sample into a mu-law byte; the static block fills the table that
 * G711 uses to expand each byte back.
 */
package com.smile.telephony.codec;

/**
 * G.711 mu-law (ITU-T G.711, 14-bit segment law with bias 0x84).
 */
public class ULaw extends G711 {

	private static final int BIAS = 0x84;
	private static final int CLIP = 8159;
	private static final int[] SEG_END = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };
	private static final short[] EXPAND = new short[256];

	static {
		for (int i = 0; i < 256; i++) {
			int u = ~i;
			int t = (((u & 0x0F) << 3) + BIAS) << ((u & 0x70) >> 4);
			EXPAND[i] = (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
		}
	}

	public ULaw() {
		super(9, "PCMU", 0, EXPAND);
	}

	int compress(int pcm) {
		int mask;
		pcm >>= 2;
		if (pcm < 0) {
			pcm = -pcm;
			mask = 0x7F;
		} else
			mask = 0xFF;
		// A clipped 8159 plus the bias 33 gives 8192, past the last segment end, so it takes the
		// top code of its sign.
		if (pcm > CLIP)
			pcm = CLIP;
		pcm += BIAS >> 2;
		int seg = segment(pcm, SEG_END);
		if (seg >= 8)
			return 0x7F ^ mask;
		return ((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask;
	}
}

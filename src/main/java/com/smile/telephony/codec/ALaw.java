/*
 * Compress turns a 16-bit linear sample into an A-law byte; the static block fills the table that
 * G711 uses to expand each byte back.
 */
package com.smile.telephony.codec;

/**
 * G.711 A-law (ITU-T G.711, 13-bit segment law).
 */
public class ALaw extends G711 {

	private static final int[] SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
	private static final short[] EXPAND = new short[256];

	static {
		for (int i = 0; i < 256; i++) {
			int a = i ^ 0x55;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0)
				t += 8;
			else
				t = (t + 0x108) << (seg - 1);
			EXPAND[i] = (short) ((a & 0x80) != 0 ? t : -t);
		}
	}

	public ALaw() {
		super(5, "PCMA", 8, EXPAND);
	}

	int compress(int pcm) {
		int mask;
		pcm >>= 3;
		if (pcm >= 0)
			mask = 0xD5;
		else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = segment(pcm, SEG_END);
		if (seg >= 8)
			return 0x7F ^ mask;
		int aval = seg << 4;
		// Segments 0 and 1 both take bits 1 to 4; each higher segment shifts right by its own
		// number.
		aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return aval ^ mask;
	}
}

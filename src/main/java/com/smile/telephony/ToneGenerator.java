package com.smile.telephony;

/**
 * Call progress and DTMF tones as 16-bit little-endian linear PCM at 8 kHz, one cadence cycle each.
 */
public class ToneGenerator {

	private static final String KEYS = "123A456B789C*0#D";
	private static final int[] ROWS = { 697, 770, 852, 941 };
	private static final int[] COLUMNS = { 1209, 1336, 1477, 1633 };
	private static final int AMPLITUDE = 8000;

	/**
	 * Name, then segments of three numbers: length in ms and two frequencies in Hz (0 for none).
	 */
	private static final Object[][] TONES = {
		{ "Dial Tone", new int[] { 1000, 350, 440 } },
		{ "Ringback", new int[] { 2000, 440, 480, 4000, 0, 0 } },
		{ "Busy", new int[] { 500, 480, 620, 500, 0, 0 } },
		{ "Reorder", new int[] { 250, 480, 620, 250, 0, 0, 250, 480, 620, 250, 0, 0 } },
		{ "SIT Tone", new int[] { 274, 914, 0, 274, 1371, 0, 380, 1777, 0, 1000, 0, 0 } },
		{ "Call Waiting", new int[] { 300, 440, 0, 700, 0, 0 } },
		{ "Confirmation", new int[] { 100, 350, 440, 100, 0, 0, 100, 350, 440, 100, 0, 0, 100, 350, 440, 100, 0, 0 } },
		{ "Beep", new int[] { 200, 1000, 0 } },
	};

	/**
	 * @param name a tone name of the table, or a DTMF key (0-9, *, #, A-D)
	 * @return the tone's PCM, empty for an unknown name.
	 */
	public static byte[] get(String name) {
		int[] segments = null;
		for (int i = 0; i < TONES.length; i++)
			if (TONES[i][0].equals(name))
				segments = (int[]) TONES[i][1];
		int key = name != null && name.length() == 1 ? KEYS.indexOf(name.charAt(0)) : -1;
		if (key != -1)
			segments = new int[] { 100, ROWS[key / 4], COLUMNS[key % 4], 100, 0, 0 };
		if (segments == null)
			return new byte[0];

		int total = 0;
		for (int i = 0; i < segments.length; i += 3)
			total += segments[i] * 8;
		byte[] pcm = new byte[total * 2];
		for (int i = 0, n = 0; i < segments.length; i += 3)
			for (int end = n + segments[i] * 8; n < end; n++) {
				double v = 0;
				for (int f = 1; f <= 2; f++)
					if (segments[i + f] != 0)
						v += Math.sin(2 * Math.PI * segments[i + f] * n / 8000);
				short s = (short) (v * AMPLITUDE);
				pcm[2 * n] = (byte) s;
				pcm[2 * n + 1] = (byte) (s >> 8);
			}
		return pcm;
	}
}

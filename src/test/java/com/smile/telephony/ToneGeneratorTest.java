/*
 * Checks ToneGenerator's "Busy" tone at 8000 Hz in 16-bit samples: 16000 bytes (1 s), strong at
 * 480 and 620 Hz in the first 500 ms, silent in the second. An unknown name gives an empty array.
 */
package com.smile.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.codec.goertzel_filter;
import org.junit.Test;

public class ToneGeneratorTest {

  /** Power at freq of the 16-bit samples of pcm in [from, to) ms. */
  private static float power(byte[] pcm, int from, int to, int freq) {
    // At 8000 Hz a millisecond is 8 samples or 16 bytes, so 0–500 ms is 4000 samples, bytes
    // 0–7999.
    goertzel_filter g = new goertzel_filter(freq, 8000, (to - from) * 8);
    for (int i = from * 16; i < to * 16; i += 2)
      g.ProcessSample((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8));
    return g.getMagnitudeSquared();
  }

  @Test
  public void busyToneCadenceAndFrequencies() {
    byte[] busy = ToneGenerator.get("Busy");
    assertEquals(16000, busy.length);
    float on480 = power(busy, 0, 500, 480), on620 = power(busy, 0, 500, 620);
    // 1000 Hz serves as an off-tone reference; each tone must carry over 100 times its power.
    assertTrue(on480 > 100 * power(busy, 0, 500, 1000));
    assertTrue(on620 > 100 * power(busy, 0, 500, 1000));
    assertEquals(0, power(busy, 500, 1000, 480), 0);
    assertEquals(0, ToneGenerator.get("no such tone").length);
  }
}

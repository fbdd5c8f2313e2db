/*
 * Feeds DTMFDecoder audio and collects each digit it reports, through a callback, into a
 * StringBuilder. One test turns the tones for "155#D0" into mu-law and expects every digit once
 * and in order; the other expects no digit at all from dial tone and from low-level Gaussian noise
 * in linear form.
 */
package com.smile.telephony.codec;

import static org.junit.Assert.assertEquals;

import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class DTMFDecoderTest {

  @Test
  public void digitsFoundInMuLawTones() throws Exception {
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    for (char c : "155#D0".toCharArray())
      pcm.write(ToneGenerator.get(String.valueOf(c)));
    // Trailing silence follows the final digit, so the last tone also ends within the checked
    // audio.
    pcm.write(new byte[3200]);
    byte[] mu = ConversionTest.readAll(new AudioConverter().getInputStream(new ByteArrayInputStream(pcm.toByteArray()), new ULaw()));
    StringBuilder digits = new StringBuilder();
    DTMFDecoder decoder = new DTMFDecoder(new ULaw(), digits::append);
    // The audio is checked in 160-byte mu-law blocks; Math.min makes the last block shorter if the
    // length is not a multiple of 160.
    for (int i = 0; i < mu.length; i += 160)
      decoder.check(mu, i, Math.min(160, mu.length - i));
    assertEquals("155#D0", digits.toString());
  }

  @Test
  public void noDigitInSpeechBandNoiseOrDialTone() throws Exception {
    StringBuilder digits = new StringBuilder();
    DTMFDecoder decoder = new DTMFDecoder(new Linear16(), digits::append);
    byte[] dial = ToneGenerator.get("Dial Tone");
    decoder.check(dial, 0, dial.length);
    java.util.Random r = new java.util.Random(1);
    byte[] noise = new byte[16000];
    // Only the high byte of each sample is set, so samples are multiples of 256 with a spread of
    // about 40 × 256.
    for (int i = 0; i < noise.length; i += 2)
      noise[i + 1] = (byte) (r.nextGaussian() * 40);
    decoder.check(noise, 0, noise.length);
    assertEquals("", digits.toString());
  }
}

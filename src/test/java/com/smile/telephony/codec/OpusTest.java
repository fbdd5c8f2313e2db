/*
 * Sends one second of a 1 kHz sine at 8 kHz through the converter's OPUSNB encoder stream, writing
 * each encoded frame straight into an OPUSNB decoder stream. The test checks that every frame is
 * smaller than its 320-byte input, that at least 40 frames and nearly all samples come back, and
 * that the decoded 1 kHz tone stays far above a 600 Hz probe.
 */
package com.smile.telephony.codec;

import static org.junit.Assert.assertTrue;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

public class OpusTest {

  /**
   * Runs a Goertzel filter over 800 samples (1600 bytes) starting at byte offset from, and returns
   * its squared magnitude at freq.
   */
  static double level(byte[] pcm, int from, double freq) {
    goertzel_filter filter = new goertzel_filter(freq, 8000, 800);
    for (int i = from; i < from + 1600; i += 2)
      filter.ProcessSample((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8));
    return filter.getMagnitudeSquared();
  }

  @Test
  public void toneSurvivesOpusEncodeAndDecode() throws Exception {
    byte[] pcm = new byte[16000];
    for (int i = 0; i < pcm.length / 2; i++) {
      short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
      pcm[2 * i] = (byte) s;
      pcm[2 * i + 1] = (byte) (s >> 8);
    }
    AudioConverter converter = new AudioConverter();
    InputStream encoder = converter.getInputStream(new ByteArrayInputStream(pcm), AudioCodec.OPUSNB);
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    ConvertedOutputStream decoder = converter.getOutputStream(decoded, new AudioCodec[] {AudioCodec.OPUSNB});
    // as RTP reads it: 20 ms of linear audio in, one Opus frame out
    byte[] frame = new byte[4000];
    int frames = 0;
    // The loop stops at the first read that returns 0 or -1.
    for (int n; (n = encoder.read(frame, 0, 320)) > 0; frames++) {
      assertTrue("frame of " + n + " bytes is compressed", n < 320);
      decoder.write(frame, 0, n);
    }
    byte[] out = decoded.toByteArray();
    // 16000 bytes at 320 per frame make 50 frames; at least 40 are required, and the decoded
    // length may be up to 640 bytes (two frames) short.
    assertTrue(frames + " frames", frames >= 40);
    assertTrue(out.length + " bytes decoded", out.length >= pcm.length - 640);
    // The middle of the output, rounded down to an even byte offset so that it falls on a sample
    // boundary.
    int at = out.length / 2 & ~1;
    // A factor of 100 in squared magnitude is 20 dB.
    assertTrue("1 kHz stays far above 600 Hz", level(out, at, 1000) > 100 * level(out, at, 600));
  }
}

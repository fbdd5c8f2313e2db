package com.smile.telephony.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

public class ConversionTest {

  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[160];
    for (int n; (n = in.read(buf)) != -1; )
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  @Test
  public void linearThroughMuLawAndALawAndBack() throws Exception {
    byte[] pcm = ToneGenerator.get("Dial Tone");
    AudioConverter converter = new AudioConverter();
    // linear -> mu-law as a device plays into RTP, mu-law -> A-law as between two RTP legs
    byte[] mu = readAll(converter.getInputStream(new ByteArrayInputStream(pcm), new ULaw()));
    assertEquals(pcm.length / 2, mu.length);
    byte[] a = readAll(converter.getInputStream(new ByteArrayInputStream(mu), new ULaw(), new AudioCodec[] {new ALaw()}));
    assertEquals(mu.length, a.length);
    // A-law -> linear as RTP packets are written to a device
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    ConvertedOutputStream out = converter.getOutputStream(back, new AudioCodec[] {AudioCodec.getAudioCodec(5)});
    for (int i = 0; i < a.length; i += 160)
      out.write(a, i, 160);
    byte[] lin = back.toByteArray();
    assertEquals(pcm.length, lin.length);
    double signal = 0, noise = 0;
    for (int i = 0; i < pcm.length; i += 2) {
      int s = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8), r = (short) ((lin[i] & 0xff) | lin[i + 1] << 8);
      signal += (double) s * s;
      noise += (double) (s - r) * (s - r);
    }
    assertTrue("SNR " + 10 * Math.log10(signal / noise), 10 * Math.log10(signal / noise) > 30);
  }

  @Test
  public void g711CodeWords() {
    byte[] l16 = {0, 0, (byte) 0xff, 0x7f, 0, (byte) 0x80};
    byte[] out = new byte[3];
    new ULaw().encode(l16, out, 0, 3);
    assertEquals(0xff, out[0] & 0xff);
    assertEquals(0x80, out[1] & 0xff);
    assertEquals(0x00, out[2] & 0xff);
    new ALaw().encode(l16, out, 0, 3);
    assertEquals(0xd5, out[0] & 0xff);
    assertEquals(0xaa, out[1] & 0xff);
    assertEquals(0x2a, out[2] & 0xff);
    byte[] pcm = new byte[2];
    new ALaw().decode(new byte[] {(byte) 0xaa}, 0, 1, pcm);
    assertEquals(32256, (pcm[0] & 0xff) | pcm[1] << 8);
    new ULaw().decode(new byte[] {0x00}, 0, 1, pcm);
    assertEquals(-32124, (short) ((pcm[0] & 0xff) | pcm[1] << 8));
  }
}

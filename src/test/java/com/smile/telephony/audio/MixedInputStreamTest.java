/*
 * Checks that MixedInputStream adds the 16-bit little-endian samples of every added stream, clips
 * each sum to the short range, and keeps producing bytes until the longest stream ends, after
 * which read returns -1.
 */
package com.smile.telephony.audio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class MixedInputStreamTest {

  /**
   * Builds count little-endian 16-bit samples, all equal to value, so a count of 4 gives 8 bytes.
   */
  private static ByteArrayInputStream samples(int value, int count) {
    ByteBuffer b = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < count; i++)
      b.putShort((short) value);
    return new ByteArrayInputStream(b.array());
  }

  @Test
  public void twoStreamsAddedAndClippedUntilBothEnd() throws Exception {
    MixedInputStream mix = new MixedInputStream();
    mix.addInputStream(samples(30000, 4));
    mix.addInputStream(samples(-1000, 2));
    byte[] buf = new byte[16];
    assertEquals(8, mix.read(buf, 0, 16));
    ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    // While both streams have data, 30000 plus -1000 gives 29000; the third sample comes from the
    // 30000 stream alone.
    assertEquals(29000, b.getShort(0));
    assertEquals(29000, b.getShort(2));
    assertEquals(30000, b.getShort(4));
    assertEquals(-1, mix.read(buf, 0, 16));

    mix = new MixedInputStream();
    mix.addInputStream(samples(30000, 1));
    mix.addInputStream(samples(30000, 1));
    assertEquals(2, mix.read(buf, 0, 2));
    // 30000 + 30000 = 60000 is above the short range, so the mix must clip it to 32767.
    assertEquals(Short.MAX_VALUE, ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
  }
}

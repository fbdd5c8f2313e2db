/*
 * Routes three members through a Mixer in both directions, feeds two of them constant levels and
 * checks that each hears the sum of the others. With a at 1000 and b at -3000, c hears -2000, a
 * hears only b (-3000) and b hears only a (1000). Party is a PipeSocket whose Resource methods
 * report linear PCM and always succeed.
 */
package com.smile.telephony;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class MixerTest {

  /** A conference member that plays and records linear PCM through its pipes. */
  public static class Party extends PipeSocket implements Resource {
    public String getName() { return "party"; }
    public AudioCodec[] getAudioCodecs(int type) { return new AudioCodec[] {AudioCodec.PCM16LINEAR}; }
    public boolean isCallDisconnected() { return false; }
    public int getPlayBufferDepth() { return 2; }
    public int getRecBufferDepth() { return 2; }
    public boolean startPlayback(AudioCodec codec) { return true; }
    public boolean startRecord(AudioCodec codec) { return true; }
    public void stopRecord() {}
    public void stopPlayback() {}

    /** The first sound heard (the mixer sends silence while nobody speaks). */
    int heard() {
      // heard() reads up to 9600 bytes, then scans the little-endian 16-bit samples and returns
      // the first nonzero one, which skips the silence sent before the levels arrive.
      byte[] b = new byte[9600];
      ByteBuffer s = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0, n = readBuffer(b); i < n; i += 2)
        if (s.getShort(i) != 0)
          return s.getShort(i);
      return 0;
    }
  }

  private static byte[] level(int value) {
    // This makes 3200 bytes, or 1600 samples, of one constant level in little-endian order.
    ByteBuffer b = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
    while (b.hasRemaining())
      b.putShort((short) value);
    return b.array();
  }

  @Test
  public void eachMemberHearsTheOthersMixed() throws Exception {
    Mixer mixer = new Mixer("conference");
    Party a = new Party(), b = new Party(), c = new Party();
    for (Party p : new Party[] {a, b, c})
      assertEquals(true, mixer.route(p, RouteSocket.RECEIVE | RouteSocket.TRANSMIT));
    // Holding the mixer's monitor keeps any mixer code that synchronizes on it from running
    // between the two writes.
    synchronized (mixer) {
      a.writeBuffer(level(1000), 0, 3200);
      b.writeBuffer(level(-3000), 0, 3200);
    }
    // This gives the mixer time to mix and deliver before the members read.
    Thread.sleep(300);
    assertEquals(-2000, c.heard());
    assertEquals(-3000, a.heard());
    assertEquals(1000, b.heard());
    for (Party p : new Party[] {a, b, c})
      p.unroute(mixer);
    // Once every member is unrouted, the mixer must hold no input streams.
    assertEquals(0, mixer.getInputStreams().size());
  }
}

/*
 * Runs RTP sessions over loopback UDP with a stub Media socket. Audio read from one session's
 * input stream must arrive byte for byte at the other's output stream, both in plain RTP and with
 * SRTP keyed by SDES crypto lines. RFC 2833 digit events must keep one timestamp per event and be
 * delivered as signals. open keeps trying until an RTP session binds an even port, and connect
 * points two sessions at each other.
 */
package com.smile.telephony.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.ToneGenerator;
import com.smile.telephony.codec.ConversionTest;
import com.smile.telephony.codec.ULaw;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.junit.Test;

public class RTPTest {

  private static final InetAddress LO = InetAddress.getLoopbackAddress();

  /** A call's media: what RTP sends is read from in, what it receives is written to out. */
  static class Media extends RTPMediaSocket {
    /**
     * Only in and out carry data; every other override returns a constant or does nothing.
     */
    Media(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
    }

    public void setEndpointProperties(Hashtable props) {}
    public int getState() { return 4; }
    public void forceDisconnect() {}
    public boolean redefineMedia() { return false; }
    public AudioCodec[] getAudioCodecs(int type) { return null; }
    public boolean isCallDisconnected() { return false; }
    public int getPlayBufferDepth() { return 2; }
    public int getRecBufferDepth() { return 2; }
    public boolean startPlayback(AudioCodec codec) { return true; }
    public boolean startRecord(AudioCodec codec) { return true; }
    public void stopRecord() {}
    public void stopPlayback() {}
  }

  /** RTP on a free even port of 127.0.0.1 (RTCP on the next one). */
  static RTP open(Media media) throws Exception {
    for (;;) {
      // Binds an ephemeral port only to learn a free number, then clears the low bit to get an
      // even port; if RTP fails to bind there, the exception is swallowed and another port is
      // tried, so the loop ends only on success.
      DatagramSocket probe = new DatagramSocket(0, LO);
      int port = probe.getLocalPort() & ~1;
      probe.close();
      try {
        return new RTP(media, port, LO, 0);
      } catch (Exception e) {
      }
    }
  }

  static void connect(RTP a, RTP b) {
    // Each side sends to the port the other side is bound to.
    a.setRemoteAddress(LO, b.getSocketLocalPort());
    b.setRemoteAddress(LO, a.getSocketLocalPort());
  }

  private static String sdes(int seed) {
    // A 30-byte key of one repeated byte, Base64-encoded after the suite name; seeds 1 and 2 give
    // a different key for each direction.
    byte[] key = new byte[30];
    Arrays.fill(key, (byte) seed);
    return "1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(key);
  }

  @Test
  public void streamSentByTransmitterReceivedByRtpPlainAndSrtp() throws Exception {
    byte[] mu = ConversionTest.readAll(new AudioConverter().getInputStream(
        new ByteArrayInputStream(ToneGenerator.get("Busy")), new ULaw()));
    for (boolean srtp : new boolean[] {false, true}) {
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      // tx reads mu from its input and has no output; rx has no input and writes what it receives
      // into got.
      RTP tx = open(new Media(new ByteArrayInputStream(mu), null)), rx = open(new Media(null, got));
      if (srtp) {
        // The two parameter pairs are swapped between the sides, so the keys match across the
        // link.
        tx.setCryptoParameters(sdes(1), sdes(2));
        rx.setCryptoParameters(sdes(2), sdes(1));
      }
      connect(tx, rx);
      rx.startReceiver(new ULaw(), false, false);
      tx.startTransmitter(new ULaw(), 2, null);
      // Polls up to 300 times at 10 ms, about 3 s, and stops early once got holds as many bytes as
      // were sent.
      for (int i = 0; i < 300 && got.size() < mu.length; i++)
        Thread.sleep(10);
      tx.close();
      rx.close();
      assertArrayEquals("srtp " + srtp, mu, got.toByteArray());
      // One packet for each 160 mu-law bytes.
      assertEquals(mu.length / 160, tx.getPacketsSent());
    }
  }

  @Test
  public void rfc2833EventPacketsCarryTheEventStartTimestamp() throws Exception {
    RTP tx = open(new Media(null, null));
    try (DatagramSocket peer = new DatagramSocket(0, LO)) {
      peer.setSoTimeout(2000);
      tx.setRemoteAddress(LO, peer.getLocalPort());
      tx.sendDigits("5", 100, 50, 10);
      Set<Long> stamps = new HashSet<>();
      // Reads packets until one has the high bit of its second payload byte set, which is the end
      // flag of an RFC 2833 event payload.
      for (boolean end = false; !end; ) {
        DatagramPacket d = new DatagramPacket(new byte[512], 512);
        peer.receive(d);
        RTPPacket p = new RTPPacket(d.getData(), d.getLength());
        stamps.add(p.getTimestamp());
        end = (p.getByte(1) & 0x80) != 0;
      }
      // Every packet of one event, the end packets included, must carry the same start timestamp.
      assertEquals(1, stamps.size());
    } finally {
      tx.close();
    }
  }

  @Test
  public void rfc2833DigitsReceivedThroughRtp() throws Exception {
    Media receiver = new Media(null, null);
    RTP tx = open(new Media(null, null)), rx = open(receiver);
    connect(tx, rx);
    rx.startReceiver(new ULaw(), false, false);
    tx.sendDigits("15#", 100, 50, 10);
    StringBuilder digits = new StringBuilder();
    // A 0 from retriveSignal(2000) ends the loop early, so a missing digit shows up as a shorter
    // string.
    for (char c; digits.length() < 3 && (c = receiver.retriveSignal(2000)) != 0; )
      digits.append(c);
    tx.close();
    rx.close();
    assertEquals("15#", digits.toString());
  }
}

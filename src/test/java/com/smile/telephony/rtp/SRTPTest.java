/*
 * Checks SRTP against the RFC 3711 B.3 session keys by recomputing the expected AES counter-mode
 * ciphertext and the HMAC-SHA1 tag with the JDK's Cipher and Mac, then decrypting back to the
 * plain packet. Further tests cover the rollover counter when sequence 65535 wraps to 0, and
 * rejection of a replayed packet, a tampered packet and a master key that is too short.
 */
package com.smile.telephony.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class SRTPTest {

  // RFC 3711 B.3: master key and salt, and the session keys derived from them
  private static final String MASTER = "E1F97A0D3E018BE0D64FA32C06DE4139" + "0EC675AD498AFEEBB6960B3AABE6";
  private static final byte[] KEY = hex("C61E7A93744F39EE10734AFE3FF7A087");
  private static final byte[] SALT = hex("30CBBC08863D8C85D49DB34A9AE1");
  private static final byte[] AUTH = hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4");

  /**
   * Prefixing "10" keeps leading zero bytes and a clear sign bit, so toByteArray returns exactly
   * one extra leading byte 0x10, which copyOfRange drops; "00FF" gives 0x10 0x00 0xFF, then 0x00
   * 0xFF.
   */
  static byte[] hex(String s) {
    byte[] b = new BigInteger("10" + s, 16).toByteArray();
    return Arrays.copyOfRange(b, 1, b.length);
  }

  static RTPPacket packet(int seq) {
    // A 12-byte RTP header plus 40 payload bytes numbered 0 to 39; the timestamp advances by 160
    // per sequence number.
    RTPPacket p = new RTPPacket(12 + 40);
    p.setPayloadType(0);
    p.setSequenceNumber(seq);
    p.setTimestamp(160L * seq);
    p.setSyncSource(0x12345678);
    for (int i = 0; i < 40; i++)
      p.setByte(i, (byte) i);
    return p;
  }

  @Test
  public void packetProtectedWithRfc3711SessionKeys() throws Exception {
    // The trailing |2^20 is the key-lifetime field of the SDES inline parameter.
    String sdes = "1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(hex(MASTER)) + "|2^20";
    RTPPacket p = packet(7);
    byte[] plain = Arrays.copyOf(p.getBuffer(), p.getSize());
    new SRTP(sdes).encrypt(p);
    // Encryption appends the 10-byte (80-bit) authentication tag of this suite to the 52-byte
    // packet.
    assertEquals(52 + 10, p.getSize());

    // AES-CM: IV = salt ^ SSRC << 64 ^ index << 16
    byte[] iv = Arrays.copyOf(SALT, 16);
    // The four SSRC bytes, header bytes 8 to 11, go into IV bytes 4 to 7; index 7 with rollover
    // counter 0 sits in bytes 12 and 13, so only byte 13 changes.
    for (int i = 0; i < 4; i++)
      iv[4 + i] ^= plain[8 + i];
    iv[12] ^= 0;
    iv[13] ^= 7;
    Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
    // The header stays in the clear; only the 40 payload bytes are encrypted.
    byte[] expected = Arrays.copyOf(plain, 52);
    System.arraycopy(aes.doFinal(plain, 12, 40), 0, expected, 12, 40);
    assertArrayEquals(expected, Arrays.copyOf(p.getBuffer(), 52));
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(AUTH, "HmacSHA1"));
    mac.update(expected);
    // The tag is HMAC-SHA1 over the protected packet followed by the 4-byte rollover counter, here
    // 0, cut to 10 bytes.
    byte[] tag = mac.doFinal(new byte[4]);
    assertArrayEquals(Arrays.copyOf(tag, 10), Arrays.copyOfRange(p.getBuffer(), 52, 62));

    // A new SRTP built from the same line must verify the tag and remove it, so the size returns
    // to 52.
    new SRTP(sdes).decrypt(p);
    assertArrayEquals(plain, Arrays.copyOf(p.getBuffer(), p.getSize()));
  }

  @Test
  public void packetAfterSequenceWrapProtectedWithNewRolloverCounter() throws Exception {
    String sdes = "1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(hex(MASTER));
    SRTP tx = new SRTP(sdes), rx = new SRTP(sdes);
    RTPPacket last = packet(65535), p = packet(0);
    byte[] plain = Arrays.copyOf(p.getBuffer(), p.getSize());
    // Encrypting 65535 first lets the sender see the wrap, so sequence 0 gets rollover counter 1
    // and index 0x10000.
    tx.encrypt(last);
    tx.encrypt(p);

    // index 0x10000: ROC 1, sequence number 0
    byte[] iv = Arrays.copyOf(SALT, 16);
    for (int i = 0; i < 4; i++)
      iv[4 + i] ^= plain[8 + i];
    // After the 16-bit shift the rollover counter fills IV bytes 8 to 11, so its value 1 lands in
    // byte 11; sequence 0 leaves bytes 12 and 13 unchanged.
    iv[11] ^= 1;
    Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
    assertArrayEquals(aes.doFinal(plain, 12, 40), Arrays.copyOfRange(p.getBuffer(), 12, 52));

    // The receiver must also see 65535 before 0 to work out rollover counter 1.
    rx.decrypt(last);
    rx.decrypt(p);
    assertArrayEquals(plain, Arrays.copyOf(p.getBuffer(), p.getSize()));
  }

  @Test
  public void tamperedAndReplayedPacketsRejected() throws Exception {
    byte[] key = hex(MASTER);
    // Built from raw master key and salt bytes instead of an SDES line.
    SRTP tx = new SRTP(key), rx = new SRTP(key);
    RTPPacket p = packet(1);
    tx.encrypt(p);
    byte[] sent = Arrays.copyOf(p.getBuffer(), p.getSize());
    rx.decrypt(p);
    try {
      // The same bytes sent a second time must throw SecurityException.
      rx.decrypt(new RTPPacket(sent.clone(), sent.length));
      fail("replay accepted");
    } catch (SecurityException e) {
    }
    RTPPacket q = packet(2);
    tx.encrypt(q);
    // Flipping one bit of the payload (buffer offset 20) must make the tag check fail.
    q.getBuffer()[20] ^= 1;
    try {
      rx.decrypt(q);
      fail("tampered packet accepted");
    } catch (SecurityException e) {
    }
    try {
      // A key too short for the suite must make construction fail with any exception.
      new SRTP("1 AES_CM_128_HMAC_SHA1_80 inline:AAAA");
      fail("short key accepted");
    } catch (Exception e) {
    }
  }
}

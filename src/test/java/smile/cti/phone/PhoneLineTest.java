/*
 * Drives one PhoneDevice, started once for the class, through its first two lines. One call is
 * recorded to a WAV file and checked by tone power. Calls offered to the second line are ended by
 * each of the user's choices. The device and both lines are static and shared by the tests, so
 * each case drops its call before the next begins. Offered calls run makeCall on their own thread,
 * because it returns only when the call ends.
 */
package smile.cti.phone;

import static org.junit.Assert.*;

import com.smile.telephony.CallInfo;
import com.smile.telephony.MixerTest;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.ToneGenerator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device's lines (javax.sound backend on the sound stand-in): a call recorded to a WAV file,
 * and how a call offered to a line ends as the user decides.
 */
public class PhoneLineTest {
  static PhoneDevice device;
  /**
   * Resources 0 and 1 of the device; offer and assertEnd act only on rung.
   */
  static PhoneLine recorded, rung;

  @BeforeClass
  public static void start() throws Exception {
    device = new PhoneDevice();
    device.startBoard("test", new byte[2]);
    recorded = (PhoneLine) device.getResources()[0];
    rung = (PhoneLine) device.getResources()[1];
  }

  /** Goertzel power of a frequency in 8 kHz samples. */
  static double power(short[] s, double hz) {
    // Goertzel filter: c is 2cos(2πf/8000), for example 0 at 2000 Hz, and the last two filter
    // states give the squared magnitude at hz.
    double c = 2 * Math.cos(2 * Math.PI * hz / 8000), q1 = 0, q2 = 0;
    for (short x : s) {
      double q0 = c * q1 - q2 + x;
      q2 = q1;
      q1 = q0;
    }
    return q1 * q1 + q2 * q2 - c * q1 * q2;
  }

  @Test
  public void callIsRecordedToAWavFileWithBothSides() throws Exception {
    device.makeCall("200", recorded.getName());
    assertEquals(1, recorded.waitCall(0));
    assertTrue(recorded.answerCall(30));
    MixerTest.Party far = new MixerTest.Party();
    assertTrue(recorded.route(far, RouteSocket.RECEIVE | RouteSocket.TRANSMIT));
    File wav = File.createTempFile("call", ".wav");
    device.startRecording(recorded.getName(), wav.getPath());
    // the far end says 1 kHz for 1.2 s; the microphone (the sound stand-in) gives 440 Hz
    byte[] beep = ToneGenerator.get("Beep");
    // 60 writes of 320 bytes, 20 ms apart, span 1.2 s; the offsets cycle 0, 320, ..., 2880 through
    // the beep.
    for (int i = 0; i < 60; i++) {
      far.writeBuffer(beep, i % 10 * 320, 320);
      Thread.sleep(20);
    }
    recorded.dropCall(16);
    byte[] data = Files.readAllBytes(wav.toPath());
    assertEquals("RIFF", new String(data, 0, 4));
    // Skips a 44-byte header and reads 16-bit little-endian samples; the division drops an odd
    // trailing byte.
    short[] s = new short[(data.length - 44) / 2];
    ByteBuffer.wrap(data, 44, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    // 2600 Hz is a reference frequency away from both tones; each tone must carry over 100 times
    // its power.
    assertTrue("far end", power(s, 1000) > 100 * power(s, 2600));
    assertTrue("microphone", power(s, 440) > 100 * power(s, 2600));
  }

  static FutureTask<String> offer(int timeout) throws InterruptedException {
    FutureTask<String> ring = new FutureTask<String>(() -> rung.makeCall("300", timeout, new CallInfo(new Hashtable())));
    new Thread(ring).start();
    // Polls up to 50 × 20 ms = 1 s for state 8, then asserts it.
    for (int i = 0; i < 50 && rung.getState() != 8; i++)
      Thread.sleep(20);
    assertEquals(8, rung.getState());
    return ring;
  }

  static void assertEnd(FutureTask<String> ring, String result, int cause) throws Exception {
    assertEquals(result, ring.get(10, TimeUnit.SECONDS));
    assertEquals(cause, rung.getDisconnectCause());
  }

  @Test
  public void offeredCallEndsAsTheUserDecides() throws Exception {
    FutureTask<String> ring = offer(30);
    device.setActiveLine(rung.getName());
    assertEnd(ring, "VOICE", 16);
    assertEquals("300", rung.getCallingNumber());
    rung.dropCall(16);

    ring = offer(30);
    device.dropCall(rung.getName());
    assertEnd(ring, "BUSY", 17);
    rung.dropCall(17);

    ring = offer(30);
    device.forwardCall(rung.getName(), "400");
    assertEnd(ring, "BUSY", 23);
    assertEquals("400", rung.getConnectedNumber());
    rung.dropCall(23);

    // forwarded before it arrives (the answer policy), the call does not ring
    device.forwardCall(rung.getName(), "500");
    // With no ringing the blocking call returns on this thread, so no FutureTask is needed.
    assertEquals("BUSY", rung.makeCall("300", 30, new CallInfo(new Hashtable())));
    assertEquals("500", rung.getConnectedNumber());
    rung.dropCall(23);

    ring = offer(30);
    rung.release();
    assertEnd(ring, "STOPPED", 16);
    rung.dropCall(16);

    // A timeout of 1 instead of 30 lets the offer end unanswered.
    assertEnd(offer(1), "NO ANSWER", 19);
    rung.dropCall(16);
  }
}

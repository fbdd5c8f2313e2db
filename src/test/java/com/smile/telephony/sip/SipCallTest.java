/*
 * Before each test, two SipEndpoints are bound to UDP with one SipPort each, and after it both are
 * disposed. connect drives a full call: alice's makeCall runs on its own thread while bob gets the
 * call event, waits for the call, checks both numbers, proceeds, then either alerts or sends early
 * media, and answers while alice's progressCall must report VOICE. The tests then carry audio both
 * ways and hang up, or put the call on hold and resume it by re-INVITE, with polling helpers
 * waiting on the other side's state.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.CallInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls between two endpoints of the stack on 127.0.0.1, each with one SipPort. */
public class SipCallTest {
  static final WavAudioFormat ULAW = new WavAudioFormat(7, 8000, 1, 8);
  SipEndpoint alice, bob;
  SipPort a, b;
  SipRegistrationTest.Listener bobEvents = new SipRegistrationTest.Listener();

  /**
   * Binds the port to its endpoint and passes H323_CAPABILITIES as an int array of the two codes
   * shown.
   */
  static SipPort port(SipEndpoint sip, String name) {
    SipPort p = new SipPort(name);
    p.setEndpoint(sip);
    Hashtable props = new Hashtable();
    props.put("H323_CAPABILITIES", new int[] { 0x0902, 0x0502 });
    p.setEndpointProperties(props);
    return p;
  }

  /**
   * Runs the callable on a new thread so that blocking steps of both sides can overlap; get with a
   * timeout collects the result.
   */
  static <T> FutureTask<T> start(Callable<T> c) {
    FutureTask<T> f = new FutureTask<T>(c);
    new Thread(f).start();
    return f;
  }

  @Before
  public void setUp() throws Exception {
    // Port 0 lets each endpoint take any free UDP port; bob's real port is read back with
    // getListenerPort when dialing.
    alice = new SipEndpoint("UDP", 0, null, "Smile test");
    bob = new SipEndpoint("UDP", 0, null, "Smile test");
    bob.setDeviceListener(bobEvents);
    a = port(alice, "a");
    b = port(bob, "b");
  }

  @After
  public void tearDown() {
    alice.dispose();
    bob.dispose();
  }

  /** alice calls bob; bob rings (or sends early media), then answers. */
  void connect(boolean earlyMedia) throws Exception {
    a.setOriginNumber("alice");
    // makeCall's result is read only after bob has responded, so it runs on its own thread while
    // bob handles the INVITE.
    FutureTask<String> dial = start(() -> a.makeCall("bob@127.0.0.1:" + bob.getListenerPort(), 30, new CallInfo(new Hashtable())));
    assertEquals("call", bobEvents.next("call"));
    assertEquals(1, b.waitCall(0));
    assertEquals("bob", b.getCalledNumber());
    assertEquals("alice", b.getCallingNumber());
    assertTrue(b.proceed());
    // With early media, progress(8) makes alice's makeCall return INBAND; otherwise acceptCall
    // makes it return ALERTED.
    if (earlyMedia)
      assertTrue(b.progress(8));
    else
      assertEquals(1, b.acceptCall(0));
    assertEquals(earlyMedia ? "INBAND" : "ALERTED", dial.get(10, TimeUnit.SECONDS));
    // answerCall runs on its own thread while alice's progressCall must report VOICE within 10 s.
    FutureTask<Boolean> answer = start(() -> b.answerCall(0));
    assertEquals("VOICE", a.progressCall(10));
    assertTrue(answer.get(10, TimeUnit.SECONDS));
  }

  static void awaitDisconnect(SipPort p) throws InterruptedException {
    // Polls up to 50 times at 100 ms, about 5 s, before the final assertion.
    for (int i = 0; i < 50 && !p.isCallDisconnected(); i++)
      Thread.sleep(100);
    assertTrue(p.isCallDisconnected());
  }

  /** Plays 0.5 s of audio each way and records what arrives. */
  static void assertMediaBothWays(SipPort x, SipPort y) throws Exception {
    // A repeating ramp of byte values 10 to 49.
    byte[] tone = new byte[4000];
    for (int i = 0; i < tone.length; i++)
      tone[i] = (byte) (i % 40 + 10);
    ByteArrayOutputStream atX = new ByteArrayOutputStream(), atY = new ByteArrayOutputStream();
    // Both recorders start, then 100 ms pass before either side plays; each record call asks for
    // 800 bytes, and exactly 800 must arrive at each side.
    FutureTask<Integer> recX = start(() -> x.record(atX, null, 5000, 800, ULAW));
    FutureTask<Integer> recY = start(() -> y.record(atY, null, 5000, 800, ULAW));
    Thread.sleep(100);
    FutureTask<Integer> playX = start(() -> x.play(new ByteArrayInputStream(tone), null, 5000, ULAW));
    // y plays on this thread while x plays on another, so both directions carry audio at once.
    y.play(new ByteArrayInputStream(tone), null, 5000, ULAW);
    playX.get(10, TimeUnit.SECONDS);
    recX.get(10, TimeUnit.SECONDS);
    recY.get(10, TimeUnit.SECONDS);
    assertEquals(800, atX.size());
    assertEquals(800, atY.size());
  }

  @Test
  public void outgoingCallIsAnsweredCarriesAudioAndEndsWithBye() throws Exception {
    connect(false);
    assertEquals("127.0.0.1", a.getLocalSDPInfo().getHost());
    assertMediaBothWays(a, b);
    // Cause 16 is used for a normal hang-up; SipParsingTest shows status 200 mapping to it.
    a.dropCall(16);
    awaitDisconnect(b);
  }

  @Test
  public void incomingCallWithEarlyMediaIsAnsweredAndEndedHere() throws Exception {
    connect(true);
    assertMediaBothWays(b, a);
    b.dropCall(16);
    awaitDisconnect(a);
  }

  @Test
  public void holdAndResumeByReInvite() throws Exception {
    connect(false);
    SipCall call = a.getCall();
    // A copy of alice's SDP with its host cleared is sent by re-INVITE; bob must see signal '!'
    // and a null remote host.
    SdpInfo held = new SdpInfo(call.getLocalSDPInfo());
    held.setHost(null);
    call.setLocalSDPInfo(held);
    assertTrue(alice.sendReInvite(call));
    assertEquals('!', b.retriveSignal(5000));
    assertNull(b.getRemoteSDPInfo().getHost());
    // Setting the host back and sending another re-INVITE resumes the call; bob's remote host is
    // polled for up to 5 s.
    SdpInfo resumed = new SdpInfo(held);
    resumed.setHost("127.0.0.1");
    call.setLocalSDPInfo(resumed);
    assertTrue(alice.sendReInvite(call));
    for (int i = 0; i < 50 && b.getRemoteSDPInfo().getHost() == null; i++)
      Thread.sleep(100);
    assertEquals("127.0.0.1", b.getRemoteSDPInfo().getHost());
    // Audio must flow both ways again after the resume.
    assertMediaBothWays(a, b);
    a.dropCall(16);
  }
}

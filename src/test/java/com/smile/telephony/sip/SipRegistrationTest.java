/*
 * Drives SipDevice's registration and MESSAGE paths against a SipPeer registrar. Each test starts
 * doRegistration on its own thread, because it blocks until the registrar's final answer, and
 * plays the registrar's side on the test thread. It then checks what the device sends and what its
 * Listener reports. Digest answers are checked by recomputing them with SipEndpoint.md5 from the
 * fixed user alice, realm test and password secret. tearDown ends any registration, so each test
 * starts from the device's static state without one.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;

import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import smile.util.MimeMessage;

/** Registration (digest challenge, refresh, removal) and SIP MESSAGE through SipDevice, against a loopback registrar. */
public class SipRegistrationTest {
  /**
   * The challenge as a registrar sends it. %s takes the nonce, and realm test matches the HA1 that
   * assertDigest computes.
   */
  static final String CHALLENGE = "WWW-Authenticate: Digest realm=\"test\", nonce=\"%s\", qop=\"auth\", algorithm=MD5";

  /** What the device tells its listener, as "event id [code]". */
  static class Listener implements DeviceListener {
    /**
     * Filled by the stack's threads and drained by next on the test thread, so the blocking queue
     * carries events between them.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    public boolean onRegistrationLost(String id) { events.add("lost " + id); return false; }
    public void onRegistrationFound(String id) { events.add("found " + id); }
    public void incomingCallPresent() { events.add("call"); }
    public void incomingCallLost(CallInfo info) { }
    public void incomingCallRemoteAnswer() { }
    public int processMessage(MimeMessage m) { events.add("message " + new String(m.getContentBytes())); return 0; }
    public boolean processResponse(String id, int code) { events.add("response " + id + " " + code); return true; }
    public boolean processTimeout(String id) { events.add("timeout " + id); return true; }

    /** The next event that names what (events of registrations of earlier tests may still come). */
    String next(String what) throws InterruptedException {
      // Waits up to 10 s for each event and drops the ones that do not contain what. A 10 s gap
      // with no event, or a run of only unrelated events until the queue falls quiet, fails the
      // test.
      for (String s; (s = events.poll(10, TimeUnit.SECONDS)) != null;)
        if (s.contains(what))
          return s;
      throw new AssertionError("no event for " + what);
    }
  }

  /**
   * Settings for doRegistration as the tests use them: user alice, password secret, and expires in
   * seconds, which sets how soon a refresh comes.
   */
  static Hashtable params(String transport, String server, int expires) {
    Hashtable p = new Hashtable();
    p.put("sip.transport", transport);
    p.put("sip.server", server);
    p.put("sip.auth_name", "alice");
    p.put("sip.password", "secret");
    p.put("sip.product_name", "Smile test");
    p.put("sip.reg_expires", expires);
    p.put("h323.capabilities", new int[] { 28166 });
    return p;
  }

  /** The REGISTER after r; r's own repeats (sent again by UDP when the answer is slow) are skipped. */
  static Request nextRegister(SipPeer registrar, Request r) throws Exception {
    Request n;
    // Loops while the REGISTER has r's Call-ID and a CSeq no higher than r's. A new Call-ID or a
    // higher CSeq ends the loop. For example, with r at CSeq 2, a resend with 2 is skipped and a
    // refresh with 3 is returned.
    while ((n = registrar.receive("REGISTER")).getCallId().equals(r.getCallId())
        && n.getSequenceNumber() <= r.getSequenceNumber())
      ;
    return n;
  }

  static String md5(String s) throws Exception {
    return SipEndpoint.md5(s);
  }

  /** Recomputes the RFC 2617 digest the stack sent. */
  static void assertDigest(Request r, String header, String nonce) throws Exception {
    AuthorizationHeader a = (AuthorizationHeader) r.getHeader(header);
    assertNotNull(header, a);
    assertEquals(nonce, a.getParameter("nonce"));
    assertEquals(r.getRequestURI().toString(), a.getParameter("uri"));
    // HA1 is md5 of alice:test:secret. HA2 is md5 of the method and the uri parameter, which was
    // just checked to equal the Request-URI.
    String ha1 = md5("alice:test:secret"), ha2 = md5(r.getMethod() + ":" + a.getParameter("uri"));
    String qop = a.getParameter("qop");
    // With qop the response is md5(HA1:nonce:nc:cnonce:auth:HA2), and without it
    // md5(HA1:nonce:HA2). nc and cnonce are read from the header, since the stack picks them.
    String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
        : md5(ha1 + ":" + nonce + ":" + a.getParameter("nc") + ":" + a.getParameter("cnonce") + ":auth:" + ha2);
    assertEquals(expected, a.getParameter("response"));
  }

  @After
  public void tearDown() {
    // Runs after each test whether it passed or not, so the next test starts with no registration
    // in the device.
    SipDevice.cancelRegistration(false);
  }

  @Test
  public void registersWithDigestChallengeAndRefreshes() throws Exception {
    try (SipPeer registrar = new SipPeer()) {
      Listener l = new Listener();
      SipDevice.setDeviceListener(l);
      String server = "127.0.0.1:" + registrar.port();
      // expires is 4 s, so the refresh that the test waits for comes while it is still running.
      FutureTask<String> task = new FutureTask<String>(() -> SipDevice.doRegistration(params("UDP", server, 4), true));
      new Thread(task).start();
      Request r1 = registrar.receive("REGISTER");
      assertNull(r1.getHeader("Authorization"));
      registrar.respond(r1, 401, String.format(CHALLENGE, "n1"));
      Request r2 = nextRegister(registrar, r1);
      assertDigest(r2, "Authorization", "n1");
      assertTrue(r2.getSequenceNumber() > r1.getSequenceNumber());
      // Secret: s3 is an extra header of the 200. getRemoteSecret below must return its value.
      registrar.respond(r2, 200, "Contact: " + r2.getHeader("Contact") + ";expires=4", "Secret: s3");
      assertEquals("alice@" + server, task.get(10, TimeUnit.SECONDS));
      // The found event may carry more text after a slash, which replaceAll cuts off before the
      // comparison.
      assertEquals("found alice@" + server, l.next(server).replaceAll("/.*", ""));
      assertEquals("alice", SipDevice.getRegisteredUsername());
      assertEquals("s3", SipDevice.getRemoteSecret());
      // the refresh comes a second before expiry, on the same Call-ID, and is challenged again
      Request r3 = nextRegister(registrar, r2);
      assertEquals(r1.getCallId(), r3.getCallId());
      assertTrue(r3.getSequenceNumber() > r2.getSequenceNumber());
      registrar.respond(r3, 401, String.format(CHALLENGE, "n2"));
      Request r4 = nextRegister(registrar, r3);
      assertDigest(r4, "Authorization", "n2");
      registrar.respond(r4, 200, "Contact: " + r4.getHeader("Contact") + ";expires=4");
      assertTrue(l.next(server).startsWith("found alice@" + server));
      // leaving sends Expires 0
      SipDevice.cancelRegistration(true);
      Request r5 = nextRegister(registrar, r4);
      assertEquals(0, ((ExpiresHeader) r5.getHeader("Expires")).getExpires());
    }
  }

  @Test
  public void refreshWithRejectedCredentialsStopsAndReportsTheLoss() throws Exception {
    try (SipPeer registrar = new SipPeer()) {
      Listener l = new Listener();
      SipDevice.setDeviceListener(l);
      String server = "127.0.0.1:" + registrar.port();
      FutureTask<String> task = new FutureTask<String>(() -> SipDevice.doRegistration(params("UDP", server, 4), true));
      new Thread(task).start();
      Request r = registrar.receive("REGISTER");
      registrar.respond(r, 200, "Contact: " + r.getHeader("Contact") + ";expires=4");
      task.get(10, TimeUnit.SECONDS);
      // the refresh and each answer to a challenge are challenged again: the stack gives up
      for (int i = 0; i < 3; i++) {
        r = nextRegister(registrar, r);
        registrar.respond(r, 401, String.format(CHALLENGE, "n" + i));
      }
      // Only the arrival of the loss event is awaited. Its text beyond the match is not checked.
      l.next("lost alice@" + server);
      // With the wait cut to 1 s, the SocketTimeoutException below is the passing path. Any
      // further REGISTER reaches fail.
      registrar.socket.setSoTimeout(1000);
      try {
        fail("sent again: " + nextRegister(registrar, r));
      } catch (java.net.SocketTimeoutException e) {
      }
    }
  }

  @Test
  public void messageWithJsonBodyIsAnsweredBothWays() throws Exception {
    try (SipPeer server = new SipPeer()) {
      Listener l = new Listener();
      SipDevice.setDeviceListener(l);
      // An expiry of 60 s keeps a refresh out of this test. The 200 below carries no expires
      // parameter.
      FutureTask<String> task = new FutureTask<String>(
          () -> SipDevice.doRegistration(params("UDP", "127.0.0.1:" + server.port(), 60), true));
      new Thread(task).start();
      Request reg = server.receive("REGISTER");
      server.respond(reg, 200, "Contact: " + reg.getHeader("Contact"));
      task.get(10, TimeUnit.SECONDS);
      byte[] json = "{\"method\":\"getProfile\",\"params\":{},\"id\":7}".getBytes("UTF-8");
      // The returned id is the one that the listener's response event names, so l.next(id) finds
      // that answer below.
      String id = SipDevice.sendMessage(null, "alice", "service", json, json.length, "application", "json");
      Request m = server.receive("MESSAGE");
      assertEquals("service", ((com.smile.telephony.sip.address.SipURI) m.getRequestURI()).getUser());
      assertEquals("json", ((ContentTypeHeader) m.getHeader("Content-Type")).getContentSubType());
      assertArrayEquals(json, m.getContentBytes());
      server.respond(m, 200);
      assertEquals("response " + id + " 200", l.next(id));
      // the server's MESSAGE reaches the listener and gets 200
      Request in = new Request("MESSAGE " + ((ContactHeader) reg.getHeader("Contact")).getAddress().getURI() + " SIP/2.0");
      // The Via names the peer's port, so the device's 200 comes back to this socket.
      for (String h : new String[] { "Via: SIP/2.0/UDP 127.0.0.1:" + server.port() + ";branch=z9hG4bKin1",
          "From: <sip:service@127.0.0.1>;tag=9", "To: <sip:alice@127.0.0.1>", "Call-ID: in1", "CSeq: 1 MESSAGE",
          "Content-Type: application/json" })
        in.addHeader(h);
      in.setContentBytes("{\"method\":\"ping\",\"params\":{}}".getBytes());
      // server.from still holds the device's address from the MESSAGE received above, so this send
      // reaches the device.
      server.send(in);
      assertEquals("message {\"method\":\"ping\",\"params\":{}}", l.next("message"));
      // response() skips any requests, so only the device's answer is taken.
      assertEquals(200, server.response().getStatusCode());
    }
  }

  @Test
  public void digestAnswersFollowTheChallenge() throws Exception {
    // A bare endpoint on an ephemeral UDP port is enough to build authorization headers. finally
    // disposes it.
    SipEndpoint sip = new SipEndpoint("UDP", 0, null, "t");
    try {
      Request r = new Request("INVITE sip:bob@127.0.0.1 SIP/2.0");
      // no qop: RFC 2069 form; a proxy challenge is answered in Proxy-Authorization
      sip.addAuthorizationHeader(r, new ProxyAuthenticateHeader("Digest realm=\"test\", nonce=\"x\", opaque=\"op\""), "alice", "secret");
      assertDigest(r, "Proxy-Authorization", "x");
      assertEquals("op", ((AuthorizationHeader) r.getHeader("Proxy-Authorization")).getParameter("opaque"));
      assertNull(r.getHeader("Authorization"));
      // MD5-sess folds nonce and cnonce into HA1
      Request s = new Request("REGISTER sip:127.0.0.1 SIP/2.0");
      sip.addAuthorizationHeader(s, new WWWAuthenticateHeader("Digest realm=\"test\", nonce=\"y\", qop=\"auth-int,auth\", algorithm=MD5-sess"), "alice", "secret");
      AuthorizationHeader a = (AuthorizationHeader) s.getHeader("Authorization");
      // MD5-sess HA1: md5 of md5(alice:test:secret), then :y: and the cnonce the stack chose.
      String ha1 = md5(md5("alice:test:secret") + ":y:" + a.getParameter("cnonce"));
      // nc is 00000001 for the first use of nonce y. qop auth is used although auth-int is offered
      // first.
      assertEquals(md5(ha1 + ":y:00000001:" + a.getParameter("cnonce") + ":auth:" + md5("REGISTER:sip:127.0.0.1")), a.getParameter("response"));
      // qop=auth followed by a comma shows the answer picked auth alone out of auth-int,auth.
      assertTrue(a.getValue().contains("qop=auth,") && a.getValue().contains("algorithm=MD5-sess"));
    } finally {
      sip.dispose();
    }
  }
}

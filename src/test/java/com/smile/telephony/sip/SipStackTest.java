/*
 * Checks SipStack by itself, through a Stack subclass that answers every request with 200 and logs
 * into a queue whatever it hands up, against a SipPeer on loopback UDP. The first test checks that
 * a client transaction resends until answered and passes up a single 200. It then checks that a
 * server transaction passes a repeated request up once and answers it again. The second test feeds
 * text to readMessage to check framing on streams and on datagrams.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Hop;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.SipStack;
import com.smile.telephony.sip.stack.Transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Transactions over UDP (retransmission, absorbed repeats) and the framing of received messages. */
public class SipStackTest {

  static class Stack extends SipStack {
    /**
     * Everything the stack hands up, in arrival order: requests, responses, the timeout string,
     * and any IOException from answering.
     */
    final LinkedBlockingQueue<Object> up = new LinkedBlockingQueue<Object>();

    Stack() throws Exception {
      super("UDP", 0, null, true);
    }

    protected void processRequest(Request request, ServerTransaction t) {
      up.add(request);
      try {
        Response r = new Response(200, "OK");
        // The 200 copies the request's Via, From, To, Call-ID and CSeq, so it answers this very
        // request.
        for (String h : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
          r.addHeader(request.getHeader(h));
        t.sendResponse(r);
      } catch (IOException e) {
        up.add(e);
      }
    }

    protected void processResponse(Response response, Transaction t) {
      up.add(response);
    }

    protected void processTimeout(Transaction t) {
      up.add("timeout");
    }

    public void onConnectionLost(String host) {
    }
  }

  static Request message(String branch, int port) {
    Request r = new Request("MESSAGE sip:peer@127.0.0.1:" + port + " SIP/2.0");
    for (String h : new String[] { "Via: SIP/2.0/UDP 127.0.0.1;branch=" + branch, "From: <sip:a@127.0.0.1>;tag=1",
        "To: <sip:peer@127.0.0.1>", "Call-ID: " + branch, "CSeq: 1 MESSAGE" })
      r.addHeader(h);
    return r;
  }

  @Test
  public void udpRequestIsRepeatedUntilAnsweredAndRepeatsAreAbsorbed() throws Exception {
    Stack stack = new Stack();
    try (SipPeer peer = new SipPeer()) {
      stack.sendRequest(message("z9hG4bKa", peer.port()), new Hop("127.0.0.1", peer.port(), "UDP"));
      Request first = peer.receive("MESSAGE");
      long t0 = System.currentTimeMillis();
      Request again = peer.receive("MESSAGE");
      // The resend comes about T1 after the first send. 100 ms of slack covers timer and
      // scheduling jitter.
      assertTrue(System.currentTimeMillis() - t0 >= SipStack.T1 - 100);
      assertEquals(first.toString(), again.toString());
      peer.respond(again, 200);
      // The second 200 is a repeat. The queue must get one response and then nothing at all, not
      // even a timeout, within 3 T1.
      peer.respond(again, 200);
      assertEquals(200, ((Response) stack.up.poll(5, TimeUnit.SECONDS)).getStatusCode());
      assertNull(stack.up.poll(SipStack.T1 * 3, TimeUnit.MILLISECONDS));

      // a request received twice reaches the stack's user once; the repeat gets the same response
      Request in = message("z9hG4bKb", stack.getPort());
      // Points the peer's replies at the stack's own port, which the peer has not heard from yet.
      peer.from = new java.net.InetSocketAddress("127.0.0.1", stack.getPort());
      peer.send(in);
      assertEquals(200, peer.response().getStatusCode());
      peer.send(in);
      assertEquals(200, peer.response().getStatusCode());
      assertTrue(stack.up.poll(5, TimeUnit.SECONDS) instanceof Request);
      // A second request within this short wait would mean the repeat got through to the stack's
      // user.
      assertNull(stack.up.poll(300, TimeUnit.MILLISECONDS));
    } finally {
      stack.dispose();
    }
  }

  static Message read(String text, boolean stream) throws IOException {
    return SipStack.readMessage(new ByteArrayInputStream(text.getBytes()), stream);
  }

  @Test
  public void framingOfReceivedMessages() throws Exception {
    String head = "\r\n\r\nSIP/2.0 200 OK\r\nVia: SIP/2.0/TCP h;branch=z9hG4bK1\r\nSubject: a\r\n  folded\r\nCSeq: 2 INFO\r\n";
    // Leading CRLFs are skipped. Content-Length 3 takes abc and leaves NEXT for the next message
    // on the stream.
    Message m = read(head + "Content-Length: 3\r\n\r\nabcNEXT", true);
    assertEquals("a folded", m.getHeader("Subject").getValue());
    assertEquals("abc", new String(m.getContentBytes()));
    // on a stream a message without Content-Length has no body; a datagram's is the rest of it
    assertNull(read(head + "\r\nxyz", true).getContentBytes());
    assertEquals("xyz", new String(read(head + "\r\nxyz", false).getContentBytes()));
    try {
      // A datagram that declares 10 bytes but holds 5 makes readMessage throw IOException.
      read(head + "Content-Length: 10\r\n\r\nshort", false);
      fail();
    } catch (IOException e) {
    }
    // Input made only of blank lines yields null and no message.
    assertNull(read("\r\n\r\n", true));
  }
}

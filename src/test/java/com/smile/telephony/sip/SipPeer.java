/*
 * Plays the far SIP end for the tests on a UDP socket bound to an ephemeral loopback port. next
 * parses each datagram with the stack's own reader and remembers who sent it, and receive and
 * response filter that stream. respond builds an answer from a request's headers and sends it
 * back. Because send always targets from, a reply goes to the sender of the last datagram read,
 * unless a test sets from itself.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.SipStack;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ListIterator;

/** A loopback SIP peer over UDP for the tests: it reads what the stack sends and answers by hand. */
class SipPeer implements AutoCloseable {
  final DatagramSocket socket;
  /**
   * Sender of the last datagram read. It is null until the first receive, unless a test sets it,
   * and send needs it set.
   */
  SocketAddress from;

  SipPeer() throws Exception {
    socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // Each receive blocks at most 10 s and then throws SocketTimeoutException, which fails a test
    // that waits for a message that never comes.
    socket.setSoTimeout(10000);
  }

  int port() {
    return socket.getLocalPort();
  }

  /** The next request of this method; other messages are skipped. */
  Request receive(String method) throws Exception {
    Message m;
    while (!((m = next()) instanceof Request && ((Request) m).getMethod().equals(method)))
      ;
    return (Request) m;
  }

  /** The next response; requests are skipped. */
  Response response() throws Exception {
    Message m;
    while (!((m = next()) instanceof Response))
      ;
    return (Response) m;
  }

  Message next() throws Exception {
    // 65536 bytes is enough for any UDP datagram. Only p.getLength() bytes are parsed, and they
    // are read as a datagram (false), so a body without Content-Length runs to the end of the
    // packet.
    DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
    socket.receive(p);
    from = p.getSocketAddress();
    return SipStack.readMessage(new ByteArrayInputStream(p.getData(), 0, p.getLength()), false);
  }

  /** Answers r; header lines are "Name: value". */
  void respond(Request r, int code, String... headers) throws Exception {
    Response resp = new Response(code, "Test");
    for (ListIterator it = r.getHeaders("Via"); it.hasNext();)
      resp.addHeader((Header) it.next());
    resp.addHeader(r.getFrom());
    // A To without a tag gets the tag peer, so the answer carries a far-end tag. A To that already
    // has a tag is copied as it is.
    resp.addHeader(r.getTo().getTag() != null ? r.getTo() : new ToHeader(r.getTo().getAddress(), "peer"));
    resp.addHeader(r.getHeader("Call-ID"));
    resp.addHeader(r.getHeader("CSeq"));
    for (String h : headers)
      resp.addHeader(h);
    send(resp);
  }

  void send(Message m) throws Exception {
    byte[] b = m.encodeAsBytes();
    socket.send(new DatagramPacket(b, b.length, from));
  }

  public void close() {
    socket.close();
  }
}

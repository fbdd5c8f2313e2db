/*
 * A single daemon thread receives datagrams on one socket, parses each as one message and passes
 * it to the SipStack together with a new Channel for its sender. getMessageChannel builds a new
 * Channel on every call whatever create says, so a channel is just an address and port, sends
 * through the shared socket and has nothing to close.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import smile.util.ResourceStore;

/**
 * The UDP transport: one socket; each datagram is one message. A channel is the socket together
 * with one peer's address and port.
 */
public class UDPMessageProcessor implements MessageProcessor, Runnable {
  private SipStack sipStack;
  private DatagramSocket socket;

  public UDPMessageProcessor(SipStack sipStack, int port) throws SocketException {
    this.sipStack = sipStack;
    socket = new DatagramSocket(port);
    Thread t = new Thread(this, "SIP-UDP-" + socket.getLocalPort());
    t.setDaemon(true);
    t.start();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public MessageChannel getMessageChannel(Hop hop, boolean create) throws Exception {
    return new Channel(InetAddress.getByName(hop.getHost()), hop.getPort());
  }

  public void run() {
    // The buffer is reused for every datagram; each one is parsed before the next receive.
    byte[] buf = new byte[65536];
    while (!socket.isClosed()) {
      // A new packet each time resets its length to the whole buffer.
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(p);
        // Not a stream: without Content-Length the body is the rest of the datagram.
        Message m = SipStack.readMessage(new ByteArrayInputStream(buf, 0, p.getLength()), false);
        // Null when the datagram holds only empty lines.
        if (m == null)
          continue;
        if (m instanceof Request)
          ((Request) m).setReceived(p.getAddress().getHostAddress(), p.getPort());
        if (sipStack.channelLog())
          ResourceStore.toLog(p.getAddress() + ":" + p.getPort() + "\t-> " + m.getCSeq().getSequenceNumber() + " "
              + m.getCSeq().getMethod());
        sipStack.processMessage(m, new Channel(p.getAddress(), p.getPort()));
      } catch (Exception e) {
        // Once dispose closes the socket, receive throws; that exception is not logged.
        if (!socket.isClosed())
          ResourceStore.toLog("Invalid SIP datagram from " + p.getAddress() + " - " + e);
      }
    }
  }

  public void dispose() {
    socket.close();
  }

  class Channel implements MessageChannel {
    private InetAddress address;
    private int port;

    Channel(InetAddress address, int port) {
      this.address = address;
      this.port = port;
    }

    public void sendMessage(Message message) throws IOException {
      byte[] b = message.encodeAsBytes();
      // Sent from the listening socket, so the peer sees the same port it sends to.
      socket.send(new DatagramPacket(b, b.length, address, port));
    }

    public InetAddress getPeerAddress() {
      return address;
    }

    public int getPeerPort() {
      return port;
    }

    public void close() {
    }
  }
}

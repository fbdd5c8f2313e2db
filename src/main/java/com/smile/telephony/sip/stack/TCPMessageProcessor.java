/*
 * Accepts connections on its own daemon thread and opens outgoing ones on demand, each wrapped in
 * a Channel kept in a shared list and read by a daemon thread of its own that hands every message
 * to the SipStack. getMessageChannel reuses a listed channel whose socket matches the hop's
 * resolved address and port before connecting a new one. The list is guarded by the processor's
 * monitor, and a connection that ends while its socket is still open is reported to the stack as
 * lost.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import smile.util.ResourceStore;

/**
 * The TCP and TLS transports: a listening socket, and one connection per peer, used both ways.
 * Messages on a connection are framed by Content-Length. TLS uses the JVM's default key and
 * trust stores.
 */
public class TCPMessageProcessor implements MessageProcessor, Runnable {
  private SipStack sipStack;
  private ServerSocket server;
  private boolean tls;
  private List<Channel> channels = new ArrayList<Channel>();

  public TCPMessageProcessor(SipStack sipStack, int port, boolean tls) throws IOException {
    this.sipStack = sipStack;
    this.tls = tls;
    // Port 0 lets the system pick a free port, which getPort then reads back from the socket.
    server = tls ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
    start(this, "SIP-" + sipStack.getTransport() + "-" + server.getLocalPort());
  }

  private static void start(Runnable r, String name) {
    Thread t = new Thread(r, name);
    // Daemon threads do not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public MessageChannel getMessageChannel(Hop hop, boolean create) throws Exception {
    // The name is resolved before the lock is taken, so a slow lookup does not hold up other
    // threads adding or closing channels.
    InetAddress address = InetAddress.getByName(hop.getHost());
    synchronized (this) {
      // A match needs the socket's remote port too, so a connection accepted from a peer is reused
      // only when the hop names the port the peer connected from.
      for (Channel c : channels)
        if (c.socket.getInetAddress().equals(address) && c.socket.getPort() == hop.getPort())
          return c;
    }
    if (!create)
      return null;
    Socket s;
    if (tls) {
      // The plain socket is connected first and then wrapped; with autoClose true, closing the TLS
      // socket also closes it.
      SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
          .createSocket(new Socket(address, hop.getPort()), hop.getHost(), hop.getPort(), true);
      SSLParameters params = ssl.getSSLParameters();
      // HTTPS identification makes the handshake check the peer's certificate against the hop's
      // host name.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(params);
      s = ssl;
    } else
      s = new Socket(address, hop.getPort());
    return add(s);
  }

  /**
   * The reader thread starts only after the channel is listed, so a message it reads can already
   * find the channel through getMessageChannel.
   */
  private synchronized Channel add(Socket s) throws IOException {
    Channel c = new Channel(s);
    channels.add(c);
    start(c, "SIP-" + sipStack.getTransport() + "-" + s.getRemoteSocketAddress());
    return c;
  }

  public void run() {
    // dispose closes the server socket, which makes accept throw; the isClosed check ends the loop
    // and keeps that exception out of the log.
    while (!server.isClosed()) {
      try {
        add(server.accept());
      } catch (IOException e) {
        if (!server.isClosed())
          ResourceStore.toLog("SIP accept - " + e);
      }
    }
  }

  public synchronized void dispose() {
    try {
      server.close();
    } catch (IOException e) {
    }
    // A copy is iterated because close removes each channel from the list; close re-enters the
    // monitor this method already holds.
    for (Channel c : new ArrayList<Channel>(channels))
      c.close();
  }

  class Channel implements MessageChannel, Runnable {
    private Socket socket;
    private OutputStream out;

    Channel(Socket socket) throws IOException {
      this.socket = socket;
      out = socket.getOutputStream();
    }

    /**
     * Synchronized so that messages sent from different threads are not interleaved on the stream.
     */
    public synchronized void sendMessage(Message message) throws IOException {
      out.write(message.encodeAsBytes());
      out.flush();
    }

    public InetAddress getPeerAddress() {
      return socket.getInetAddress();
    }

    public int getPeerPort() {
      return socket.getPort();
    }

    public void run() {
      try {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        Message m;
        // In stream mode a message without Content-Length has an empty body; null at end of stream
        // ends the loop.
        while ((m = SipStack.readMessage(in, true)) != null) {
          if (m instanceof Request)
            ((Request) m).setReceived(getPeerAddress().getHostAddress(), getPeerPort());
          sipStack.processMessage(m, this);
        }
      } catch (Exception e) {
        if (!socket.isClosed())
          ResourceStore.toLog("SIP connection " + socket.getRemoteSocketAddress() + " - " + e);
      }
      // The socket is checked before close, so a channel ended by dispose or close is not reported
      // as a lost connection.
      boolean open = !socket.isClosed();
      close();
      if (open)
        sipStack.onConnectionLost(getPeerAddress().getHostName());
    }

    public void close() {
      // The list is guarded by the outer processor's monitor.
      synchronized (TCPMessageProcessor.this) {
        channels.remove(this);
      }
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }
}

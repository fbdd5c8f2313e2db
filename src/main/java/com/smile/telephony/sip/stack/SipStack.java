package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import smile.util.ResourceStore;

/**
 * The transaction layer over one transport (RFC 3261 17). Requests go out in client transactions,
 * retransmitted over UDP until answered; received requests open server transactions that answer
 * retransmissions. What remains goes to the transaction user through the abstract methods.
 */
public abstract class SipStack {
  public static final int T1 = 500, T2 = 4000, T4 = 5000;

  private String transport;
  private MessageProcessor processor;
  private int port;
  private String outboundProxy;
  private boolean client;
  private boolean log = true;
  final Hashtable<String, Transaction> transactions = new Hashtable<String, Transaction>();

  /**
   * transport is UDP, TCP, TLS, WS or WSS. port 0 lets UDP and TCP take any free port; for WS and
   * WSS nothing listens (getPort gives -1). outboundProxy is the HTTP proxy of a WebSocket
   * connection.
   */
  public SipStack(String transport, int port, String outboundProxy, boolean client) throws Exception {
    this.transport = transport.toUpperCase();
    this.outboundProxy = outboundProxy;
    this.client = client;
    if (this.transport.equals("UDP")) {
      UDPMessageProcessor p = new UDPMessageProcessor(this, port);
      this.port = p.getPort();
      processor = p;
    } else if (this.transport.equals("TCP") || this.transport.equals("TLS")) {
      TCPMessageProcessor p = new TCPMessageProcessor(this, port, this.transport.equals("TLS"));
      this.port = p.getPort();
      processor = p;
    } else if (this.transport.startsWith("WS")) {
      processor = new WSMessageProcessor(this, port);
      this.port = -1;
    } else
      throw new IllegalArgumentException("Unknown transport " + transport);
  }

  protected abstract void processRequest(Request request, ServerTransaction transaction);

  protected abstract void processResponse(Response response, Transaction transaction);

  protected abstract void processTimeout(Transaction transaction);

  public abstract void onConnectionLost(String host);

  public String getTransport() {
    return transport;
  }

  public boolean isReliable() {
    return !transport.equals("UDP");
  }

  public int getPort() {
    return port;
  }

  public String getOutboundProxy() {
    return outboundProxy;
  }

  public boolean isClient() {
    return client;
  }

  public boolean channelLog() {
    return log;
  }

  public void setChannelLog(boolean log) {
    this.log = log;
  }

  public MessageChannel getMessageChannel(Hop hop, boolean create) throws Exception {
    return processor.getMessageChannel(hop, create);
  }

  /**
   * Sends a request to the hop. ACK goes without a transaction; every other request opens a
   * client transaction, which is returned.
   */
  public Transaction sendRequest(Request request, Hop hop) throws Exception {
    MessageChannel channel = processor.getMessageChannel(hop, true);
    if (request.getMethod().equals("ACK")) {
      channel.sendMessage(request);
      return null;
    }
    Transaction t = new Transaction(this, request, channel);
    transactions.put(t.getKey(), t);
    // timers first: over loopback the answer can come before sendMessage returns
    t.start();
    try {
      channel.sendMessage(request);
    } catch (Exception e) {
      t.terminate();
      remove(t);
      throw e;
    }
    return t;
  }

  /**
   * Hands a received message to its transaction, and to the transaction user unless it is a
   * retransmission the transaction has answered.
   */
  public void processMessage(Message message, MessageChannel channel) {
    String branch = ((ViaHeader) message.getHeader("Via")).getBranch();
    String method = message.getCSeq().getMethod();
    if (message instanceof Response) {
      Response response = (Response) message;
      Transaction t = transactions.get(branch + " " + method);
      if (t != null && !t.processResponse(response))
        return;
      processResponse(response, t);
      return;
    }
    Request request = (Request) message;
    if (method.equals("ACK")) {
      ServerTransaction st = findInvite(branch, request);
      // the ACK of a failure belongs to the INVITE transaction; the ACK of a 2xx to the call
      if (st != null && st.processAck())
        return;
      processRequest(request, null);
      return;
    }
    String key = branch + " " + request.getMethod();
    Transaction t = transactions.get(key);
    if (t instanceof ServerTransaction) {
      ((ServerTransaction) t).processRetransmission();
      return;
    }
    ServerTransaction st = new ServerTransaction(this, request, channel);
    transactions.put(key, st);
    processRequest(request, st);
  }

  /**
   * The INVITE transaction an ACK belongs to: same branch, or (ACK of a 2xx, which has a branch
   * of its own) same Call-ID and CSeq number.
   */
  private ServerTransaction findInvite(String branch, Request ack) {
    Transaction t = transactions.get(branch + " INVITE");
    if (t instanceof ServerTransaction)
      return (ServerTransaction) t;
    for (Transaction x : transactions.values().toArray(new Transaction[0]))
      if (x instanceof ServerTransaction && x.getMethod().equals("INVITE") && x.getCallId().equals(ack.getCallId())
          && x.getRequest().getSequenceNumber() == ack.getSequenceNumber())
        return (ServerTransaction) x;
    return null;
  }

  void remove(Transaction t) {
    transactions.remove(t.getKey());
  }

  void timeout(Transaction t) {
    t.terminate();
    remove(t);
    ResourceStore.toLog("SIP timeout " + t.getKey());
    processTimeout(t);
  }

  public void dispose() {
    processor.dispose();
    for (Transaction t : transactions.values().toArray(new Transaction[0]))
      t.terminate();
  }

  /**
   * Reads one message: start line, header lines (folded lines joined), an empty line, then
   * Content-Length bytes. Empty lines before the start line (keep-alives) are skipped. Without
   * Content-Length a datagram's body is the rest of it, a stream's is empty. Null at end of input.
   */
  public static Message readMessage(InputStream in, boolean stream) throws IOException {
    String line;
    do {
      line = readLine(in);
      if (line == null)
        return null;
    } while (line.length() == 0);
    Message message = line.startsWith("SIP/") ? new Response(line) : new Request(line);
    String header = null;
    while ((line = readLine(in)) != null && line.length() > 0) {
      if (header != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
        header += ' ' + line.trim();
        continue;
      }
      if (header != null)
        message.addHeader(header);
      header = line;
    }
    if (header != null)
      message.addHeader(header);
    ContentLengthHeader clh = message.getContentLengthHeader();
    int length = clh != null ? clh.getContentLength() : (stream ? 0 : in.available());
    byte[] body = in.readNBytes(length);
    if (body.length < length)
      throw new IOException("Content-Length " + length + " exceeds the body (" + body.length + ")");
    message.setContentBytes(body);
    return message;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      out.write(c);
    if (c == -1 && out.size() == 0)
      return null;
    String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }
}

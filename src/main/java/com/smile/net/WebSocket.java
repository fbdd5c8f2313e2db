/*
 * Client side of the WebSocket protocol. The constructor upgrades an HTTP request, checks the
 * server's accept key, then takes over the request's streams and starts a reader thread that calls
 * parse in a loop. parse decodes frames, joins fragments into one message and hands each finished
 * message to the overridable on* callbacks on a new thread. Outgoing frames are built and masked
 * here and queued to MessageSender, which writes them in order. The closed flag is shared by all
 * threads; closeConnection sets it once, calls onClose and closes the channel.
 */
package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;
import smile.web.client.SocketChannel;

public class WebSocket implements Runnable
{
  public static final int NORMAL_CLOSING = 1000;
  public static final int GOING_AWAY = 1001;
  public static final int PROTOCOL_ERROR = 1002;
  public static final int UNSUPPORTED_DATA_TYPE = 1003;
  public static final int NO_STATUS_CODE = 1005;
  public static final int ABNORMAL_TERMINATION = 1006;
  public static final int INCONSISTENT_DATA = 1007;
  public static final int POLICY_EXCEPTION = 1008;
  public static final int MESSAGE_TOO_BIG = 1009;
  public static final int EXTENSION_NOT_PRESENT = 1010;
  public static final int UNEXPECTED_CONDITION = 1011;
  public static final int TLS_HANDSHAKE_FAILURE = 1015;

  public static final int OPT_TEXT = 0x01;
  public static final int OPT_BINARY = 0x02;
  public static final int OPT_CLOSE = 0x08;
  public static final int OPT_PING = 0x09;
  public static final int OPT_PONG = 0x0A;

  /**
   * Caps both the receive buffer that each parse call allocates and a message joined from
   * fragments, in bytes.
   */
  private static final int MAX_PAYLOAD_LENGTH = 8000000;

  private boolean closed;
  private MessageSender sender;
  private Random random;
  private SocketChannel channel;
  private InputStream socketInputStream;
  private OutputStream outputStream;
  private int keepalive;

  /**
   * These fields carry a frame's decoded header across loop passes: hdr says whether it is decoded
   * yet.
   */
  private boolean hdr = false;
  private boolean fin;
  private int optcode;
  private byte mask1, mask2, mask3, mask4;

  public WebSocket(String url, String protocol,
                   String login, String password, String proxy) throws Exception {
    HttpRequest request = new HttpRequest(url, proxy);
    request.setCredentials(login, password);
    request.setHeader("Upgrade", "websocket");
    request.setHeader("Connection", "Upgrade");

    String value = Utils.createCallId();
    String encodeKey = Utils.encodeBase64String(value.getBytes());

    request.setHeader("Sec-WebSocket-Key", encodeKey);
    request.setHeader("Sec-WebSocket-Protocol", protocol);
    request.setHeader("Sec-WebSocket-Version", "13");

    int code = request.get();
    // 101 Switching Protocols
    if (code != 101)
      throw new Exception("HTTP response code: " + code);

    // As WebSocket version 13 defines, the accept value is the Base64 SHA-1 digest of the sent key
    // joined with the fixed protocol GUID.
    String base = encodeKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(base.getBytes());
    base = Utils.encodeBase64String(digest);
    value = request.getResponseHeader("Sec-WebSocket-Accept");
    if (!base.equals(value))
      throw new Exception("Invalid Sec-WebSocket-Accept value");

    // The Keep-Alive value is a bare number or a parameter list whose timeout parameter is used.
    // A value that cannot be read leaves keepalive at 0.
    if ((value = request.getResponseHeader("Keep-Alive")) != null) {
      value = value.trim();
      // For example "timeout=5, max=100" is cut after "timeout=" to "5, max=100", then at the
      // comma to "5", giving 5.
      int i = value.indexOf("timeout=");
      if (i >= 0) {
        value = value.substring(i + 8);
        i = value.indexOf(',');
        if (i >= 0)
          value = value.substring(0, i);
      }
      try {
        keepalive = Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e) {
      }
    }

    // The streams must be taken before the reader and sender threads start, since both use them.
    channel = request.getChannel();
    socketInputStream = request.getInputStream();
    outputStream = request.getOutputStream();

    random = new Random(System.currentTimeMillis());
    sender = new MessageSender();
    new Thread(this).start();
  }

  public InetAddress getInetAddress() {
    return channel.getInetAddress();
  }

  public int getPort() {
    return channel.getPort();
  }

  public InetAddress getLocalAddress() {
    return channel.getLocalAddress();
  }

  public int getLocalPort() {
    return channel.getLocalPort();
  }

  public String getProtocol() {
    return channel.getProtocol();
  }

  public int getKeepAlive() {
    return keepalive;
  }

  public String getHost() {
    return getInetAddress().getHostAddress();
  }

  /**
   * Sets closed without the lock that closeConnection uses, so a later closeConnection returns
   * early and onClose is not called.
   */
  public void close() {
    if (!closed) {
      closed = true;
      try {
        channel.close();
      }
      catch (Exception e) {
      }
    }
  }

  protected void onClose(int code, int reason) {
  }

  protected void onClose() {
    onClose(NO_STATUS_CODE, 0);
  }

  /**
   * parse returns true at end of stream and false when a read yielded nothing, in which case the
   * thread waits 20 ms and parses again. The end of stream and any exception both reach
   * closeConnection.
   */
  public void run() {
    ResourceStore.toLog(this + " read thread started");
    try {
      while (true) {
        if (parse())
          break;
        Thread.sleep(20);
      }
    }
    catch (Exception e) {
      ResourceStore.toLog(this + " read thread - " + e);
    }
    closeConnection(UNEXPECTED_CONDITION, 0);
  }

  /**
   * Requests below one byte are raised to one, so header bytes are still read when parse computes
   * a length of zero or less.
   */
  public int read(byte[] b, int offset, int len) throws IOException {
    if (len < 1)
      len = 1;
    return socketInputStream.read(b, offset, len);
  }

  /**
   * Returns true when the stream ends (-1) and false when a read returns 0; a bad length or an
   * oversized message throws instead. payload grows across frames until one has fin set.
   */
  public boolean parse() throws IOException {
    byte[] payload = null;
    byte[] buf = new byte[MAX_PAYLOAD_LENGTH];
    int val = 0;
    int data;
    int payloadLen;
    int offset;
    int len;
    int masked;
    int end;
    int k;

    while (true) {
      // Start of a new frame; bytes left over from the previous one are at the start of buf.
      data = 0;
      payloadLen = 0;
      offset = 0;

      while (true) {
        if (val <= 0) {
          // Asks for what remains of the current payload past the header; before the header is
          // known this is zero or less, so one byte is read. Bytes carried over from the last
          // frame are used first, with no read.
          val = read(buf, data, payloadLen - (data - offset));
          if (val <= 0)
            return val == -1;
        }
        data += val;
        val = 0;

        if (!hdr) {
          if (data < 2)
            continue;

          fin = (buf[0]&0x80) != 0;
          // A zero opcode marks a continuation frame, so optcode keeps the type of the frame that
          // began the message.
          if ((buf[0]&0x0F) != 0)
            optcode = (buf[0]&0x0F);
          masked = (buf[1]&0x80) != 0 ? 1 : 0;
          payloadLen = (buf[1]&0x7F);

          if (payloadLen == 0 && masked == 1 && data < 6) {
            offset = 2;
            continue;
          }

          if (payloadLen < 126) {
            offset = 2;
            // For example a masked frame of length 5 waits for 6 bytes, takes its mask from bytes
            // 2-5, and its payload is bytes 6-10.
            if (data < 2 + 4 * masked)
              continue;
          }
          else if (payloadLen == 126) {
            if (data < 8) {
              offset = 2;
              continue;
            }
            offset = 4;
            // A length of 126 means a 16-bit length in bytes 2-3, e.g. 0x01 0x2C gives 300.
            payloadLen = ((buf[2]&0xFF)<<8) + (buf[3]&0xFF);
          }
          else if (payloadLen == 127) {
            if (data < 14) {
              offset = 2;
              continue;
            }
            offset = 10;
            // A length of 127 means a 64-bit length in bytes 2-9, and only the low 32 bits in
            // bytes 6-9 are used. A value with the top bit set comes out negative and is rejected
            // below.
            payloadLen = ((buf[6]&0xFF)<<24) + ((buf[7]&0xFF)<<16) +
                      ((buf[8]&0xFF)<<8) + (buf[9]&0xFF);
          }
          else {
            offset = 2;
          }

          if (masked == 1) {
            mask1 = buf[offset++];
            mask2 = buf[offset++];
            mask3 = buf[offset++];
            mask4 = buf[offset++];
          }
          // The whole frame must fit in buf after its header, which also keeps the reads that fill
          // buf inside it.
          if (payloadLen < 0 || payloadLen > buf.length - offset)
            throw new IOException("Invalid frame length: " + payloadLen);
          hdr = true;
        }

        if (hdr) {
          if (data - offset >= payloadLen) {
            end = offset + payloadLen;
            if (payloadLen > 0) {
              if (payload == null) {
                payload = new byte[payloadLen];
                len = 0;
              }
              else {
                len = payload.length;
                // Subtracting avoids int overflow when checking the joined size against the cap.
                if (payloadLen > MAX_PAYLOAD_LENGTH - len)
                  throw new IOException("Message too big: " + ((long) len + payloadLen));
                byte[] temp = new byte[len+payloadLen];
                System.arraycopy(payload, 0, temp, 0, len);
                payload = temp;
              }

              // XORs each byte with the four mask bytes in rotation and stops exactly at end,
              // whatever the length modulo 4.
              do {
                payload[len++] = (byte) (buf[offset] ^ mask1);
                if (++offset == end)
                  break;
                payload[len++] = (byte) (buf[offset] ^ mask2);
                if (++offset == end)
                  break;
                payload[len++] = (byte) (buf[offset] ^ mask3);
                if (++offset == end)
                  break;
                payload[len++] = (byte) (buf[offset] ^ mask4);
              } while (++offset != end);
            }

            // Bytes past this frame belong to the next one; they move to the front of buf, and val
            // carries their count into the next frame's first pass.
            val = data - end;
            if (val > 0) {
              for (k = 0; k < val; k++)
                buf[k] = buf[offset+k];
            }
            hdr = false;

            // Only a final frame is dispatched, with everything joined so far; other opcodes are
            // dropped, and payload resets either way.
            if (fin) {
              switch (optcode) {
                case OPT_CLOSE:
                  processClose(payload);
                  break;
                case OPT_PING:
                  processPing(payload);
                  break;
                case OPT_PONG:
                  processPong(payload);
                  break;
                case OPT_TEXT:
                case OPT_BINARY:
                  processFrame(payload);
              }
              payload = null;
            }
            break;
          }
        }
      }
    }
  }

  protected void onTextFrame(byte[] frame) {
  }
  protected void onBinaryFrame(byte[] frame) {
  }
  protected void onPong(String val) {
  }

  protected void onPing(String val) {
    sendPong(val);
  }

  /**
   * Each message is handled on a new thread, so callbacks never block the reader and may run
   * concurrently or out of order.
   */
  protected void processPing(byte[] payload) {
    new Thread(new Ping(payload)).start();
  }

  protected void processPong(byte[] payload) {
    new Thread(new Pong(payload)).start();
  }

  protected void processFrame(byte[] payload) {
    new Thread(new Frame(optcode, payload)).start();
  }

  /**
   * Checking and setting closed under the lock lets only one caller, reader or writer, run onClose
   * and close the channel.
   */
  private void closeConnection(int code, int reason) {
    ResourceStore.toLog(this + " closeConnection " + code + " closed=" + closed);
    synchronized (this) {
      if (closed)
        return;

      closed = true;
    }
    onClose(code, reason);

    try {
      channel.close();
    }
    catch (Exception e) {
    }
  }

  public void sendTextFrame(byte[] b) throws IOException {
    if (closed)
      throw new IOException("Channel closed");
    sendFrame(b, OPT_TEXT);
  }

  public void sendBinaryFrame(byte[] b) {
    sendFrame(b, OPT_BINARY);
  }

  /**
   * Picks the shortest length encoding. For 300 bytes the offset is 4 and the client frame is 308
   * bytes: frame[1] is 126, frame[2] 0x01 and frame[3] 0x2C, the mask key sits in bytes 4-7 and
   * the data starts at byte 8.
   */
  private void sendFrame(byte[] payload, int operation) {
    int len = payload.length;
    byte[] frame = null;
    int offset;

    if (len > 65535)
      offset = 10;
    else if (len > 125)
      offset = 4;
    else
      offset = 2;

    int max = isServer() ? offset : offset+4;
    frame = new byte[len+max];

    frame[0] = (byte)(0x80 | operation);
    if (offset == 2) {
      frame[1] = (byte) len;
    }
    else if (offset == 4) {
      frame[1] = (byte) 126;
      frame[2] = (byte) (len >> 8);
      frame[3] = (byte) (len);
    }
    else {
      frame[1] = (byte) 127;
      frame[2] = (byte) (0);
      frame[3] = (byte) (0);
      frame[4] = (byte) (0);
      frame[5] = (byte) (0);
      frame[6] = (byte) (len >> 24);
      frame[7] = (byte) (len >> 16);
      frame[8] = (byte) (len >> 8);
      frame[9] = (byte) len;
    }

    if (isServer()) {
      for (int i = 0; i < len; i++)
        frame[i+max] = payload[i];
    }
    else {
      setMasked(payload, frame, offset);
    }
    sendData(frame);
  }

  /**
   * max is the index just after the length field, where the mask key goes, with the masked payload
   * behind it.
   */
  private void setMasked(byte[] payload, byte[] frame, int max) {
    int len = payload.length;
    frame[1] |= 0x80;
    byte[] mask = new byte[4];
    random.nextBytes(mask);

    frame[max++] = mask[0];
    frame[max++] = mask[1];
    frame[max++] = mask[2];
    frame[max++] = mask[3];

    // Without this return, the loop would read payload[0] of an empty array.
    if (len == 0)
      return;

    int k = 0;
    do {
      frame[max++] = (byte) (payload[k++] ^ mask[0]);
      if (k == len)
        break;
      frame[max++] = (byte) (payload[k++] ^ mask[1]);
      if (k == len)
        break;
      frame[max++] = (byte) (payload[k++] ^ mask[2]);
      if (k == len)
        break;
      frame[max++] = (byte) (payload[k++] ^ mask[3]);
    } while (k != len);
  }

  /**
   * Fixed to false here, so every frame built by this class takes the masked client path.
   */
  public boolean isServer() {
    return false;
  }

  private void processClose(byte[] payload) {
    int code = NO_STATUS_CODE;
    int reason = 0;
    // The code is read from payload bytes 0-1 and the reason from 2-3, as sendClose writes them.
    if (payload != null && payload.length > 1) {
      code = ((payload[0]&0xFF)<<8) + (payload[1]&0xFF);
      if (payload.length > 3)
        reason = ((payload[2]&0xFF)<<8) + (payload[3]&0xFF);
    }
    ResourceStore.toLog(this + " processClose code=" + code + " reason=" + reason);
    closeConnection(code, reason);
  }

  private void sendClose(byte[] payload) {
    int len = payload != null ? payload.length : 0;
    int max = isServer() ? 2 : 6;
    byte[] frame = new byte[len+max];
    frame[0] = (byte)(0x80 | OPT_CLOSE);
    frame[1] = (byte) len;

    if (len != 0) {
      if (isServer()) {
        for (int i = 0; i < len; i++)
          frame[i+2] = payload[i];
      }
      else {
        setMasked(payload, frame, 2);
      }
    }
    sendData(frame);
  }

  public void sendClose(int code, int reason) {
    // Code and reason are big-endian, so sendClose(1000, 0) sends 0x03 0xE8 0x00 0x00 in a 10-byte
    // client frame.
    byte[] payload = new byte[4];
    payload[0] = (byte) (code >> 8);
    payload[1] = (byte) (code);
    payload[2] = (byte) (reason >> 8);
    payload[3] = (byte) (reason);
    sendClose(payload);
  }

  /**
   * The length goes in frame[1] alone, so this holds for messages of at most 125 bytes in the
   * platform default charset.
   */
  public void sendPing(String message) {
    byte[] payload = message.getBytes();
    int len = payload.length;
    byte[] frame = new byte[len+(isServer() ? 2 : 6)];
    frame[0] = (byte)(0x80 | OPT_PING);
    frame[1] = (byte) len;

    if (isServer()) {
      for (int i = 0; i < len; i++)
        frame[i+2] = payload[i];
    }
    else {
      setMasked(payload, frame, 2);
    }
    sendData(frame);
  }

  public void sendPong(String message) {
    byte[] payload = message.getBytes();
    int len = payload.length;
    byte[] frame = new byte[len+(isServer() ? 2 : 6)];
    frame[0] = (byte)(0x80 | OPT_PONG);
    frame[1] = (byte) len;

    if (isServer()) {
      for (int i = 0; i < len; i++)
        frame[i+2] = payload[i];
    }
    else {
      setMasked(payload, frame, 2);
    }
    sendData(frame);
  }

  /**
   * Frames are queued, not written, so callers never wait on the socket and frames leave in the
   * order they were added.
   */
  private void sendData(byte[] data) {
    sender.add(data);
  }

  public String toString() {
    return getLocalAddress().getHostAddress() + ":" + getLocalPort();
  }

  /**
   * add starts a writer thread only when hasWrite is false, and get clears hasWrite under the same
   * lock once the queue is empty. So at most one writer runs, and a message added after that point
   * starts a new one.
   */
  class MessageSender implements Runnable
  {
    private boolean hasWrite;
    private Vector messages = new Vector();

    public MessageSender() {
    }

    public synchronized void add(byte[] msg) {
      messages.add(msg);
      if (!hasWrite) {
        hasWrite = true;
        new Thread(this).start();
      }
    }

    public synchronized byte[] get() {
      if (messages.isEmpty()) {
        hasWrite = false;
        return null;
      }
      return (byte[])messages.remove(0);
    }

    public void run() {
      byte[] data;
      while (true) {
        data = get();
        if (data == null)
          break;
        try {
          outputStream.write(data);
          outputStream.flush();
        }
        catch (Exception e) {
          ResourceStore.toLog(this + " " + e);
          closeConnection(ABNORMAL_TERMINATION, 0);
          break;
        }
      }
    }
  }

  class Frame implements Runnable
  {
    int type;
    byte[] data;

    public Frame(int type, byte[] data) {
      this.type = type;
      this.data = data;
    }

    public void run() {
      if (type == OPT_TEXT)
        onTextFrame(data);
      else
        onBinaryFrame(data);
    }
  }

  class Ping implements Runnable
  {
    String message;
    public Ping(byte[] payload) {
      // A missing payload becomes an empty string; bytes are decoded with the platform default
      // charset.
      message = payload != null ? new String(payload) : "";
    }

    public void run() {
      onPing(message);
    }
  }

  class Pong implements Runnable
  {
    String message;
    public Pong(byte[] payload) {
      message = payload != null ? new String(payload) : "";
    }

    public void run() {
      onPong(message);
    }
  }
}

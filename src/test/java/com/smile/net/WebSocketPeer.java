/*
 * Plays the server end of a single WebSocket connection for tests, on a loopback server socket
 * with a free port. Building the object starts the accept and handshake on another thread at once.
 * The handshake answers the client's upgrade with 101 and sets the streams that send, sendFrame
 * and receive use, so callers must wait on accepted() before using them. close shuts the listening
 * socket and also the accepted socket, if the handshake finished.
 */
package com.smile.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/** The server end of one WebSocket connection on 127.0.0.1, for tests. */
public class WebSocketPeer implements AutoCloseable {
  private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  /**
   * This initializer starts handshake() right away, and handshake() reads server, so server must
   * stay declared above this field.
   */
  private final CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(this::handshake);
  public String requestHead;
  private DataInputStream in;
  private OutputStream out;

  public WebSocketPeer() throws IOException {
  }

  public String url() {
    return "ws://127.0.0.1:" + server.getLocalPort() + "/ws";
  }

  private Socket handshake() {
    try {
      Socket s = server.accept();
      // A 10 s read timeout makes a test that waits for a frame that never comes fail instead of
      // hanging.
      s.setSoTimeout(10000);
      in = new DataInputStream(s.getInputStream());
      StringBuilder head = new StringBuilder();
      // The head is read one byte at a time and stops right at the blank line, so the first frame
      // stays in the stream for receive().
      while (!head.toString().endsWith("\r\n\r\n"))
        head.append((char) in.read());
      requestHead = head.toString();
      // (?s) lets .* span line breaks, so the whole head reduces to the value of the
      // Sec-WebSocket-Key header.
      String key = requestHead.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
      // The accept value is the Base64 of the SHA-1 of the key joined to the fixed string that the
      // WebSocket handshake defines.
      String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
          .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
      out = s.getOutputStream();
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes());
      return s;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for the client's upgrade to have been answered. */
  public void accepted() throws Exception {
    accepted.get();
  }

  /** Sends an unmasked frame, as a server does (payload under 126 bytes). */
  public void send(int opcode, byte[] payload) throws IOException {
    // 0x80 sets the FIN bit, so each call sends one whole message; sendFrame is for fragments.
    sendFrame(0x80 | opcode, payload);
  }

  /** Sends an unmasked frame whose first byte (FIN bit and opcode) is given. */
  public void sendFrame(int first, byte[] payload) throws IOException {
    // The second byte is the bare length with the mask bit clear, so this framing is right only
    // for payloads under 126 bytes.
    out.write(new byte[] {(byte) first, (byte) payload.length});
    out.write(payload);
    out.flush();
  }

  /** Reads one masked client frame: its opcode, then its unmasked payload. */
  public Object[] receive() throws IOException {
    // Only the low four bits, the opcode, are kept; FIN and the reserved bits are dropped.
    int opcode = in.readUnsignedByte() & 0x0F;
    int b = in.readUnsignedByte();
    if ((b & 0x80) == 0)
      throw new IOException("client frame not masked");
    int len = b & 0x7F;
    // A 7-bit length of 126 means a 16-bit length follows.
    if (len == 126)
      len = in.readUnsignedShort();
    byte[] mask = new byte[4];
    in.readFully(mask);
    byte[] payload = new byte[len];
    in.readFully(payload);
    // Unmasking XORs each byte with the mask byte at i mod 4; for example, byte 5 uses mask[1].
    for (int i = 0; i < len; i++)
      payload[i] ^= mask[i % 4];
    return new Object[] {opcode, payload};
  }

  public void close() throws Exception {
    server.close();
    // This checks first, because get() on a future that hasn't finished would block the close.
    if (accepted.isDone() && !accepted.isCompletedExceptionally())
      accepted.get().close();
  }

  public static byte[] utf8(String s) {
    return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * Each int is written as its low byte only, so bytes(0x03, 0xE8) gives two bytes.
   */
  static byte[] bytes(int... values) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int v : values)
      b.write(v);
    return b.toByteArray();
  }
}

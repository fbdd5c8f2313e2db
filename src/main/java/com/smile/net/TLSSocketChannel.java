/*
 * Runs the inherited TCP channel through a client-mode SSLEngine once createEngine has been
 * called; until then readChannel and writeChannel hand off to the superclass. Incoming socket
 * bytes collect in unwrapBuffer and are decrypted into readBuffer. Plaintext in writeBuffer is
 * encrypted into wrapBuffer, and the record is written out before the call returns. Both
 * directions store the engine's handshake status in a shared field. While that status shows the
 * handshake still running, processHandshake runs delegated tasks, unwraps peer records and sends
 * the engine's own records.
 */
package com.smile.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.TrustManager;

public class TLSSocketChannel extends TCPSocketChannel
{
  public static final String[] CIPHERSUITES = {
    "TLS_RSA_WITH_AES_256_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA"
  };

  private SSLEngine engine;
  private HandshakeStatus handshakeStatus;
  private ByteBuffer wrapBuffer;
  private ByteBuffer unwrapBuffer;

  public TLSSocketChannel(InetSocketAddress endpoint) throws Exception
  {
    super(endpoint);
  }

  /**
   * Must run before any TLS traffic: it builds the engine and sizes all four buffers from the new
   * session, so TLS reads and writes use buffers matched to the engine.
   */
  public void createEngine(String host) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {
      new com.smile.security.TrustManager(InetAddress.getByName(host))}, null);

    engine = context.createSSLEngine();
    engine.setUseClientMode(true);

    // The packet size bounds one encrypted record, so each network-side buffer can hold a whole
    // record.
    int length = engine.getSession().getPacketBufferSize();
    wrapBuffer = ByteBuffer.allocate(length);
    unwrapBuffer = ByteBuffer.allocate(length);

    length = engine.getSession().getApplicationBufferSize();
    // Twice the application size leaves room for more than one decrypted record; the flip leaves
    // the buffer with nothing to read.
    readBuffer = ByteBuffer.allocate(length * 2);
    ((Buffer) readBuffer).flip();

    writeBuffer = ByteBuffer.allocate(length);
  }

  protected int readChannel() throws IOException
  {
    if (engine == null)
      return super.readChannel();

    // Decrypting can also advance the handshake, and the status it leaves decides whether the
    // handshake steps run. The returned count is the plaintext bytes added to readBuffer, or -1
    // from the socket.
    int read = unwrap(readBuffer);
    if (handshakeStatus != HandshakeStatus.NOT_HANDSHAKING &&
      handshakeStatus != HandshakeStatus.FINISHED)
    {
      handshakeStatus = processHandshake();
    }
    return read;
  }

  /**
   * Between calls unwrapBuffer stays in write mode, holding any bytes not yet decrypted; the flip
   * exposes them, and the socket is read only when none are left. Returns the plaintext bytes
   * produced into dst, 0 when nothing arrived, or -1 when the socket ended before anything was
   * produced.
   */
  private int unwrap(ByteBuffer dst) throws IOException
  {
    SSLEngineResult res;
    int bytesProduced = 0;
    int val = 0;

    ((Buffer) unwrapBuffer).flip();
    if (!unwrapBuffer.hasRemaining())
    {
      ((Buffer) unwrapBuffer).clear();
      if ((val = socketChannel.read(unwrapBuffer)) <= 0)
        return val;
      ((Buffer) unwrapBuffer).flip();
    }

    while (unwrapBuffer.hasRemaining())
    {
      res = engine.unwrap(unwrapBuffer, dst);
      bytesProduced += res.bytesProduced();
      handshakeStatus = res.getHandshakeStatus();

      switch (res.getStatus()) {
        case CLOSED:
          throw new IOException("readChannel: SSLEngine closed");
        case BUFFER_OVERFLOW:
          // dst is full; the unread records are kept at the front of unwrapBuffer for the next
          // call.
          unwrapBuffer.compact();
          return bytesProduced;
        case BUFFER_UNDERFLOW:
          // Only part of a record is held, so it is kept and more bytes are read in behind it
          // before unwrapping again.
          unwrapBuffer.compact();
          val = socketChannel.read(unwrapBuffer);
          if (val < 0 && bytesProduced == 0)
            return val;
          if (val <= 0)
            return bytesProduced;
          ((Buffer) unwrapBuffer).flip();
          break;
        default:
          break;
      }

      if (handshakeStatus == HandshakeStatus.NEED_TASK)
        engine.getDelegatedTask().run();
      else if (handshakeStatus == HandshakeStatus.NEED_WRAP ||
        handshakeStatus == HandshakeStatus.FINISHED) {
        // The rest waits until the engine has sent its part of the handshake; once the handshake
        // is finished, records after it are application data for the reader's buffer.
        unwrapBuffer.compact();
        return bytesProduced;
      }
    }
    ((Buffer) unwrapBuffer).clear();
    return bytesProduced;
  }

  protected int writeChannel() throws IOException
  {
    if (engine == null)
      return super.writeChannel();

    // The result counts plaintext bytes taken from writeBuffer, not bytes sent, and the record is
    // already on the wire.
    SSLEngineResult res = wrap(writeBuffer);
    handshakeStatus = res.getHandshakeStatus();

    if (handshakeStatus != HandshakeStatus.NOT_HANDSHAKING &&
      handshakeStatus != HandshakeStatus.FINISHED)
      handshakeStatus = processHandshake();
    return res.bytesConsumed();
  }

  private SSLEngineResult wrap(ByteBuffer src) throws IOException {
    ((Buffer) wrapBuffer).clear();
    SSLEngineResult res = engine.wrap(src, wrapBuffer);
    ((Buffer) wrapBuffer).flip();

    if (res.getStatus() == Status.CLOSED)
      throw new IOException("SSLEngine closed on wrap");

    while (wrapBuffer.hasRemaining()) {
      int val = socketChannel.write(wrapBuffer);
      if (val == -1)
        throw new IOException("Connection closed");
      else if (val == 0) {
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException ie) {
        }
      }
    }

    return res;
  }

  private HandshakeStatus processHandshake() throws IOException
  {
    // Any delegated tasks?
    if (handshakeStatus == HandshakeStatus.NEED_TASK) {
      engine.getDelegatedTask().run();
      handshakeStatus = engine.getHandshakeStatus();
    }

    // Do unwrap.
    int counter = 0;
    // At most 20 attempts, sleeping 50 ms on each empty read, so one call waits roughly a second
    // before returning the current status. unwrap updates handshakeStatus and stops at the end of
    // the handshake, so no application data reaches the throwaway buffer.
    while (handshakeStatus == HandshakeStatus.NEED_UNWRAP && counter++ < 20) {
      ByteBuffer junk = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
      int val = unwrap(junk);
      if (val == -1)
        throw new IOException("Connection closed");
      else if (val == 0) {
        try {
          Thread.sleep(50);
        } catch (Exception e) {}
      }
    }

    // Do wrap.
    while (handshakeStatus == HandshakeStatus.NEED_WRAP) {
      // The source is flipped while empty, so it offers no plaintext and the engine produces only
      // its own handshake records; the loop repeats while the engine still needs to send.
      ByteBuffer junk = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
      ((Buffer) junk).flip();
      handshakeStatus = wrap(junk).getHandshakeStatus();
    }

    return handshakeStatus;
  }
}

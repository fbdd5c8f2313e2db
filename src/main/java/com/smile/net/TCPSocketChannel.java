/*
 * A blocking TCP connection with a 5 s connect timeout, offered as one InputStream and one
 * OutputStream. Reads are served from a 16 KB readBuffer that is refilled through readChannel only
 * when it is empty. Writes copy chunks into writeBuffer and drain each chunk through writeChannel
 * before taking the next. Separate locks let one reader and one writer work at once. Closing
 * either stream closes the channel.
 */
package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A blocking TCP connection with stream access. readBuffer is kept ready for reading (flipped)
 * between calls; readChannel fills it and writeChannel drains writeBuffer, so a subclass such as
 * TLSSocketChannel can put its own transform between the buffers and the socket.
 */
public class TCPSocketChannel
{
  protected SocketChannel socketChannel;
  protected ByteBuffer readBuffer;
  protected ByteBuffer writeBuffer;

  private final Object readLock = new Object();
  private final Object writeLock = new Object();
  private final InputStream inputStream = new ChannelInputStream();
  private final OutputStream outputStream = new ChannelOutputStream();

  public TCPSocketChannel(InetSocketAddress endpoint) throws Exception
  {
    socketChannel = SocketChannel.open();
    try
    {
      // On failure the channel is closed before the exception is rethrown, so no open channel is
      // left behind.
      socketChannel.socket().connect(endpoint, 5000);
    }
    catch (Exception e)
    {
      socketChannel.close();
      throw e;
    }
    // Flipping the empty buffer gives position 0 and limit 0, so the first read finds nothing
    // remaining and fills it.
    readBuffer = ByteBuffer.allocate(16384);
    ((Buffer) readBuffer).flip();
    writeBuffer = ByteBuffer.allocate(16384);
  }

  /** Reads what the socket has into readBuffer; -1 at the end of the stream. */
  protected int readChannel() throws IOException
  {
    // Called while readBuffer is in write mode, after compact. The caller flips it afterwards.
    return socketChannel.read(readBuffer);
  }

  /** Writes from writeBuffer; called until writeBuffer is empty. */
  protected int writeChannel() throws IOException
  {
    // Called with writeBuffer flipped, holding the bytes still to send.
    return socketChannel.write(writeBuffer);
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public OutputStream getOutputStream()
  {
    return outputStream;
  }

  public boolean isConnected()
  {
    return socketChannel.isOpen() && socketChannel.isConnected();
  }

  public InetAddress getInetAddress()
  {
    return socketChannel.socket().getInetAddress();
  }

  public int getPort()
  {
    return socketChannel.socket().getPort();
  }

  public InetAddress getLocalAddress()
  {
    return socketChannel.socket().getLocalAddress();
  }

  public int getLocalPort()
  {
    return socketChannel.socket().getLocalPort();
  }

  public void close() throws IOException
  {
    socketChannel.close();
  }

  class ChannelInputStream extends InputStream
  {
    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    /** Blocks until at least one byte is there. */
    public int read(byte[] b, int off, int len) throws IOException
    {
      // A zero-length request returns 0 without blocking, as InputStream requires.
      if (len == 0)
        return 0;
      synchronized (readLock)
      {
        // The loop repeats until readChannel adds bytes or reports the end of the stream.
        while (!readBuffer.hasRemaining())
        {
          // Nothing is unread here, so compact resets the buffer to position 0 with the full
          // capacity to fill. The finally block flips it back, even when the read throws.
          readBuffer.compact();
          int n;
          try
          {
            n = readChannel();
          }
          finally
          {
            ((Buffer) readBuffer).flip();
          }
          if (n < 0)
            return -1;
        }
        // A read returns at most what is buffered, so it can be shorter than len.
        len = Math.min(len, readBuffer.remaining());
        readBuffer.get(b, off, len);
        return len;
      }
    }

    public int available()
    {
      // Counts only buffered bytes, read without the lock, and not bytes still waiting in the
      // socket.
      return readBuffer.remaining();
    }

    public void close() throws IOException
    {
      TCPSocketChannel.this.close();
    }
  }

  class ChannelOutputStream extends OutputStream
  {
    public void write(int b) throws IOException
    {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      synchronized (writeLock)
      {
        // Large writes go out in buffer-sized chunks: 40000 bytes are sent as 16384, 16384 and
        // 7232.
        while (len > 0)
        {
          ((Buffer) writeBuffer).clear();
          int n = Math.min(len, writeBuffer.remaining());
          writeBuffer.put(b, off, n);
          ((Buffer) writeBuffer).flip();
          while (writeBuffer.hasRemaining())
          {
            // A negative count is treated as a closed connection.
            if (writeChannel() < 0)
              throw new IOException("Connection closed");
          }
          off += n;
          len -= n;
        }
      }
    }

    public void close() throws IOException
    {
      TCPSocketChannel.this.close();
    }
  }
}
